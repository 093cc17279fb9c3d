package IxriRo;

/**
 * What DriverErrors.toSqlException finds for an error record: the kind of java.sql exception
 * (1 client info, 2 and 7 non-transient, 8 data, 9 and 10 plain SQLException), its SQLSTATE,
 * vendor code and message.
 */
public class SqlErrorInfo {
  public final int kind;
  public final String sqlState;
  public final int vendorCode;
  public final String message;

  public SqlErrorInfo(int kind, String sqlState, int vendorCode, String message) {
    this.kind = kind;
    this.sqlState = sqlState;
    this.vendorCode = vendorCode;
    this.message = message;
  }
}
