package WelvaLor;

import IxriRo.CryptoException;

/**
 * A HashFunction using the algorithm named "SHA1".
 */
public class Sha1Digest extends HashFunction {

    public Sha1Digest() throws CryptoException {
       this(null);
    }

    public Sha1Digest(byte[] data) throws CryptoException {
       super("SHA1", data);
    }
}
