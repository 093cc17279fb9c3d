package WelvaLor;

import IxriRo.NamedKeyedHash;
import IxriRo.CryptoException;

/** A keyed hash by hash name: IxriRo.NamedKeyedHash under the name WelvaLor's digests use. */
public class HashFunction extends NamedKeyedHash {
  public HashFunction(String hashName, byte[] key) throws CryptoException {
    super(hashName, key);
  }
}
