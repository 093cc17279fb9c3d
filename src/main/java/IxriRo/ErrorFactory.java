package IxriRo;

import cdata.sql.DriverException;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;

/**
 * The names under which callers reach DriverErrors and SqlErrors2: each one builds an ErrorRecord
 * from a source, code and message (formatted with {0}, {1}, ...) and hands it to DriverErrors.
 */
public class ErrorFactory extends SqlErrors2 {

  public static DriverException create(ErrorRecord record) {
    return toDriverException(record);
  }

  public static DriverException createError(ErrorRecord record) {
    return toDriverException(record);
  }

  public static DriverException createErrorFromRecord(ErrorRecord record) {
    return toDriverException(record);
  }

  public static DriverException create(ErrorSource source, String format, Object... args) {
    return createErrorWithSource(source, format, args);
  }

  public static DriverException createError(ErrorSource source, String format, Object... args) {
    return create(source, format, args);
  }

  public static DriverException createFormattedError(ErrorSource source, String format, Object[] args) {
    return create(source, format, args);
  }

  public static DriverException create(ErrorSource source, Exception cause, String format, Object... args) {
    return createErrorWithCause(source, cause, format, args);
  }

  public static DriverException create(Exception e, ErrorSource source) {
    return toDriverException(e, source);
  }

  public static DriverException createErrorWithCause(Exception e, ErrorSource source) {
    return toDriverException(e, source);
  }

  public static DriverException wrap(Exception e, ErrorSource source) {
    return toDriverException(e, source);
  }

  public static DriverException wrapError(Exception e, ErrorSource source) {
    return toDriverException(e, source);
  }

  public static DriverException wrapException(Exception e, ErrorRecord record) {
    return toDriverException(e, record);
  }

  public static DriverException wrapWithRecord(CodedException e, ErrorRecord record) {
    return refineDriverException(e, record);
  }

  /** A coded exception that carries no driver error record: "code -- message". */
  public static CodedException create(String code, String format, Object... args) {
    return new CodedException(code, StringUtils.format(format, args));
  }

  /** e as an unchecked exception, for code that may throw no checked one. */
  public static RuntimeException unchecked(CodedException e) {
    return toRuntimeException(e);
  }

  /** The exception in e's causes that asks for an OAuth refresh, or null. */
  public static CodedException getAuthenticationError(CodedException e) {
    return asRefreshOAuthError(e);
  }
}
