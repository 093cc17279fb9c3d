/*
 * Holds a private and public key and the key length; they stay null and zero until a subclass sets
 * them. Subclasses use getKeyFactory to build their keys.
 */
package IxriRo;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

abstract class AsymmetricKey {

  protected PrivateKey privateKey = null;
  protected PublicKey publicKey = null;

  protected int keyLength = 0;


  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public int getKeyLength() {
    return keyLength;
  }

  public abstract int getType();



  protected static KeyFactory getKeyFactory(String algorithm, String provider) throws Exception {
    // In FIPS mode BCFIPS replaces any given provider. A null or empty provider uses the default
    // lookup.
    if (Constants.fipsMode) provider = "BCFIPS";
    if (provider != null && provider.length() > 0)
      return KeyFactory.getInstance(algorithm, provider);
    else
      return KeyFactory.getInstance(algorithm);
  }
}
