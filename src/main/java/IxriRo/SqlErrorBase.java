package IxriRo;

import java.sql.SQLException;

/**
 * An engine error that knows its java.sql form: kind (as in SqlErrorInfo), SQLSTATE, message and
 * a detail text.
 */
public abstract class SqlErrorBase extends Exception {
  private static final long serialVersionUID = 1L;

  private final int kind;
  private final String sqlState;
  private final String detail;

  protected SqlErrorBase(int kind, String sqlState, String message, String detail, Throwable cause) {
    super(message, cause);
    this.kind = kind;
    this.sqlState = sqlState;
    this.detail = detail;
  }

  public int getKind() {
    return kind;
  }

  public String getSqlState() {
    return sqlState;
  }

  public String getDetail() {
    return detail;
  }

  public abstract SQLException toSqlException();
}
