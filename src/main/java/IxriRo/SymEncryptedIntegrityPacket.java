package IxriRo;

import java.security.MessageDigest;

/**
 * OpenPGP symmetrically encrypted and integrity protected data, version 1 (packet tag 18, RFC
 * 4880 5.13): a version byte, then CFB with a zero IV over a random prefix (block size + 2, the
 * last two repeating the two before), the packets, and a modification detection code packet
 * (0xD3 0x14 and the SHA-1 of everything before it).
 */
public class SymEncryptedIntegrityPacket extends BasePacket {
  public SymEncryptedIntegrityPacket() {
    setTag(18);
  }

  /** The packets inside, decrypted with the session key; code 130 when key or data are wrong. */
  public byte[] decrypt(byte[] key, int algorithm) throws ProtocolException {
    byte[] body = getBody();
    if (body.length == 0 || body[0] != 1) throw new ProtocolException(108, CipherUtil.getErrorMessage(108));
    int bs = CipherUtil.getBlockSize(algorithm) / 8;
    byte[] plain;
    try {
      plain = CipherUtil.createCipher(algorithm, key, new byte[bs], true, 4, 1).decipher(body, 1, body.length - 1, true);
    } catch (CryptoException e) {
      throw new ProtocolException(e, 130, CipherUtil.getErrorMessage(130));
    }
    if (plain.length < bs + 2 + 22 || plain[bs - 2] != plain[bs] || plain[bs - 1] != plain[bs + 1])
      throw new ProtocolException(130, CipherUtil.getErrorMessage(130));
    int mdc = plain.length - 22;
    if ((plain[mdc] & 0xFF) != 0xD3 || plain[mdc + 1] != 0x14)
      throw new ProtocolException(130, CipherUtil.getErrorMessage(130));
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      sha1.update(plain, 0, mdc + 2);
      byte[] expected = sha1.digest();
      if (!MessageDigest.isEqual(expected, java.util.Arrays.copyOfRange(plain, mdc + 2, plain.length)))
        throw new ProtocolException(130, "The modification detection code does not match.");
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new ProtocolException(e, 130, CipherUtil.getErrorMessage(130));
    }
    return java.util.Arrays.copyOfRange(plain, bs + 2, mdc);
  }
}
