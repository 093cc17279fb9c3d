package IxriRo;

/** SHA3-256 (FIPS 202), or the original Keccak-256 padding in keccak mode. */
public class Sha3_256 extends HashAlgorithm {
  public Sha3_256() {
    super(new org.bouncycastle.crypto.digests.SHA3Digest(256));
  }

  public void setKeccakMode(boolean keccak) {
    digest = keccak ? new org.bouncycastle.crypto.digests.KeccakDigest(256) : new org.bouncycastle.crypto.digests.SHA3Digest(256);
  }
}
