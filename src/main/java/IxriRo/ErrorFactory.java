package IxriRo;

import cdata.sql.DriverException;
import cdata.sql.ErrorSource;

/**
 * SqlErrors2 (and DriverErrors) under the name most callers use.
 */
public class ErrorFactory extends SqlErrors2 {
  /** wrapError under the name the connection and statements call. */
  public static DriverException wrap(Exception e, ErrorSource source) {
    return wrapError(e, source);
  }
}
