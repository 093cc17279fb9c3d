package IxriRo;

public class Sha256Digest extends AbstractDigest
{
  
  public Sha256Digest() throws CryptoException
  {
    // Passes a null certificate through to the base digest.
    this(null);
  }
  
    
  public Sha256Digest(byte[] certificate) throws CryptoException
  {
    super("SHA256", certificate);
  }
}
