package IxriRo;

/** SHA3-384 (FIPS 202), or the original Keccak-384 padding in keccak mode. */
public class Sha3_384 extends HashAlgorithm {
  public Sha3_384() {
    super(new org.bouncycastle.crypto.digests.SHA3Digest(384));
  }

  public void setKeccakMode(boolean keccak) {
    digest = keccak ? new org.bouncycastle.crypto.digests.KeccakDigest(384) : new org.bouncycastle.crypto.digests.SHA3Digest(384);
  }
}
