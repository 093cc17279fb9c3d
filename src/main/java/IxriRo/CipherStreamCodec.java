package IxriRo;

import java.io.IOException;

/**
 * Codec contract; encode and decode each take a buffer and a length and may throw IOException.
 */
abstract class CipherStreamCodec
{
  public abstract int getMaxLength(int length);
  
  public abstract byte[] encode(ByteArrayView buffer, int length)
    throws IOException;
  
  public abstract byte[] decode(ByteArrayView buffer, int length)
    throws IOException;
}
