package IxriRo;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * The S/MIME engine behind DocumentSigner, writing CMS (RFC 5652) in DER: sign makes a SignedData
 * of the input (the content enclosed, or left out when detached; RSA PKCS #1 v1.5 or, with UsePSS,
 * RSASSA-PSS; ECDSA for EC keys); countersign adds a countersignature of the certificate's key to
 * each signer of an input SignedData; encrypt makes an EnvelopedData (AES-256-CBC, the key
 * RSA-encrypted, with UseOAEP by RSAES-OAEP, to the certificate set by setKeyData, else to the
 * signing certificate).
 */
public class SmimeEngine {
  static final String DATA = "1.2.840.113549.1.7.1";
  static final String SIGNED_DATA = "1.2.840.113549.1.7.2";
  static final String ENVELOPED_DATA = "1.2.840.113549.1.7.3";
  static final String COUNTERSIGNATURE = "1.2.840.113549.1.9.6";

  private CertificateWithKey certificate;
  private X509Certificate recipient;
  private boolean includeCertificate = true;
  private String alias = "";
  private String hashAlgorithm = "SHA256";
  private boolean detached;
  private boolean encrypted;
  private InputStream inputStream;
  private OutputStream outputStream;
  private byte[] inputData = new byte[0];
  private byte[] outputData = new byte[0];
  private String outputFile = "";
  private String outputPath = "";
  private final Map<String, String> options = new HashMap<>();

  public SmimeEngine(Object ctx, Object validationProvider) {
  }

  public void setCertificate(CertificateWithKey cert) { certificate = cert; }
  public CertificateWithKey getCertificate() { return certificate; }

  /** The recipient's certificate (X.509, DER or PEM) that encrypt writes to. */
  public void setKeyData(byte[] data) throws CodecException {
    try {
      recipient = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
    } catch (GeneralSecurityException e) {
      throw new CodecException(1304, "Cannot read the recipient certificate (" + CodecException.describe(e, false) + ").");
    }
  }

  /** Whether the signer's certificate goes into the SignedData (set by default). */
  public void setEnabled(boolean enable) { includeCertificate = enable; }
  public boolean hasOption() { return includeCertificate; }
  // The names VirtualFileHeader (OFTP signed commands) calls.
  public void setIncludeCertificate(boolean include) { setEnabled(include); }
  public void setSigningCertificate(CertificateWithKey cert) { setCertificate(cert); }
  public String config(String setting) throws CodecException { return applyOption(new PropertyRequest(setting)); }
  public void setAlias(String alias) { this.alias = alias == null ? "" : alias; }
  public String getAlias() { return alias; }
  public void setHashAlgorithm(String name) { hashAlgorithm = name.toUpperCase().replace("-", ""); }
  public void setDetached(boolean detached) { this.detached = detached; }
  /** Whether the last result is an EnvelopedData. */
  public boolean isEncrypted() { return encrypted; }
  public void setInputStream(InputStream in) { inputStream = in; }
  public void setOutputStream(OutputStream out) { outputStream = out; }
  public void setInputData(byte[] data) { inputData = data; inputStream = null; }
  public byte[] getOutputData() { return outputData; }
  public void setOutputFile(String path) { outputFile = path == null ? "" : path; }
  /** The name of the file the last result was written to, or empty. */
  public String getOutputPath() { return outputPath; }

  private String option(String name, String def) {
    return options.getOrDefault(name.toLowerCase(), def);
  }

  private boolean usePss() {
    return Boolean.parseBoolean(option("UsePSS", "false"));
  }

  /** The JCA name of the signature sign makes. */
  public String getSignatureName() {
    String key = certificate == null || certificate.getKey() == null ? "RSA" : certificate.getKey().getAlgorithm();
    if (usePss() && key.equals("RSA")) return "RSASSA-PSS";
    return hashAlgorithm + "with" + (key.equals("EC") ? "ECDSA" : key);
  }

  protected String applyOption(PropertyRequest p) throws CodecException {
    if (p.isQuery()) return option(p.getName(), p.matches("OAEPRSAHashAlgorithm") || p.matches("OAEPMGF1HashAlgorithm") ? "SHA256" : "");
    options.put(p.getName().toLowerCase(), p.getString());
    return "";
  }

  private static String jdkHash(String h) {
    return h.startsWith("SHA") && !h.startsWith("SHA3") ? "SHA-" + h.substring(3) : h.replace('_', '-');
  }

  private byte[] readInput() throws CodecException {
    try {
      return inputStream != null ? inputStream.readAllBytes() : inputData;
    } catch (IOException e) {
      throw new CodecException(305, "Error reading the input (" + CodecException.describe(e, true) + ").");
    } finally {
      inputStream = null;
    }
  }

  private void writeOutput(byte[] result) throws CodecException {
    try {
      outputData = outputStream == null ? result : new byte[0];
      if (outputStream != null) outputStream.write(result);
      outputPath = "";
      if (outputFile.length() > 0) {
        try (FileOutputStream f = new FileOutputStream(outputFile)) {
          f.write(result);
        }
        outputPath = new java.io.File(outputFile).getName();
      }
    } catch (IOException e) {
      throw new CodecException(304, "Error writing the output (" + CodecException.describe(e, true) + ").");
    } finally {
      outputStream = null;
    }
  }

  private CertificateWithKey signer() throws CodecException {
    if (certificate == null || certificate.getKey() == null || certificate.getCertificate() == null)
      throw new CodecException(1301, "No signing certificate with a private key is set.");
    return certificate;
  }

  private static void issuerAndSerial(DerEncoder e, X509Certificate cert) {
    e.beginSequence();
    e.writeEncoded(cert.getIssuerX500Principal().getEncoded());
    e.writeInteger(cert.getSerialNumber());
    e.endSequence();
  }

  private void digestAlgorithm(DerEncoder e) {
    AlgorithmIdentifier id = new AlgorithmIdentifier();
    id.algorithm = OidMapper.hashNameToOid(hashAlgorithm);
    id.encode(e);
  }

  /** A SignerInfo (no signed attributes) whose signature is over data. */
  private byte[] signerInfo(CertificateWithKey signer, byte[] data) throws CodecException {
    DerEncoder e = new DerEncoder();
    e.beginSequence();
    e.writeInteger(1);
    issuerAndSerial(e, signer.getCertificate());
    digestAlgorithm(e);
    String key = signer.getKey().getAlgorithm();
    boolean pss = usePss() && key.equals("RSA");
    try {
      Signature s = Signature.getInstance(getSignatureName());
      if (pss) {
        int saltLength = java.security.MessageDigest.getInstance(jdkHash(hashAlgorithm)).getDigestLength();
        s.setParameter(new PSSParameterSpec(jdkHash(hashAlgorithm), "MGF1", new MGF1ParameterSpec(jdkHash(hashAlgorithm)), saltLength, 1));
      }
      s.initSign(signer.getKey());
      s.update(data);
      AlgorithmIdentifier id = new AlgorithmIdentifier();
      if (key.equals("RSA")) {
        id.algorithm = pss ? "1.2.840.113549.1.1.10" : "1.2.840.113549.1.1.1";
        id.parameters = pss ? s.getParameters().getEncoded() : new byte[0];
      } else if (key.equals("EC")) {
        id.algorithm = hashAlgorithm.equals("SHA1") ? "1.2.840.10045.4.1"
          : "1.2.840.10045.4.3." + (Arrays.asList("SHA224", "SHA256", "SHA384", "SHA512").indexOf(hashAlgorithm) + 1);
      } else {
        throw new CodecException(1305, "Unsupported signing key: " + key + ".");
      }
      id.encode(e);
      e.writeOctetString(s.sign());
    } catch (GeneralSecurityException | IOException ex) {
      throw new CodecException(1302, "Signing failed (" + CodecException.describe(ex, true) + ").");
    }
    e.endSequence();
    return e.toByteArray();
  }

  /** Signs the input into a SignedData. */
  public void sign() throws CodecException {
    CertificateWithKey signer = signer();
    byte[] content = readInput();
    byte[] info = signerInfo(signer, content);
    DerEncoder e = new DerEncoder();
    e.beginSequence();
    e.writeOid(SIGNED_DATA);
    e.beginConstructed(0xA0);
    e.beginSequence();
    e.writeInteger(1);
    e.beginConstructed(0x31);
    digestAlgorithm(e);
    e.endConstructed();
    e.beginSequence();
    e.writeOid(DATA);
    if (!detached) {
      e.beginConstructed(0xA0);
      e.writeOctetString(content);
      e.endConstructed();
    }
    e.endSequence();
    if (includeCertificate) {
      e.beginConstructed(0xA0);
      e.writeEncoded(encoded(signer.getCertificate()));
      e.endConstructed();
    }
    e.beginConstructed(0x31);
    e.writeEncoded(info);
    e.endConstructed();
    e.endSequence();
    e.endConstructed();
    e.endSequence();
    encrypted = false;
    writeOutput(e.toByteArray());
  }

  private static byte[] encoded(X509Certificate cert) throws CodecException {
    try {
      return cert.getEncoded();
    } catch (GeneralSecurityException ex) {
      throw new CodecException(1304, "Cannot encode the certificate (" + CodecException.describe(ex, false) + ").");
    }
  }

  /** The elements of the next constructed element, each whole. */
  private static List<byte[]> elements(DerDecoder d, int tag) {
    List<byte[]> list = new ArrayList<>();
    d.beginConstructed(tag);
    while (d.hasMore()) list.add(d.readEncoded());
    d.endConstructed();
    return list;
  }

  private static byte[] wrap(int tag, List<byte[]> elements) {
    DerEncoder e = new DerEncoder();
    e.beginConstructed(tag);
    for (byte[] b : elements) e.writeEncoded(b);
    e.endConstructed();
    return e.toByteArray();
  }

  /** Adds a countersignature of the certificate's key to each signer of the input SignedData. */
  public void countersign() throws CodecException {
    CertificateWithKey signer = signer();
    byte[] input = readInput();
    List<byte[]> fields;
    try {
      DerDecoder d = new DerDecoder(input);
      d.beginSequence();
      if (!d.readOid().equals(SIGNED_DATA)) throw new CodecException(1306, "The input is no CMS SignedData.");
      d.beginConstructed(0xA0);
      fields = elements(d, 0x30);
      List<byte[]> signers = elements(new DerDecoder(fields.get(fields.size() - 1)), 0x31);
      for (int i = 0; i < signers.size(); i++) {
        List<byte[]> info = elements(new DerDecoder(signers.get(i)), 0x30);
        int sig = 0;
        while ((info.get(sig)[0] & 0xFF) != 0x04) sig++;
        DerEncoder attr = new DerEncoder();
        attr.beginSequence();
        attr.writeOid(COUNTERSIGNATURE);
        attr.beginConstructed(0x31);
        attr.writeEncoded(signerInfo(signer, new DerDecoder(info.get(sig)).readOctetString()));
        attr.endConstructed();
        attr.endSequence();
        List<byte[]> unsigned = sig + 1 < info.size() ? elements(new DerDecoder(info.remove(sig + 1)), 0xA1) : new ArrayList<>();
        unsigned.add(attr.toByteArray());
        info.add(wrap(0xA1, unsigned));
        signers.set(i, wrap(0x30, info));
      }
      fields.set(fields.size() - 1, wrap(0x31, signers));
      if (includeCertificate) {
        byte[] cert = encoded(signer.getCertificate());
        if ((fields.get(3)[0] & 0xFF) == 0xA0) {
          List<byte[]> certs = elements(new DerDecoder(fields.get(3)), 0xA0);
          if (certs.stream().noneMatch(c -> Arrays.equals(c, cert))) certs.add(cert);
          fields.set(3, wrap(0xA0, certs));
        } else {
          fields.add(3, wrap(0xA0, List.of(cert)));
        }
      }
    } catch (ProtocolException | IndexOutOfBoundsException e) {
      if (e instanceof CodecException) throw (CodecException) e;
      throw new CodecException(1306, "The input is no CMS SignedData (" + CodecException.describe(e, false) + ").");
    }
    DerEncoder e = new DerEncoder();
    e.beginSequence();
    e.writeOid(SIGNED_DATA);
    e.writeEncoded(wrap(0xA0, List.of(wrap(0x30, fields))));
    e.endSequence();
    encrypted = false;
    writeOutput(e.toByteArray());
  }

  /** Encrypts the input into an EnvelopedData for the recipient. */
  public void encrypt() throws CodecException {
    X509Certificate to = recipient != null ? recipient : certificate != null ? certificate.getCertificate() : null;
    if (to == null) throw new CodecException(1303, "No recipient certificate is set.");
    byte[] content = readInput();
    byte[] key = RandomBytes.generate(32);
    byte[] iv = RandomBytes.generate(16);
    DerEncoder e = new DerEncoder();
    try {
      Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
      aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      byte[] body = aes.doFinal(content);
      boolean oaep = Boolean.parseBoolean(option("UseOAEP", "false"));
      AlgorithmIdentifier keyAlg = new AlgorithmIdentifier();
      Cipher rsa;
      if (oaep) {
        OAEPParameterSpec spec = new OAEPParameterSpec(jdkHash(option("OAEPRSAHashAlgorithm", "SHA256").toUpperCase()), "MGF1",
          new MGF1ParameterSpec(jdkHash(option("OAEPMGF1HashAlgorithm", "SHA256").toUpperCase())), new PSource.PSpecified(StringUtils.hexToBytes(option("OAEPParams", ""))));
        rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, to.getPublicKey(), spec);
        AlgorithmParameters params = AlgorithmParameters.getInstance("OAEP");
        params.init(spec);
        keyAlg.algorithm = "1.2.840.113549.1.1.7";
        keyAlg.parameters = params.getEncoded();
      } else {
        rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, to.getPublicKey());
        keyAlg.algorithm = "1.2.840.113549.1.1.1";
        keyAlg.parameters = new byte[0];
      }
      byte[] encryptedKey = rsa.doFinal(key);
      e.beginSequence();
      e.writeOid(ENVELOPED_DATA);
      e.beginConstructed(0xA0);
      e.beginSequence();
      e.writeInteger(0);
      e.beginConstructed(0x31);
      e.beginSequence();
      e.writeInteger(0);
      issuerAndSerial(e, to);
      keyAlg.encode(e);
      e.writeOctetString(encryptedKey);
      e.endSequence();
      e.endConstructed();
      e.beginSequence();
      e.writeOid(DATA);
      AlgorithmIdentifier contentAlg = new AlgorithmIdentifier();
      contentAlg.algorithm = "2.16.840.1.101.3.4.1.42";
      contentAlg.parameters = DerEncoder.element(0x04, iv);
      contentAlg.encode(e);
      e.write(0x80, body);
      e.endSequence();
      e.endSequence();
      e.endConstructed();
      e.endSequence();
    } catch (GeneralSecurityException | IOException ex) {
      throw new CodecException(1307, "Encryption failed (" + CodecException.describe(ex, true) + ").");
    }
    encrypted = true;
    writeOutput(e.toByteArray());
  }
}
