package IxriRo;

/**
 * Base of the public-key components: the data (text), its hash (hex; computeHashValue hashes the
 * data with the hash algorithm), the result of the last operation (a signature, which the verify
 * operations check) and the configuration settings ("Name" reads one, "Name=Value" sets it).
 */
public class SignerBase {
  private String data = "";
  private String hashAlgorithm = "SHA256";
  private String hashValue = "";
  private byte[] result = new byte[0];
  private ProtocolException lastError;
  private boolean cryptoApi;

  public SignerBase(Object userKey, Object context) {
  }

  public String getData() { return data; }
  public void setData(String data) { this.data = data == null ? "" : data; }
  public String getHashAlgorithm() { return hashAlgorithm; }
  public void setHashAlgorithm(String name) { hashAlgorithm = name; }
  public String getHashValue() { return hashValue; }
  public void setHashValue(String hex) { hashValue = hex == null ? "" : hex; }
  public byte[] getResult() { return result; }
  public void setResult(byte[] result) { this.result = result == null ? new byte[0] : result; }
  /** The error of the last operation that reported one instead of throwing it. */
  public ProtocolException getLastError() { return lastError; }

  protected void reportError(ProtocolException e) {
    lastError = e;
  }

  /** Hashes the data (UTF-8) with the hash algorithm into the hash value. */
  public void computeHashValue() throws ProtocolException {
    try {
      HashDigest d = new HashDigest();
      d.initialize(hashAlgorithm);
      byte[] b = ByteUtils.toBytes(data, "UTF-8");
      d.update(b, 0, b.length, true);
      hashValue = StringUtils.toHex(d.getDigest());
    } catch (CryptoException e) {
      throw new ProtocolException(e);
    }
  }

  public String config(String setting) throws ProtocolException {
    return resolveAlgorithm(new PropertyRequest(setting));
  }

  protected String resolveAlgorithm(PropertyRequest p) throws ProtocolException {
    if (p.hasName("UseCryptoAPI") || p.hasName("UseInternalSecurityAPI")) {
      if (p.isGet()) return "" + cryptoApi;
      cryptoApi = p.getBooleanValue();
      return "";
    }
    if (p.hasName("HashAlgorithm")) {
      if (p.isGet()) return hashAlgorithm;
      hashAlgorithm = p.getString();
      return "";
    }
    throw new ProtocolException(302, "Unknown configuration setting: " + p.getName() + ".");
  }
}
