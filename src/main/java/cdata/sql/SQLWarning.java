package cdata.sql;

/**
 * A warning of the engine, turned into a java.sql.SQLWarning for the JDBC caller.
 */
public class SQLWarning extends Exception {
  private static final long serialVersionUID = 1L;

  private final String sqlState;
  private final int errorCode;

  public SQLWarning(String message, String sqlState, int errorCode, Throwable cause) {
    super(message, cause);
    this.sqlState = sqlState;
    this.errorCode = errorCode;
  }

  public SQLWarning(String message) {
    this(message, "01000", 0, null);
  }

  public String getSQLState() {
    return sqlState;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
