package IxriRo;

import java.sql.SQLException;
import java.sql.SQLNonTransientException;

/**
 * Always uses code 2 and SQLSTATE "42506". The detail text is not passed on to the converted
 * SQLNonTransientException.
 */
public class NonTransientSqlError
  extends SqlErrorBase
{
  public NonTransientSqlError(String message, String detail)
  {
    super(2, "42506", message, detail, null);
  }
  
  public NonTransientSqlError(String message, String detail, Throwable cause)
  {
    super(2, "42506", message, detail, cause);
  }
  
  @Override
  public SQLException toSqlException()
  {
    return new SQLNonTransientException(getMessage(), getSqlState(), getCause());
  }
}
