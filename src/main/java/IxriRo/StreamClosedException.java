package IxriRo;

import java.io.IOException;

/** Thrown when a stream is used after it was closed. */
public class StreamClosedException extends IOException
{
  public StreamClosedException(String message)
  {
    super(message);
  }
}
