package IxriRo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HexFormat;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.jupiter.api.Test;

/** AES key wrap (RFC 3394) and the PKCS#12 key derivation (RFC 7292 appendix B). */
class CryptoKeyWrapTest {
  static byte[] hex(String s) {
    return HexFormat.of().parseHex(s);
  }

  @Test
  void aesKeyWrapMatchesRfc3394() throws Exception {
    byte[] kek = hex("000102030405060708090a0b0c0d0e0f"), key = hex("00112233445566778899aabbccddeeff");
    byte[] wrapped = new AesKeyWrap().wrap(kek, key, 0, key.length);
    assertArrayEquals(hex("1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5"), wrapped);
    assertArrayEquals(key, new AesKeyWrap().unwrap(kek, wrapped, 0, wrapped.length));
  }

  @Test
  void aesKeyUnwrapRefusesAlteredDataAndBadLengths() {
    byte[] kek = hex("000102030405060708090a0b0c0d0e0f");
    byte[] wrapped = hex("1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5");
    wrapped[5] ^= 1;
    assertThrows(CryptoException.class, () -> new AesKeyWrap().unwrap(kek, wrapped, 0, wrapped.length));
    assertThrows(CryptoException.class, () -> new AesKeyWrap().wrap(kek, new byte[12], 0, 12));
  }

  @Test
  void pkcs12KdfMatchesBouncyCastle() throws Exception {
    byte[] salt = hex("0a58cf64530d823f");
    Pkcs12Kdf kdf = new Pkcs12Kdf();
    kdf.setAlgorithm("SHA1");
    kdf.setPassword("smeg");
    kdf.setSalt(salt);
    PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA1Digest());
    gen.init(PKCS12ParametersGenerator.PKCS12PasswordToBytes("smeg".toCharArray()), salt, 1);
    ParametersWithIV ref = (ParametersWithIV) gen.generateDerivedParameters(192, 64);
    assertArrayEquals(((KeyParameter) ref.getParameters()).getKey(), kdf.deriveKey(1, 24));
    assertArrayEquals(ref.getIV(), kdf.deriveIv(1, 8));
    gen.init(PKCS12ParametersGenerator.PKCS12PasswordToBytes("smeg".toCharArray()), salt, 1000);
    assertArrayEquals(((KeyParameter) gen.generateDerivedMacParameters(160)).getKey(), kdf.deriveMac(1000, 20));
  }
}
