/*
 * Wraps a keyed hash, chosen by name, behind the KeyedHashAlgorithm interface. initialize picks
 * the implementation from a case-insensitive type name and resets it. update feeds data and, on
 * the final chunk, captures the hash into digest; reset restarts the hash and empties digest.
 * initialize must run before update or reset, since both use the chosen algorithm.
 */
package IxriRo;

public class KeyedHashProvider implements KeyedHashAlgorithm {
  private KeyedHash hashAlgorithm;

  private byte[] digest;

  public KeyedHashProvider() {
    // Starts empty, so getDigest returns an empty array rather than null before any final update.
    this.digest = new byte[0];
  }

  @Override
  public void initialize(String hashType, byte[] key) throws CryptoException {
    // Lowercasing makes "HMACSHA256" and "hmacsha256" select the same algorithm.
    String type = hashType.toLowerCase();

    if (type.equals("hmacsha1")) {
      hashAlgorithm = new WelvaLor.HmacSha1(key);
    } else if (type.equals("hmacmd5")) {
      hashAlgorithm = new HmacMd5(key);
    } else if (type.equals("hmacsha256")) {
      hashAlgorithm = new HmacSha256(key);
    } else if (type.equals("hmacsha224")) {
      hashAlgorithm = new HmacSha224(key);
    } else if (type.equals("hmacsha384")) {
      hashAlgorithm = new HmacSha384(key);
    } else if (type.equals("hmacsha512")) {
      hashAlgorithm = new HmacSha512(key);
    } else if (type.equals("hmacripemd160")) {
      hashAlgorithm = new HmacRipemd160(key);
    } else if (type.equals("hmacblake2s")) {
      hashAlgorithm = new Blake2sDigest(key);
    } else {
      // An unknown name throws without replacing any algorithm chosen by an earlier call.
      throw new CryptoException("Could not create keyed hash algorithm: \"" + hashType + "\" not supported.");
    }

    // Setup
    hashAlgorithm.initialize();  // Reset
  }

  @Override
  public void update(byte[] arr, int offset, int len, boolean hashFinal) throws CryptoException {
    if (hashFinal) {
      hashAlgorithm.transformFinalBlock(arr, offset, len);

      // digest keeps this hash until reset or the next final update replaces it.
      digest = hashAlgorithm.getHash();
    } else {
      hashAlgorithm.transformBlock(arr, offset, len, null, 0);
    }
  }

  @Override
  public void reset() throws CryptoException {
    // Reset
    hashAlgorithm.initialize();

    digest = new byte[0];
  }

  @Override
  public byte[] getDigest() {
    return digest;
  }
}
