package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * ZipCrypto: the stored entry of zipcrypto.zip (made with `zip -X -0 -e -P secret`, so the
 * check byte is the high byte of the modification time) decrypted by DecryptingInputStream.
 */
class CryptoZipTest {

  static byte[] entry(byte[] zip, long[] checks) {
    ByteBuffer b = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
    checks[0] = b.getInt(14) & 0xFFFFFFFFL; // CRC-32
    checks[1] = b.getShort(10) & 0xFFFF; // modification time
    int start = 30 + (b.getShort(26) & 0xFFFF) + (b.getShort(28) & 0xFFFF);
    return java.util.Arrays.copyOfRange(zip, start, start + b.getInt(18));
  }

  @Test
  void decryptsAnEntryOfZipE() throws Exception {
    byte[] zip = getClass().getResourceAsStream("/crypto/zipcrypto.zip").readAllBytes();
    long[] checks = new long[2];
    byte[] data = entry(zip, checks);
    DecryptingInputStream in = new DecryptingInputStream(new ByteArrayInputStream(data),
        "secret".getBytes(StandardCharsets.US_ASCII), checks[0], checks[1]);
    byte[] plain = in.readAllBytes();
    assertEquals("Hello from ZipCrypto!\n", new String(plain, StandardCharsets.US_ASCII));
    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
    crc.update(plain);
    assertEquals(checks[0], crc.getValue());
  }

  @Test
  void refusesAWrongPassword() throws Exception {
    byte[] zip = getClass().getResourceAsStream("/crypto/zipcrypto.zip").readAllBytes();
    long[] checks = new long[2];
    byte[] data = entry(zip, checks);
    ProtocolException e = assertThrows(ProtocolException.class, () -> new DecryptingInputStream(
        new ByteArrayInputStream(data), "wrong!".getBytes(StandardCharsets.US_ASCII), checks[0], checks[1]));
    assertEquals(105, e.getCode());
  }
}
