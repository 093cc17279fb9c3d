package IxriRo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The engine behind Digest: hashes (or, for the HMAC ids, keyed-hashes) a message with the
 * algorithm of one of Digest's ids. Key holds the message to hash, Iv the HMAC key, IvString a file
 * to hash instead of the message; Finished set gives the hash as hex text (unset: the raw bytes).
 */
public class HashEngine {
  private static final String[] NAMES = {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "MD2", "MD4", "MD5", "RIPEMD160", "MD5SHA1",
    "HMACMD5", "HMACSHA1", "HMACSHA224", "HMACSHA256", "HMACSHA384", "HMACSHA512", "HMACRIPEMD160",
    "SHA3_224", "SHA3_256", "SHA3_384", "SHA3_512", "SHA512/224", "SHA512/256"};

  public boolean initializing;
  private final ComponentEvents events;
  private boolean enabled;
  private int algorithm = Digest.SHA256;
  private boolean finished = true;
  private String ivString = "";
  private byte[] key = new byte[0];
  private byte[] iv = new byte[0];
  private byte[] hash = new byte[0];
  private IHashDigest digest;
  private KeyedHashAlgorithm mac;

  public HashEngine(ComponentEvents events, Object data) {
    this.events = events;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public int getAlgorithm() {
    return algorithm;
  }

  public void setAlgorithm(int id) throws ComponentException {
    if (id < 0 || id >= NAMES.length)
      throw new ComponentException("The Enum value '" + id + "' is invalid.");
    algorithm = id;
    digest = null;
    mac = null;
  }

  public boolean isFinished() {
    return finished;
  }

  public void setFinished(boolean finished) throws ComponentException {
    this.finished = finished;
  }

  public void setIvString(String file) throws ComponentException {
    ivString = file == null ? "" : file;
  }

  public byte[] getKey() {
    return key;
  }

  public void setKey(byte[] message) throws ComponentException {
    key = message == null ? new byte[0] : message;
  }

  public byte[] getIv() {
    return iv;
  }

  public void setIv(byte[] hmacKey) throws ComponentException {
    iv = hmacKey == null ? new byte[0] : hmacKey;
  }

  public String getCharset() {
    return "UTF-8";
  }

  /** The hash: hex text when Finished is set, else the raw bytes. */
  public byte[] getHash() {
    return finished ? ByteUtils.toBytes(StringUtils.toHex(hash), "US-ASCII") : hash;
  }

  public String getHashString() {
    return StringUtils.toHex(hash);
  }

  public void reset() throws ComponentException {
    digest = null;
    mac = null;
    hash = new byte[0];
    key = new byte[0];
    ivString = "";
  }

  public String hashString(String s) throws ComponentException {
    process(ByteUtils.toBytes(s, getCharset()), true);
    return getHashString();
  }

  /** Adds a block of the message; with last set, computes the hash and returns it (else empty). */
  public byte[] process(byte[] b, boolean last) throws ComponentException {
    try {
      if (digest == null && mac == null) {
        if (algorithm >= Digest.HMACMD5 && algorithm <= Digest.HMACRIPEMD160) {
          mac = new KeyedHashProvider();
          mac.initialize(NAMES[algorithm], iv);
        } else {
          digest = new HashDigest();
          digest.initialize(NAMES[algorithm]);
        }
      }
      byte[] data = b == null ? new byte[0] : b;
      if (mac != null) mac.update(data, 0, data.length, last);
      else digest.update(data, 0, data.length, last);
      if (!last) return new byte[0];
      hash = mac != null ? mac.getDigest() : digest.getDigest();
      digest = null;
      mac = null;
      return getHash();
    } catch (CryptoException e) {
      throw new ComponentException(e.getMessage());
    }
  }

  /** Hashes the file named by IvString, else the message in Key. */
  public void finish() throws ComponentException {
    if (ivString.length() == 0) {
      process(key, true);
      if (events != null) events.onProgress(key.length, 100);
      return;
    }
    try (InputStream in = new FileInputStream(ivString)) {
      digestStream(in);
    } catch (IOException e) {
      throw new ComponentException("Could not read " + ivString + ": " + e.getMessage());
    }
  }

  /** Hashes all that the stream holds. */
  public void digestStream(InputStream s) throws ComponentException {
    byte[] buf = new byte[65536];
    long total = 0;
    try {
      for (int n; (n = s.read(buf)) > 0; total += n)
        process(java.util.Arrays.copyOf(buf, n), false);
    } catch (IOException e) {
      throw new ComponentException("Could not read the input: " + e.getMessage());
    }
    process(new byte[0], true);
    if (events != null) events.onProgress(total, 100);
  }

  public void close() throws ComponentException {
    reset();
  }
}
