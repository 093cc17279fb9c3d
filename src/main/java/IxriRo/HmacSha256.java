package IxriRo;

public class HmacSha256 extends NamedKeyedHash
{
  
  public HmacSha256() throws CryptoException
  {
    // Passes a null key through to the base digest.
    this(null);
  }
  
    
  public HmacSha256(byte[] key) throws CryptoException
  {
    super("SHA256", key);
  }
}
