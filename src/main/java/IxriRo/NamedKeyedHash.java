package IxriRo;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A keyed hash by hash name: HMAC with MD5, SHA1, SHA224/256/384/512 or RIPEMD160, or BLAKE2S in
 * its own keyed mode (RFC 7693). A null key counts as empty.
 */
public class NamedKeyedHash extends KeyedHash {

  public NamedKeyedHash(String hashName, byte[] key) throws CryptoException {
    super(create(hashName, key == null ? new byte[0] : key));
  }

  private static org.bouncycastle.crypto.Mac create(String name, byte[] key) throws CryptoException {
    if (name.equalsIgnoreCase("BLAKE2S")) {
      org.bouncycastle.crypto.digests.Blake2sDigest d = new org.bouncycastle.crypto.digests.Blake2sDigest(key, 32, null, null);
      return new org.bouncycastle.crypto.Mac() {
        public void init(org.bouncycastle.crypto.CipherParameters p) { }
        public String getAlgorithmName() { return "BLAKE2s"; }
        public int getMacSize() { return d.getDigestSize(); }
        public void update(byte in) { d.update(in); }
        public void update(byte[] in, int off, int len) { d.update(in, off, len); }
        public int doFinal(byte[] out, int off) { return d.doFinal(out, off); }
        public void reset() { d.reset(); }
      };
    }
    Digest d;
    switch (name.toUpperCase()) {
      case "MD5": d = new org.bouncycastle.crypto.digests.MD5Digest(); break;
      case "SHA1": d = new org.bouncycastle.crypto.digests.SHA1Digest(); break;
      case "SHA224": d = new org.bouncycastle.crypto.digests.SHA224Digest(); break;
      case "SHA256": d = new org.bouncycastle.crypto.digests.SHA256Digest(); break;
      case "SHA384": d = new org.bouncycastle.crypto.digests.SHA384Digest(); break;
      case "SHA512": d = new org.bouncycastle.crypto.digests.SHA512Digest(); break;
      case "RIPEMD160": d = new org.bouncycastle.crypto.digests.RIPEMD160Digest(); break;
      default: throw new CryptoException("Could not create keyed hash algorithm: \"" + name + "\" not supported.");
    }
    HMac mac = new HMac(d);
    mac.init(new KeyParameter(key));
    return mac;
  }
}
