package WelvaLor;

import IxriRo.AnyElement;
import java.math.BigInteger;

/** An RSAPublicKey (RFC 8017 A.1.1): modulus and public exponent. */
public class RsaPublicKey extends AbstractSubjectKey {
  public BigInteger modulus, publicExponent;

  public RsaPublicKey() {
    sequenceTag = 0x30;
  }

  @Override
  protected int parsePublicKey(byte[] buf, int offset) {
    AnyElement n = new AnyElement(), e = new AnyElement();
    int i = e.parse(buf, n.parse(buf, offset));
    modulus = new BigInteger(n.getData());
    publicExponent = new BigInteger(e.getData());
    return finishParse(buf, i);
  }
}
