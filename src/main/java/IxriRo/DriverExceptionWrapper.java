package IxriRo;

import cdata.sql.DriverException;

import java.sql.SQLException;

/**
 * Supplies the exception chained after the java.sql exception made from a DriverException.
 */
public interface DriverExceptionWrapper {
  SQLException wrapDriverException(DriverException e);
}
