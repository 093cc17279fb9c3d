package IxriRo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * OpenPGP: symmetric.gpg is `gpg --symmetric` output (passphrase "secret"; AES-256, iterated
 * and salted S2K, integrity protected, ZIP-compressed literal data of m.txt).
 */
class CryptoPgpTest {

  static Vector read(byte[] data) {
    Vector packets = new Vector();
    PgpPacketFactory.readPackets(packets, data, data.length);
    return packets;
  }

  static byte[] message() throws Exception {
    return CryptoPgpTest.class.getResourceAsStream("/crypto/symmetric.gpg").readAllBytes();
  }

  static byte[] decrypt(byte[] message, String passphrase) {
    Vector outer = read(message);
    SymmetricKeyPacket skesk = (SymmetricKeyPacket) outer.get(0);
    ByteArrayBuilder key = new ByteArrayBuilder();
    skesk.decrypt(passphrase, key);
    return ((SymEncryptedIntegrityPacket) outer.get(1)).decrypt(key.toByteArray(), skesk.getSymmetricAlgorithm());
  }

  @Test
  void decryptsAMessageOfGpgSymmetric() throws Exception {
    byte[] inner = decrypt(message(), "secret");
    CompressedDataPacket compressed = (CompressedDataPacket) read(inner).get(0);
    LiteralDataPacket literal = (LiteralDataPacket) read(compressed.decompress()).get(0);
    assertEquals('b', literal.getFormat());
    assertEquals("m.txt", literal.readRecordHeader());
    assertEquals("Hello from gpg --symmetric!\n", new String(literal.getData(), StandardCharsets.UTF_8));
  }

  @Test
  void refusesAWrongPassphraseAndAlteredData() throws Exception {
    ProtocolException e = assertThrows(ProtocolException.class, () -> decrypt(message(), "wrong"));
    assertEquals(130, e.getCode());
    byte[] altered = message();
    altered[altered.length - 30] ^= 1;
    assertEquals(130, assertThrows(ProtocolException.class, () -> decrypt(altered, "secret")).getCode());
  }

  @Test
  void writesPacketsBackAsRead() throws Exception {
    byte[] message = message();
    ByteTextBuffer out = new ByteTextBuffer();
    PgpPacketFactory.writePackets(read(message), out);
    assertArrayEquals(message, out.getBytes());
    SymmetricKeyPacket skesk = (SymmetricKeyPacket) read(message).get(0);
    assertEquals(3, skesk.getS2k().type);
    assertEquals(9, skesk.getSymmetricAlgorithm());

    LiteralDataPacket literal = new LiteralDataPacket();
    literal.setFilename("a.txt");
    literal.appendData("text".getBytes(StandardCharsets.US_ASCII), 4);
    Vector packets = new Vector();
    packets.add(literal);
    out = new ByteTextBuffer();
    PgpPacketFactory.writePackets(packets, out);
    LiteralDataPacket again = (LiteralDataPacket) read(out.getBytes()).get(0);
    assertEquals("a.txt", again.readRecordHeader());
    assertEquals("text", new String(again.getData(), StandardCharsets.US_ASCII));
  }
}
