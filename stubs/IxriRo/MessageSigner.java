package IxriRo;

import java.security.GeneralSecurityException;
import java.security.Signature;

/**
 * Stand-in for the S/MIME message engine that signs OFTP commands (the product's engine, which
 * writes CMS SignedData, is not part of this code). This one signs the input with the JDK
 * (SHA256 with the key's algorithm) and gives the raw signature as output; with detached unset
 * the input is put in front of it. Options the real engine knows are accepted and kept.
 */
public class MessageSigner
{
  private SigningCertificate certificate;
  private byte[] input = new byte[0];
  private byte[] output = new byte[0];
  private boolean detached = true;
  private boolean includeCertificate;
  private final StringBuilder settings = new StringBuilder();

  public MessageSigner(Object owner, Object keyPassphrase)
  {
  }

  public void setIncludeCertificate(boolean include) { includeCertificate = include; }
  public String config(String setting) { settings.append(setting).append('\n'); return ""; }
  public void setSigningCertificate(SigningCertificate certificate) { this.certificate = certificate; }
  public void setInputData(byte[] data) { input = data; }
  public void setDetached(boolean detached) { this.detached = detached; }
  public byte[] getOutputData() { return output; }

  public void sign()
  {
    if(certificate == null || certificate.getKey() == null)
      throw new ProtocolException(1301, "No signing certificate is set.");
    try
    {
      String algorithm = certificate.getKey().getAlgorithm();
      Signature s = Signature.getInstance("SHA256with" + (algorithm.equals("EC") ? "ECDSA" : algorithm));
      s.initSign(certificate.getKey());
      s.update(input);
      byte[] signature = s.sign();
      if(detached)
        output = signature;
      else
      {
        output = new byte[input.length + signature.length];
        System.arraycopy(input, 0, output, 0, input.length);
        System.arraycopy(signature, 0, output, input.length, signature.length);
      }
    }
    catch(GeneralSecurityException e)
    {
      throw new ProtocolException(1302, "Signing failed: " + e.getMessage(), e);
    }
  }
}
