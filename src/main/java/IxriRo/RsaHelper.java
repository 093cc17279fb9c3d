package IxriRo;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * The RSA engine behind RsaCipherWrapper. sign and signWithPss sign the hash value (hex; its
 * length tells the hash: 16 MD5, 20 SHA1, 28 SHA224, 32 SHA256, 48 SHA384, 64 SHA512), or the
 * SHA-256 of the data when no hash is set, with PKCS #1 v1.5 or RSASSA-PSS; with no private key a
 * new 2048-bit key is made. encryptWithOaep encrypts the data (UTF-8) to the public key with
 * RSAES-OAEP (the label set, else the OAEPParams hex). verifyPkcs1 and verifyPss check the result
 * against the hash that setData gives.
 */
public class RsaHelper {
  private Certificate publicKey;
  private Certificate privateKey;
  private String label = "";
  private String data = "";
  private String hashValue = "";
  private byte[] result = new byte[0];
  private final Map<String, String> options = new HashMap<>();

  public RsaHelper(Object userKey, Object context) {
  }

  public void setPublicKey(Certificate key) { publicKey = key; }
  public Certificate getPublicKey() { return publicKey; }
  public void setPrivateKey(Certificate key) { privateKey = key; }
  public Certificate getPrivateKey() { return privateKey; }
  /** The key that signed last (the private key). */
  public Certificate getSigningKey() { return privateKey; }
  public void setLabel(String label) { this.label = label == null ? "" : label; }
  public String getLabel() { return label; }
  public void setData(String data) { this.data = data == null ? "" : data; }
  public void setHashValue(String hex) { hashValue = hex == null ? "" : hex; }
  public byte[] getResult() { return result; }
  public void setResult(byte[] result) { this.result = result == null ? new byte[0] : result; }

  /** The parts of the key in use, as "Name=hex". */
  public Vector getAttributes() {
    Vector<String> v = new Vector<>();
    Certificate c = publicKey != null ? publicKey : privateKey;
    if (c != null && c.getPublicKey() instanceof RSAPublicKey) {
      v.add("Modulus=" + ((RSAPublicKey) c.getPublicKey()).getModulus().toString(16));
      v.add("Exponent=" + ((RSAPublicKey) c.getPublicKey()).getPublicExponent().toString(16));
    }
    if (privateKey != null && privateKey.getPrivateKey() instanceof RSAPrivateCrtKey)
      v.add("PrivateExponent=" + ((RSAPrivateCrtKey) privateKey.getPrivateKey()).getPrivateExponent().toString(16));
    return v;
  }

  public String handleSetting(PropertyRequest p) {
    if (p.isGet()) return options.getOrDefault(p.getName().toLowerCase(), p.hasName("OAEPRSAHashAlgorithm") || p.hasName("OAEPMGF1HashAlgorithm") ? "SHA256" : "");
    options.put(p.getName().toLowerCase(), p.getString());
    return "";
  }

  private static String hashName(int length) {
    switch (length) {
      case 16: return "MD5";
      case 20: return "SHA1";
      case 28: return "SHA224";
      case 32: return "SHA256";
      case 48: return "SHA384";
      case 64: return "SHA512";
      default: throw new ProtocolException(508, "A hash of " + length + " bytes names no hash algorithm.");
    }
  }

  private byte[] hash() throws ProtocolException {
    if (hashValue.length() > 0) return StringUtils.hexToBytes(hashValue);
    try {
      return java.security.MessageDigest.getInstance("SHA-256").digest(ByteUtils.toBytes(data, "UTF-8"));
    } catch (GeneralSecurityException e) {
      throw new ProtocolException(e);
    }
  }

  private void sign(boolean pss) throws ProtocolException {
    if (privateKey == null || !privateKey.hasPrivateKey()) {
      try {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair k = g.generateKeyPair();
        privateKey = new Certificate(k.getPublic(), k.getPrivate());
      } catch (GeneralSecurityException e) {
        throw new ProtocolException(e);
      }
    }
    byte[] h = hash();
    result = SignatureUtil.signPrehashed(privateKey, h, hashName(h.length), pss, false, 0);
  }

  public void sign() throws ProtocolException {
    sign(Boolean.parseBoolean(options.getOrDefault("usepss", "false")));
  }

  public void signWithPss() throws ProtocolException {
    sign(true);
  }

  private static String jdkHash(String h) {
    h = h.toUpperCase().replace("-", "");
    return h.startsWith("SHA") && !h.startsWith("SHA3") ? "SHA-" + h.substring(3) : h;
  }

  /** Encrypts the data to the public key with RSAES-OAEP. */
  public void encryptWithOaep() throws ProtocolException {
    Certificate key = publicKey != null ? publicKey : privateKey;
    if (key == null || key.getPublicKey() == null)
      throw new ProtocolException(1303, "No public key is set.");
    try {
      byte[] l = label.length() > 0 ? ByteUtils.toBytes(label, "UTF-8") : StringUtils.hexToBytes(options.getOrDefault("oaepparams", ""));
      Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
      c.init(Cipher.ENCRYPT_MODE, key.getPublicKey(), new OAEPParameterSpec(jdkHash(handleSetting(new PropertyRequest("OAEPRSAHashAlgorithm"))), "MGF1",
        new MGF1ParameterSpec(jdkHash(handleSetting(new PropertyRequest("OAEPMGF1HashAlgorithm")))), new PSource.PSpecified(l)));
      result = c.doFinal(ByteUtils.toBytes(data, "UTF-8"));
    } catch (GeneralSecurityException e) {
      throw new ProtocolException(e);
    }
  }

  private boolean verify(boolean pss) {
    Certificate key = publicKey != null ? publicKey : privateKey;
    if (key == null) throw new ProtocolException(1303, "No public key is set.");
    byte[] h = StringUtils.hexToBytes(data);
    return SignatureUtil.verifyPrehashed(key, result, h, hashName(h.length), pss, -1, false);
  }

  public boolean verifyPss() throws ProtocolException {
    return verify(true);
  }

  public boolean verifyPkcs1() throws ProtocolException {
    return verify(false);
  }
}
