package IxriRo;

import cdata.sql.DriverException;
import cdata.sql.ErrorSource;

/**
 * DriverExceptionFactory (and DriverErrors) under the name most callers use.
 */
public class ErrorFactory extends DriverExceptionFactory {
  /** wrapError under the name the connection and statements call. */
  public static DriverException wrap(Exception e, ErrorSource source) {
    return wrapError(e, source);
  }
}
