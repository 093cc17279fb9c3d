package IxriRo;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Protected content: in private mode it is written as the RSBENC header plus encrypted bytes and
 * read back with the same key; public mode cannot read it; plain data passes unchanged.
 */
class FilesProtectedFileTest {
	@Test
	void protectedBytesRoundTripInPrivateModeOnly() throws Exception {
		FileProtectionOptions options = new FileProtectionOptions();
		options.privateMode = true;
		options.fullKey = "full key".getBytes(StandardCharsets.UTF_8);
		byte[] plain = "Location=/data;Verbosity=3".getBytes(StandardCharsets.UTF_8);

		byte[] stored = ProtectedFile.encodeBytes(options, plain, ProtectedFile.PROTECTION_FULL);
		assertArrayEquals(ProtectedFile.MAGIC_HEADER, java.util.Arrays.copyOf(stored, 8));
		assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("Verbosity"));
		assertArrayEquals(plain, ProtectedFile.decodeBytes(options, stored, ProtectedFile.PROTECTION_FULL));

		assertThrows(CodedException.class, () -> ProtectedFile.decodeBytes(new FileProtectionOptions(), stored, ProtectedFile.PROTECTION_FULL));
		assertArrayEquals(plain, ProtectedFile.decodeBytes(options, plain, ProtectedFile.PROTECTION_FULL));
	}
}
