package IxriRo;

import java.io.IOException;

/** Thrown when compressed input does not decode to a valid stream. */
public class CorruptDataException extends IOException
{
  public CorruptDataException()
  {
    super("Compressed data is corrupt");
  }

  public CorruptDataException(String message)
  {
    super(message);
  }
}
