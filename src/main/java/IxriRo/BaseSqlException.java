package IxriRo;

/**
 * A coded error that carries an SQLSTATE. The SQLSTATE is also its code. Thrown for credential
 * failures (DriverException.refine gives it the RefreshCredential behavior); QueryException and
 * OAuthException narrow it.
 */
public class BaseSqlException extends CodedException {
  private static final long serialVersionUID = 1L;

  private final String sqlState;

  public BaseSqlException(String message, String sqlState) {
    super(sqlState, message);
    this.sqlState = sqlState;
  }

  public BaseSqlException(String message, String sqlState, Exception cause) {
    super(sqlState, message, cause);
    this.sqlState = sqlState;
  }

  public BaseSqlException(String message, Exception cause) {
    this(message, null, cause);
  }

  public String getSqlState() {
    return sqlState;
  }
}
