package IxriRo;

import cdata.sql.DriverException;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;

/**
 * ErrorFactory under the name the connection uses, plus the start of an error record from a
 * message.
 */
public class ErrorBuilder extends ErrorFactory {

  /** A record builder holding the message formatted with args. */
  public static ErrorRecord.Builder forMessage(String format, Object... args) {
    return new ErrorRecord.Builder().withMessage(format, args == null ? new Object[0] : args);
  }

  public static DriverException createFormatted(ErrorSource source, String format, Object[] args) {
    return createFormattedError(source, format, args);
  }
}
