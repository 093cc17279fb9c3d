package IxriRo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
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
  void aesKeyWrapMatchesRfc3394AndTheJdk() throws Exception {
    byte[] kek = hex("000102030405060708090a0b0c0d0e0f"), key = hex("00112233445566778899aabbccddeeff");
    byte[] wrapped = new AesKeyWrap().wrap(kek, key, 0, key.length);
    assertArrayEquals(hex("1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5"), wrapped);
    assertArrayEquals(key, new AesKeyWrap().unwrap(kek, wrapped, 0, wrapped.length));
    // 256-bit data under a 256-bit KEK (RFC 3394 4.6), checked with the JDK's AESWrap.
    byte[] kek32 = hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
    byte[] data32 = hex("00112233445566778899aabbccddeeff000102030405060708090a0b0c0d0e0f");
    Cipher jdk = Cipher.getInstance("AESWrap");
    jdk.init(Cipher.WRAP_MODE, new SecretKeySpec(kek32, "AES"));
    assertArrayEquals(jdk.wrap(new SecretKeySpec(data32, "AES")), new AesKeyWrap().wrap(kek32, data32, 0, 32));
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
