package IxriRo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * An OpenPGP string-to-key specifier (RFC 4880 3.7): type 0 simple, 1 salted, 3 iterated and
 * salted (count is the coded byte); the hash by its OpenPGP id.
 */
public class S2KSpec {
  public int type = 3;
  public int hashAlgorithm = 8;
  public byte[] salt = new byte[8];
  public int count = 96;

  /** The number of bytes hashed for the coded count. */
  public long iterations() {
    return (16L + (count & 15)) << ((count >> 4) + 6);
  }

  /** The key of keyBits from the passphrase, into out. */
  public void deriveKey(ByteArrayBuilder out, String passPhrase, int keyBits) throws ProtocolException {
    if (type != 0 && type != 1 && type != 3)
      throw new ProtocolException(130, "Unsupported S2K type " + type + ".");
    try {
      byte[] pass = passPhrase.getBytes(StandardCharsets.UTF_8);
      byte[] seed = type == 0 ? pass : ByteCodec.concat(salt, pass);
      long total = type == 3 ? Math.max(iterations(), seed.length) : seed.length;
      int keyBytes = keyBits / 8;
      byte[] key = new byte[keyBytes];
      MessageDigest md = MessageDigest.getInstance(CipherUtil.getHashName(hashAlgorithm));
      for (int done = 0, round = 0; done < keyBytes; round++) {
        md.reset();
        for (int i = 0; i < round; i++) md.update((byte) 0);
        long left = total;
        while (left > 0) {
          int n = (int) Math.min(left, seed.length);
          md.update(seed, 0, n);
          left -= n;
        }
        byte[] h = md.digest();
        int n = Math.min(h.length, keyBytes - done);
        System.arraycopy(h, 0, key, done, n);
        done += n;
      }
      out.setBytes(key);
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new ProtocolException(e, 130, "Unsupported S2K hash " + hashAlgorithm + ".");
    }
  }

  @Override
  public String toString() {
    return "type " + type + ", hash " + CipherUtil.getHashName(hashAlgorithm)
        + (type == 1 || type == 3 ? ", salt " + ByteCodec.toHex(salt) : "") + (type == 3 ? ", count " + iterations() : "");
  }
}
