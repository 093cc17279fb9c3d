/*
 * Keyed BLAKE2S hash; the no-argument constructor passes a null key.
 */
package IxriRo;

public class Blake2sDigest extends NamedKeyedHash {

   public Blake2sDigest() throws CryptoException {
      this(null);
   }
   
   public Blake2sDigest(byte[] key) throws CryptoException {
   	  super("BLAKE2S", key);
   }
}
