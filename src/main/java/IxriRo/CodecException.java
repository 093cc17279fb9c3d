package IxriRo;

/** An error while encoding or decoding data (codecs, EDI escaping, ciphers), with a numeric code. */
public class CodecException extends ProtocolException
{
  public CodecException(String message)
  {
    super(message);
  }

  public CodecException(Throwable cause)
  {
    super(cause);
  }

  public CodecException(int code, String message)
  {
    super(code, message);
  }

  public CodecException(int code, String message, Throwable cause)
  {
    super(code, message, cause);
  }

  /** The message of t for use in another message; with withClass, prefixed by its class name. */
  public static String describe(Throwable t, boolean withClass)
  {
    return withClass && t != null ? t.getClass().getSimpleName() + ": " + messageOf(t) : messageOf(t);
  }
}
