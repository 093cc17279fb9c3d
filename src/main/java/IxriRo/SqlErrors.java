package IxriRo;

import cdata.sql.DbOptions;
import cdata.sql.DriverException;
import cdata.sql.ErrorRecord;

import java.sql.SQLClientInfoException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLNonTransientException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.List;

/**
 * Maps driver errors to java.sql exceptions and handles warning chains, URL patterns and proxies.
 */
public class SqlErrors
{
  /**
   * Optional hook shared by all callers. When set, it supplies the next exception chained after a
   * converted DriverException.
   */
  private static DriverExceptionWrapper wrapper;

  public static void setWrapper(DriverExceptionWrapper exWrapper)
  {
    wrapper = exWrapper;
  }

  /**
   * Appends the converted warnings to the tail of the chain that begins at start and returns the
   * head. With a null start, the first converted warning becomes the head. If both are empty,
   * returns null.
   */
  public static SQLWarning chainWarnings(SQLWarning start, List<cdata.sql.SQLWarning> warnings)
  {
    SQLWarning result = start;
    SQLWarning next;
    while (start != null)
    {
      next = start.getNextWarning();
      if (next == null) break;  start = next;
    }

    if (warnings != null) {
      for (int i = 0; i < warnings.size(); i++) {
        cdata.sql.SQLWarning w = (cdata.sql.SQLWarning)warnings.get(i);
        SQLWarning warning = new SQLWarning(w.getMessage(), w.getSQLState(), w
          .getErrorCode(), w.getCause());
        if (start != null) {
          start.setNextWarning(warning);
        }
        else
          result = warning;
        start = warning;
      }
    }

    return result;
  }

  public static String buildConnectionUrl(String url) throws SQLException
  {
    String pattern = ConfigHolder.config.getConfigAsString(DbOptions.JdbcDbUrlPattern, "${Server}:${Port}/${Database}");

    // The whole pattern is lower-cased before substitution, so the default placeholders become
    // ${server}, ${port} and ${database}.
    return StringUtils.substitute(url, pattern.toLowerCase());
  }

  private static SQLException toSqlExceptionFromRecord(DriverException e, ErrorRecord r)
  {
    SqlErrorInfo errorInfo = DriverErrors.toSqlException(r, e);
    if (errorInfo == null)
      return null;
    // Only kinds 1, 2, 7, 8, 9 and 10 map to an exception. Other kinds return null, so the caller
    // tries the next record.
    switch (errorInfo.kind)
    {
    case 9:
    case 10:
      return new SQLException(errorInfo.message, errorInfo.sqlState, errorInfo.vendorCode, e);
    case 2:
    case 7:
      return new SQLNonTransientException(errorInfo.message, errorInfo.sqlState, errorInfo.vendorCode, e);
    case 8:
      return new SQLDataException(errorInfo.message, errorInfo.sqlState, errorInfo.vendorCode, e);
    case 1:
      return new SQLClientInfoException(errorInfo.message, errorInfo.sqlState, errorInfo.vendorCode, new HashMap(), e);
    }
  
    return null;
  }

  /**
   * Walks the cause chain. The first DriverException record that maps, or the first SqlErrorBase,
   * wins. Otherwise an HY000 exception is built from the top message and the last code seen. Null
   * gives null.
   */
  public static SQLException toSqlException(Exception e)
  {
    if (e == null) return null;

    SQLException result = null;
    int code = 0;
    Throwable ex = e;
    DriverException de = null;
    SQLException sqlNext = null;
    do {
      if ((ex instanceof DriverException)) {
        de = (DriverException)ex;
        code = de.code();
        for (ErrorRecord r : de.recordsTopToBottom()) {
          result = toSqlExceptionFromRecord(de, r);
          if (result != null)
            break;
        }
        if (result != null)
          break;
      }
      else {
        if ((ex instanceof SqlErrorBase)) {
          result = ((SqlErrorBase)ex).toSqlException();
          break;
        }
        if ((ex instanceof CodedException))
          try {
            // A non-numeric code becomes 0. A CodedException thrown while reading the code keeps
            // the earlier code.
            code = StringUtils.parseIntOrDefault(((CodedException)ex).getCode(), 0);
          }
          catch (CodedException ee)
          {
          }
      }
      ex = ex.getCause();
    }while (ex != null);

    if (result == null) {
      String msg;
      if ((e instanceof SQLException)) {
        SQLException sqlEx = (SQLException)e;
        msg = sqlEx.getMessage();
        if (sqlEx.getNextException() != null) sqlNext = sqlEx.getNextException();
      }
      else {
        msg = e.toString();
      }
      result = createSqlExceptionWithCode(msg, code);
    }
    // The wrapper is consulted only if a DriverException was seen and the original exception had
    // no next exception.
    if (wrapper != null) {
      if (de != null) {
        if (sqlNext == null)
          sqlNext = wrapper.wrapDriverException(de);
      }
    }
    if (sqlNext != null) {
      result.setNextException(sqlNext);
    }

    return result;
  }

  public static SQLException createSqlException(String message) {
    return createSqlExceptionWithCode(message, 0);
  }

  public static SQLException createSqlExceptionWithCode(String message, int code)
  {
    return new SQLException(message, "HY000", code);
  }

  /**
   * Returns the implementation behind a DriverProxy, otherwise obj itself. The cast is unchecked.
   */
  public static <T> T unwrapProxy(Object obj) {
    if (obj == null)
      return null;
    if ((obj instanceof DriverProxy)) {
      return (T)((DriverProxy)obj).getImpl();
    }
    return (T)obj;
  }

  public static boolean isInstanceOrProxy(Object obj, Class<?> iface)
  {
    if (obj == null)
      return false;
    if (iface.isInstance(obj)) {
      return true;
    }
    if ((obj instanceof DriverProxy)) {
      return ((DriverProxy)obj).isProxyFor(iface);
    }
    return false;
  }
}
