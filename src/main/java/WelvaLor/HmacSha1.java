package WelvaLor;

import IxriRo.CryptoException;

/**
 * A HashFunction using the algorithm named "SHA1".
 */
public class HmacSha1 extends HashFunction {

    public HmacSha1() throws CryptoException {
       this(null);
    }

    public HmacSha1(byte[] key) throws CryptoException {
       super("SHA1", key);
    }
}
