package IxriRo;

/** SHA3-224 (FIPS 202), or the original Keccak-224 padding in keccak mode. */
public class Sha3_224 extends HashAlgorithm {
  public Sha3_224() {
    super(new org.bouncycastle.crypto.digests.SHA3Digest(224));
  }

  public void setKeccakMode(boolean keccak) {
    digest = keccak ? new org.bouncycastle.crypto.digests.KeccakDigest(224) : new org.bouncycastle.crypto.digests.SHA3Digest(224);
  }
}
