package IxriRo;

import cdata.sql.SqlParser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * SQL dialect for the JDBC-ODBC bridge driver. It supplies type names, the parameter format and
 * value checks used when building statements.
 */
class OdbcDialect extends DriverInstance 
{
  
  
  public static final String DRIVER_CLASS_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
  
  
  /**
   * Double type name
   * 
   * @return   The Double Type Name value
   */
  @Override
  public String doubleTypeName()
  {
    return "DOUBLE";
  }
  

  /**
   * Holds the Date Type Name
   * 
   * @return   The Type Name value
   */
  @Override
  public String dateTypeName()
  {
    return "DATE";
  }
  

  /**
   * The Date Time Type Name
   * 
   * @return   The Type Name value
   */
  @Override
  public String datetimeTypeName()
  {
    return "DATETIME";
  }
  

  /**
   * Gets the Currency Precision Type Name
   * 
   * @param precision  The Precision
   * @param scale      The Scale
   * @return           The Currency Type Name value
   */
  @Override
  public String currencyTypeName(int precision, int scale)
  {
    return "CURRENCY";
  }
  

 /**
   * Holds the Max Precision
   * 
   * @return   The maximum Precision value
   */
  @Override
  public int maxPrecision()
  {
    // Upper bound on numeric precision that this dialect reports.
    return 31;
  }
  

  /**
   * Float Type Name
   * 
   * @return   The Type Name value
   */
  @Override
  public String floatTypeName()
  {
    return "DOUBLE";
  }
  

  /**
   * Integer Type Name
   * 
   * @return   The Type Name value
   */
  @Override
  public String integerTypeName()
  {
    // Integer and long both map to LONG, and float and double both map to DOUBLE, so generated
    // column types do not tell either pair apart.
    return "LONG";
  }
  

  /**
   * Long Type Name
   * 
   * @return   The Type Name value
   */
  @Override
  public String longTypeName()
  {
    return "LONG";
  }
  

  /**
   * Gets the Bit Type Name
   * 
   * @return   The Type Name value
   */
  @Override
  public String bitTypeName()
  {
    return "BIT";
  }
  

   /**
   * CLOB Type Name
   * 
   * @return   The Type Name value
   */
  @Override
  public String clobTypeName()
  {
    return "LONGTEXT";
  }
  

  /**
   * String Type Name
   * 
   * @param text       The text
   * @param precision  The precision
   * @return           The Type Name value
   */
  @Override
  public String stringTypeName(boolean text, int precision)
  {
    // Non-text strings longer than 255 become LONGTEXT: precision 300 gives LONGTEXT, and 255
    // gives VARCHAR(255). Text columns always get VARCHAR.
    if (!text && precision > 255)
    {
      return "LONGTEXT";
    }
    return "VARCHAR(" + precision + ")";
  }
  

  /**
   * Time Stamp Type Name
   * 
   * @return   The Type Name value
   */
  @Override
  public String timestampTypeName()
  {
    return "DATETIME";
  }
  

  /**
   * Holds Driver Name
   * 
   * @return   The Name value
   */
  @Override
  public String driverName()
  {
    return DRIVER_CLASS_NAME;
  }
  

  /**
   * Parameter Format
   * 
   * @return   The Format value
   */
  @Override
  public String parameterFormat()
  {
    // Wraps each name in square brackets, so a name x is written as [x].
    return "[%s]";
  }
  

  /**
   * Copies Driver instance
   * 
   * @return   The Copy value
   */
  @Override
  public DriverInstance copy()
  {
    // Returns a fresh instance, and no state of this one is carried over.
    return new OdbcDialect();
  }
  

  /**
   * Validates the Values
   * 
   * @param value        The value
   * @param columnIndex  The column index
   * @return             The value, or null for an out of range timestamp when allowed
   * @exception SQLException  Thrown when the value is out of range
   */
  @Override
  public Object validateValue(Object value, int columnIndex) throws SQLException
  {
    if (value instanceof java.sql.Timestamp)
    {
      // The calendar is cleared, then set from the timestamp's milliseconds, so the year is read
      // in the default time zone.
      Calendar c = Calendar.getInstance();
      c.clear();
      c.setTimeInMillis(((java.sql.Timestamp)value).getTime());
      // Timestamps before 1753 are rejected. They come back as null when invalid values are set to
      // return null, and raise an error otherwise.
      if (c.get(Calendar.YEAR) < 1753)
      {
        if (returnsNullForInvalidValues())
        {
          return null;
        }
        else
        {
          throw new SqlStateException(MessageFormatter.format("Value [{0}] does not fall within the expected range,", new Object[] { value.toString() }));
        }
      }
    }
    return value;
  }

  
  /** 
   * Supports Auto Increment
   * 
   * @return   The result of the operation
   */
  @Override
  public boolean supportsAutoIncrement()
  {
    return false;
  }
  

  /**
   *  Supports Transactions
   * 
   * @return   <code>true</code> or <code>false</code>
   */
  @Override
  public boolean supportsTransactions()
  {
    return true;
  }
  

  /** 
   * Supports Scrollable
   * 
   * @return   The result of the operation
   */
  @Override
  public boolean supportsScrollable()
  {
    return false;
  }
  

  /**
   * What we do with unsupported calls
   * 
   * @param fname        The fname value
   * @param procedure    The procedure
   * @return             Never returns
   * @exception Exception  Always thrown
   */
  @Override
  public String unsupported(String fname, String procedure) throws Exception
  {
    // Every unsupported call fails with code 404, so this never returns.
    throw ProtocolErrors.create(404);
  }
  

  /**
   * Parses select query
   * 
   * @param parser       The query parser
   * @return             The select query
   * @exception Exception  On error
   */
  @Override
  public String parseQuery(cdata.sql.SqlParser parser) throws Exception
  {
    return BaseDriver.buildQuery(parser, selectOptions(), queryFeatures());
  }
  

  /**
   * Index column names
   * 
   * @param connection   The SQL connection
   * @param tableName    The table name
   * @return             The Index Column names
   * @exception SQLException  Thrown when SQL Operation fails
   */
  public String[] getIndexColumnNames(Connection connection, String tableName) throws SQLException
  {
    java.util.List columns = new ArrayList();
    ResultSet rs = null;
    try
    {
      // Asks only for unique indexes and allows approximate statistics.
      rs = connection.getMetaData().getIndexInfo(null, null, tableName, true, true);
      while (rs.next())
      {
        // Column 9 is COLUMN_NAME in JDBC index info. It is null on statistics rows, which are
        // skipped.
        String columnName = rs.getString(9);
        if(columnName != null)
        {
          columns.add(columnName);
        }
      }
    }
    finally
    {
      try
      {
        // Close failures are swallowed so they cannot replace an exception from the loop or
        // discard the result.
        if (rs != null) rs.close();
      }
      catch (Exception ee)
      {
        // do nothing.
      }  
    }
    return (String[])columns.toArray(new String[0]);
  }
  
}
