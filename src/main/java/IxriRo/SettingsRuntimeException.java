package IxriRo;

/** An unchecked wrapper for an error raised while setting or using a component's settings. */
public class SettingsRuntimeException extends RuntimeException
{
  public SettingsRuntimeException(Throwable cause)
  {
    super(cause == null ? null : cause.getMessage(), cause);
  }

  /** The code of the wrapped ProtocolException, else -1. */
  public int getCode()
  {
    return ProtocolException.codeOf(getCause());
  }
}
