package IxriRo;

/** SHA3-512 (FIPS 202), or the original Keccak-512 padding in keccak mode. */
public class Sha3_512 extends HashAlgorithm {
  public Sha3_512() {
    super(new org.bouncycastle.crypto.digests.SHA3Digest(512));
  }

  public void setKeccakMode(boolean keccak) {
    digest = keccak ? new org.bouncycastle.crypto.digests.KeccakDigest(512) : new org.bouncycastle.crypto.digests.SHA3Digest(512);
  }
}
