package WelvaLor;

import java.math.BigInteger;

/** A DSA public key: the INTEGER y (the domain parameters are in the algorithm identifier). */
public class DsaPublicKey extends AbstractSubjectKey {
  public BigInteger y;

  public DsaPublicKey() {
    typeTag = 2;
  }

  @Override
  protected void decodeObjectId() {
    y = new BigInteger(contents);
  }
}
