package IxriRo;

import cdata.sql.DriverException;
import cdata.sql.ErrorSource;

/**
 * Errors of value conversions (CAST): a text of the function message catalog with its {0}..
 * placeholders filled.
 */
class ConversionErrors {
  static DriverException create(String message, Object... args) {
    return ErrorFactory.createErrorWithSource(ErrorSource.SQL, message, args);
  }
}
