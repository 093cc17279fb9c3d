package IxriRo;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Checks PKCS#7 signatures, as a signed archive's .SF file and its signature block (.RSA/.DSA)
 * carry them. Requests are "name=value" texts:
 * "VerifyMessageSignature=&lt;hex content&gt;,&lt;hex signature block&gt;" verifies the detached
 * signature over the content (throws when it does not hold); finish() then gives the signer
 * certificate's thumbprint. "SignerCertsThumbprint=&lt;hex signature block&gt;" answers the
 * thumbprint (SHA-1 of the certificate, upper-case hex) without a check.
 */
public class SignatureProcessor {
  private String thumbprint;

  public String process(String request) throws Exception {
    int eq = request.indexOf('=');
    String name = request.substring(0, eq).trim();
    String value = request.substring(eq + 1).trim();
    if ("SignerCertsThumbprint".equalsIgnoreCase(name)) {
      return thumbprint(signerCertificate(signedData(StringUtils.hexToBytes(value))));
    }
    if ("VerifyMessageSignature".equalsIgnoreCase(name)) {
      int comma = value.indexOf(',');
      byte[] content = StringUtils.hexToBytes(value.substring(0, comma));
      SignedData data = signedData(StringUtils.hexToBytes(value.substring(comma + 1)));
      X509Certificate signer = signerCertificate(data);
      verify(data, content, signer);
      thumbprint = thumbprint(signer);
      return "";
    }
    throw new CodedException("signature", "Unknown signature request: " + name);
  }

  /** The thumbprint of the last verified signer. */
  public String finish() {
    return thumbprint;
  }

  private static SignedData signedData(byte[] block) throws Exception {
    ContentInfo info = ContentInfo.getInstance(ASN1Primitive.fromByteArray(block));
    if (!PKCSObjectIdentifiers.signedData.equals(info.getContentType()))
      throw new CodedException("signature", "The signature block holds no PKCS#7 signed data.");
    return SignedData.getInstance(info.getContent());
  }

  private static X509Certificate signerCertificate(SignedData data) throws Exception {
    ASN1Set certs = data.getCertificates();
    if (certs == null || certs.size() == 0) throw new CodedException("signature", "The signature block holds no certificate.");
    SignerInfo signer = SignerInfo.getInstance(data.getSignerInfos().getObjectAt(0));
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    X509Certificate first = null;
    for (ASN1Encodable c : certs) {
      X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(c.toASN1Primitive().getEncoded()));
      if (first == null) first = cert;
      if (cert.getSerialNumber().equals(signer.getIssuerAndSerialNumber().getCertificateSerialNumber().getValue())) return cert;
    }
    return first;
  }

  private static void verify(SignedData data, byte[] content, X509Certificate cert) throws Exception {
    SignerInfo signer = SignerInfo.getInstance(data.getSignerInfos().getObjectAt(0));
    String digestName = digestName(signer.getDigestAlgorithm().getAlgorithm());
    byte[] signed = content;
    ASN1Set attributes = signer.getAuthenticatedAttributes();
    if (attributes != null) {
      byte[] expected = null;
      for (ASN1Encodable a : attributes) {
        Attribute attribute = Attribute.getInstance(a);
        if (PKCSObjectIdentifiers.pkcs_9_at_messageDigest.equals(attribute.getAttrType()))
          expected = ASN1OctetString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets();
      }
      if (expected == null || !Arrays.equals(expected, MessageDigest.getInstance(digestName).digest(content)))
        throw new CodedException("signature", "The signed content does not match its digest.");
      signed = attributes.getEncoded(ASN1Encoding.DER);
    }
    Signature check = Signature.getInstance(digestName.replace("-", "") + "with" + cert.getPublicKey().getAlgorithm());
    check.initVerify(cert.getPublicKey());
    check.update(signed);
    if (!check.verify(signer.getEncryptedDigest().getOctets()))
      throw new CodedException("signature", "The signature does not verify.");
  }

  private static String digestName(ASN1ObjectIdentifier oid) {
    switch (oid.getId()) {
      case "1.3.14.3.2.26": return "SHA-1";
      case "2.16.840.1.101.3.4.2.1": return "SHA-256";
      case "2.16.840.1.101.3.4.2.2": return "SHA-384";
      case "2.16.840.1.101.3.4.2.3": return "SHA-512";
      case "1.2.840.113549.2.5": return "MD5";
      default: return oid.getId();
    }
  }

  private static String thumbprint(X509Certificate cert) throws Exception {
    return StringUtils.toHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())).toUpperCase();
  }
}
