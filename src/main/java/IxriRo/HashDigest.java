/*
 * Wraps a set of hash algorithm classes behind IHashDigest. initialize picks an algorithm by name
 * and initializes it, update feeds data block by block and stores the finished hash on the last
 * block, and getDigest returns that stored hash. reset reinitializes the same algorithm and clears
 * the result, so one instance can hash several messages in turn. initialize must run before
 * update, reset or copy, because until then the algorithm field is null. copy and clone build a
 * new instance around a clone of the current algorithm object.
 */
package IxriRo;

/**
 * Implementation of IHashDigest
 */
public class HashDigest implements IHashDigest {

  private HashAlgorithm digest;
  /**
   * Starts empty and is replaced only by the final update, so getDigest returns a zero-length
   * array before the last block is processed and again after reset.
   */
  private byte[] digestResult = new byte[0];

  /**
   * Initialize digest with specific digestName
   * 
   * @param digestName name of the hash algorithm, e.g. MD5, SHA1/SHA-1,
   *          SHA-256 or SHA-512
   * @throws CryptoException if the algorithm is not supported
   */
  @Override
  public void initialize(final String digestName) throws CryptoException {
    // Matching uses the lowercased name, so a null name raises NullPointerException here. For
    // example "SHA-256" becomes "sha-256" and selects Sha256. Both hyphenated and unhyphenated
    // spellings are accepted for the SHA-1 and SHA-2 names.
    String toLowerDigestName = digestName.toLowerCase();
    if (toLowerDigestName.equals("sha1") || toLowerDigestName.equals("sha-1")) {
      digest = new Sha1();
    }

    else if (toLowerDigestName.equals("md2")) {
      digest = new Md2();
    }

    else if (toLowerDigestName.equals("md4")) {
      digest = new Md4();
    }

    else if (toLowerDigestName.equals("md5")) {
      digest = new Md5();
    }

    else if (toLowerDigestName.equals("md5sha1")) {
      digest = new Md5Sha1();
    }

    else if (toLowerDigestName.equals("sha224") || toLowerDigestName.equals("sha-224")) {
      digest = new Sha224();
    }

    else if (toLowerDigestName.equals("sha256") || toLowerDigestName.equals("sha-256")) {
      digest = new Sha256();
    }

    else if (toLowerDigestName.equals("sha384") || toLowerDigestName.equals("sha-384")) {
      digest = new Sha384();
    }

    else if (toLowerDigestName.equals("sha512") || toLowerDigestName.equals("sha-512")) {
      digest = new Sha512();
    }

    else if (toLowerDigestName.equals("sha512/224") || toLowerDigestName.equals("sha-512/224")) {
      digest = new Sha512_224();
    }

    else if (toLowerDigestName.equals("sha512/256") || toLowerDigestName.equals("sha-512/256")) {
      digest = new Sha512_256();
    }

    else if (toLowerDigestName.equals("ripemd160") || toLowerDigestName.equals("ripemd-160") || toLowerDigestName.equals("md160")) {
      // md160 is accepted as a third alias for the same class as ripemd160.
      digest = new Ripemd160();
    }

    else if (toLowerDigestName.equals("sha3_224") || toLowerDigestName.equals("sha3-224")) {
      digest = new Sha3_224();
    }

    else if (toLowerDigestName.equals("sha3_256") || toLowerDigestName.equals("sha3-256")) {
      digest = new Sha3_256();
    }

    else if (toLowerDigestName.equals("sha3_384") || toLowerDigestName.equals("sha3-384")) {
      digest = new Sha3_384();
    }

    else if (toLowerDigestName.equals("sha3_512") || toLowerDigestName.equals("sha3-512")) {
      digest = new Sha3_512();
    }

    else if (toLowerDigestName.equals("keccak224")) {
      // The keccak names reuse the SHA3 class of the same output length, switched into keccak mode
      // before the shared initialize call below.
      digest = new Sha3_224();
      ((Sha3_224) digest).setKeccakMode(true); // Set keccak mode
    }

    else if (toLowerDigestName.equals("keccak256")) {
      digest = new Sha3_256();
      ((Sha3_256) digest).setKeccakMode(true); // Set keccak mode
    }

    else if (toLowerDigestName.equals("keccak384")) {
      digest = new Sha3_384();
      ((Sha3_384) digest).setKeccakMode(true); // Set keccak mode
    }

    else if (toLowerDigestName.equals("keccak512")) {
      digest = new Sha3_512();
      ((Sha3_512) digest).setKeccakMode(true); // Set keccak mode
    }

    else if (toLowerDigestName.equals("shake256")) {
      digest = new Shake256();
    }

    else if (toLowerDigestName.equals("shake128")) {
      digest = new Shake128();
    }

    else if (toLowerDigestName.equals("blake2b")) {
      digest = new Blake2b();
    }

    else if (toLowerDigestName.equals("blake2s")) {
      digest = new Blake2s();
    }

    else {
      // Any name not matched above ends here and leaves the algorithm field unchanged.
      throw new CryptoException("Could not create hash algorithm: \"" + digestName + "\" not supported.");
    }

    // Runs for every accepted name, so a newly selected algorithm starts from its initial state.
    digest.initialize();
  }

  /**
   * Update digest with bytes
   * 
   * @param data bytes
   * @param offset position of first byte
   * @param len length of data
   * @param isLastUpdate = true, if it is the lastUpdate call
   * @throws CryptoException
   */
  @Override
  public void update(final byte[] data, final int offset, final int len, final boolean isLastUpdate) throws CryptoException {
    // Only the call with isLastUpdate true stores a result; earlier calls feed their block with no
    // output buffer (null, offset 0).
    if (isLastUpdate) {
      digest.transformFinalBlock(data, offset, len);
      digestResult = digest.getHash();
    }
    else {
      digest.transformBlock(data, offset, len, null, 0);
    }
  }

  /**
   * Reset the message digest for further use.
   * 
   * @throws CryptoException
   */
  @Override
  public void reset() throws CryptoException {
    digest.initialize(); // Resets the digest for further use.
    // Clearing the result means getDigest cannot return the previous message's hash after a reset.
    digestResult = new byte[0];
  }

  /**
   * Receives digest as bytes
   * 
   * @return bytes
   */
  @Override
  public byte[] getDigest() {
    return digestResult;
  }

  /**
   * Generate new IHashDigest with same configuration
   * 
   * @return new IHashDigest
   * @throws ProtocolException
   */
  @Override
  public IHashDigest copy() throws ProtocolException {

    HashDigest newDigest = new HashDigest();
    try {
      // Types are tested with instanceof in this order, so a subclass of a listed type takes that
      // type's branch; an algorithm matching none of them reaches the ProtocolException below.
      if (digest instanceof Md5) {
        newDigest.digest = (HashAlgorithm) ((Md5) this.digest).clone();
      }
      else if (digest instanceof Sha1) {
        newDigest.digest = (HashAlgorithm) ((Sha1) this.digest).clone();
      }
      else if (digest instanceof Sha256) {
        newDigest.digest = (HashAlgorithm) ((Sha256) this.digest).clone();
      }
      else if (digest instanceof Sha512) {
        newDigest.digest = (HashAlgorithm) ((Sha512) this.digest).clone();
      }
      else if (digest instanceof Ripemd160) {
        newDigest.digest = (HashAlgorithm) ((Ripemd160) this.digest).clone();
      }
      else if (digest instanceof Sha3_256) {
        newDigest.digest = (HashAlgorithm) ((Sha3_256) this.digest).clone();
      }
      else if (digest instanceof Sha3_512) {
        newDigest.digest = (HashAlgorithm) ((Sha3_512) this.digest).clone();
      }
      else {
        throw new ProtocolException("Cannot create hash algorithm.");
      }
      return newDigest;
    }
    catch (Exception e) {
      // Any exception inside the try, including the one thrown just above, is wrapped in a new
      // ProtocolException.
      throw new ProtocolException(e);
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Delegates to copy, so failures surface as ProtocolException rather than
    // CloneNotSupportedException.
    return copy();
  }
};
