package IxriRo;

import java.io.IOException;

/**
 * Base64 stream codec: convertGroups converts whole groups, convertTail the last, short part of the stream.
 */
abstract class Base64StreamCodec
{
  public abstract int getWholeGroupLength(int length);
  
  public abstract byte[] convertGroups(ByteArrayView buffer, int length)
    throws IOException;
  
  public abstract byte[] convertTail(ByteArrayView buffer, int length)
    throws IOException;
}
