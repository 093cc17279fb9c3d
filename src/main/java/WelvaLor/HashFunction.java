package WelvaLor;

import IxriRo.AbstractDigest;
import IxriRo.CryptoException;

/** A keyed hash by hash name: IxriRo.AbstractDigest under the name WelvaLor's digests use. */
public class HashFunction extends AbstractDigest {
  public HashFunction(String hashName, byte[] key) throws CryptoException {
    super(hashName, key);
  }
}
