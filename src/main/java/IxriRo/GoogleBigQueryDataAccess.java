/*
 * Adapts the shared data access base class to a BigQuery JDBC driver. initialize runs the base
 * setup and then replaces dbOptions with the real-database options with history mode on, so these
 * flags hold once it returns. Result sets are built from adjusted option copies, and listed
 * pseudo-columns are hidden through transform events. Shadow tables are made by dropping any old
 * copy and cloning an original's structure through a native query. getDataTypes reports fifteen
 * fixed column types, plus UUID when the driver's metadata lists it.
 */
package IxriRo;

import cdata.sql.IDataConnection;
import cdata.sql.IResultSet;
import cdata.sql.ITransformEvents;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.StatementType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GoogleBigQueryDataAccess extends BaseDataAccess
{

	 /**
	  * Fully qualified class names of the driver's connection and driver classes; acceptsUrl also
	  * matches on DRIVER_CLASS_NAME.
	  */
	 public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.googlebigquery.GoogleBigQueryConnection";
	 public static final String DRIVER_CLASS_NAME = "cdata.jdbc.googlebigquery.GoogleBigQueryDriver";

	public GoogleBigQueryDataAccess(IDataConnection connection)
	{
		super(connection);
	}


	@Override
	public String getProductName()
	{
		return "GoogleBigQuery";
	}

	@Override
	protected void initialize(boolean writable) throws Exception 
	{
		super.initialize(writable);
		this.configureDbOptions();
	}

	/**
	 * 
	 * Returns the caption for this DataAccess
	 */
	@Override
	public String getDataAccessName() 
	{
		return "CDATAGoogleBigQueryDataAccess";
	}
	

	
	  // Accepts a URL naming the driver or its class name
	  public static boolean acceptsUrl(String url) 
	  { 
		  // False for null or empty input. Otherwise true when the text holds either the substring
		  // googlebigquery or the full driver class name, so passing the driver class name itself
		  // matches.
		  return !StringUtils.isNullOrEmpty(url) && (StringUtils.contains(url, "googlebigquery") || StringUtils.contains(url, DRIVER_CLASS_NAME)); //Class name also comes in
	  }
	
	  private void configureDbOptions()
	  {
		  // Replaces whatever dbOptions held after base initialization with a fresh real-database
		  // set, then turns on history mode and the real-database flag.
		  dbOptions = getRealDbOptions();
		  dbOptions.SupportsHistoryMode = true;
		  dbOptions.IsRealDb = true;
	  }
	  
	  
	  @Override
	  public ITransformEvents getTransformEvents()
	  {
		  // A new event object is built on each call, carrying these five pseudo-column names to
		  // be ignored.
		  final String [] arr = {"_PARTITION", "_TABLE_", "_ROW_TIMESTAMP", "__ROOT__", "_COLIDENTIFIER"};
		  IgnoredColumnsTransformEvents evnt = new IgnoredColumnsTransformEvents();
		  evnt.setIgnoredColumns(arr);
		  return evnt;
	  }
	  
	  /**
	   * Builds the result set from a copy of the options with transactions off and,
	   * when unset, timestamp conversion mode 2.
	   */
	  @Override
	  public RowStatusBuffer buildResultSet(IResultSet reader, SqlTable table, ConnectionOptions options) throws Exception 
	  {
		  // Changes are made on the result of options.copy(), so the caller's options object is
		  // not assigned here.
		  ConnectionOptions resultOptions = options.copy();
		  resultOptions.useTransactions = false;
		  // Only an unset mode of 0 is replaced; any other mode the caller chose, such as 1,
		  // passes through unchanged.
		  if (resultOptions.timestampConversionMode == 0) {
			  resultOptions.timestampConversionMode = 2;
		  }
		  return super.buildResultSet(reader, table, resultOptions);
	  }
	  
	  
	  @Override
	  public SqlTable createTempTable(SqlTable origTable, SqlTable table, boolean dropExistingTable, ConnectionOptions options) throws Exception 
	  {
		  SqlTable t;
		  // The shadow table keeps only the normalized catalog, schema and name of table; nothing
		  // else from it is carried into t.
		  String shadowTableName = this.normalizeIdentifier(table.getName());
		  t = SqlTable.createBuilder(this.normalizeIdentifier(table.getCatalog()), this.normalizeIdentifier(table.getSchema()), shadowTableName).build();
		  
		  String tNameQuoted = quoteTableName(t);
		  if(dropExistingTable)
		  {
			  String oStmtString = StringUtils.format("DROP TABLE IF EXISTS {0}", tNameQuoted);
			  SqlParser parser = new SqlParser(oStmtString, null, StatementType.UNKNOWN);
			  SQLQuery stmnt = new SQLQuery(parser, 1);
			  // A failed drop is logged at level 2 and swallowed, so the create below is still
			  // attempted.
			  try {
				  executeQuery(stmnt, (QueryParameterCollection) null, 0);
			  } catch(Exception e) {
				  log(2, "Unable to drop the temp table[{0}], error: {1}", 
						  new Object [] {tNameQuoted, StringUtils.errorMessage(e)});
			  } 
		  }
		  // Checked after the optional drop, so a missing original name still drops the shadow
		  // table before this throws.
		  if(origTable != null && !StringUtils.isNullOrEmpty(origTable.getName()) && t != null && !StringUtils.isNullOrEmpty(t.getName())) {
			  //Create temp table
			  String oStmtString;
			  // The CREATE ... LIKE statement runs inside NativeQuery, so the new table takes the
			  // original's column definitions. Unlike the drop, a failure here propagates to the
			  // caller.
			  oStmtString = "SELECT * FROM NativeQuery('CREATE TABLE" + tNameQuoted + " LIKE " + quoteTableName(origTable) + "')";

			  SqlParser parser = new SqlParser(oStmtString, null, StatementType.CREATE);
			  SQLQuery stmnt = new SQLQuery(parser, 1);
			  this.executeQuery(stmnt, new QueryParameterCollection(0), 0);
			 
		  } else {
			  throw new Exception("Lack of the original table name or temp table name.");
		  }
		  // Returns the built table descriptor, not one read back from the database.
		  return t;
	  }
	  
	  @Override
	  protected Vector getDataTypes() throws SQLException {
			// Builds fifteen fixed entries first; the metadata lookup below can only append UUID.
			Vector ret = new Vector();
			DataTypeInfo ti;
			  
			ti = new DataTypeInfo();
			ti.typeName = "VARCHAR";
			ti.sqlType = Types.VARCHAR;
			// Variable-length types report Integer.MAX_VALUE precision and take a length for the
			// {0} placeholder, e.g. length 100 gives VARCHAR(100).
			ti.precision = Integer.MAX_VALUE;
			ti.createFormat = "VARCHAR({0})";
			ti.createParams = "length";
			ti.localTypeName = "VARCHAR";
			ti.isFixedSize = false;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			ti = new DataTypeInfo();
			ti.typeName = "CHAR";
			ti.sqlType = Types.CHAR;
			ti.precision = Integer.MAX_VALUE;
			ti.createFormat = "CHAR({0})";
			ti.createParams = "length";
			ti.localTypeName = "CHAR";
			ti.isFixedSize = false;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			ti = new DataTypeInfo();
			ti.typeName = "BIT";
			// BIT is reported with the JDBC BOOLEAN code and precision 1.
			ti.sqlType = Types.BOOLEAN;
			ti.precision = 1;
			ti.createFormat = "BIT";
			ti.createParams = null;
			ti.localTypeName = "BIT";
			ti.isFixedSize = true;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			ti = new DataTypeInfo();
			ti.typeName = "BINARY";
			ti.sqlType = Types.BINARY;
			ti.precision = Integer.MAX_VALUE;
			ti.createFormat = "BINARY({0})";
			ti.createParams = "length";
			ti.localTypeName = "BINARY";
			ti.isFixedSize = false;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			ti = new DataTypeInfo();
			ti.typeName = "VARBINARY";
			ti.sqlType = Types.VARBINARY;
			ti.precision = Integer.MAX_VALUE;
			ti.createFormat = "VARBINARY({0})";
			ti.createParams = "length";
			ti.localTypeName = "VARBINARY";
			ti.isFixedSize = false;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			ti = new DataTypeInfo();
			ti.typeName = "BIGINT";
			ti.sqlType = Types.BIGINT;
			ti.precision = 19;
			ti.createFormat = "BIGINT";
			ti.createParams = null;
			ti.localTypeName = "BIGINT";
			ti.isFixedSize = true;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			ti = new DataTypeInfo();
			ti.typeName = "INTEGER";
			ti.sqlType = Types.INTEGER;
			ti.precision = 10;
			ti.createFormat = "INTEGER";
			ti.createParams = null;
			ti.localTypeName = "INTEGER";
			ti.isFixedSize = true;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			ti = new DataTypeInfo();
			ti.typeName = "SMALLINT";
			ti.sqlType = Types.SMALLINT;
			ti.precision = 5;
			ti.createFormat = "SMALLINT";
			ti.createParams = null;
			ti.localTypeName = "SMALLINT";
			ti.isFixedSize = true;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			ti = new DataTypeInfo();
			ti.typeName = "FLOAT";
			ti.sqlType = Types.FLOAT;
			ti.precision = 24;
			ti.createFormat = "FLOAT";
			ti.createParams = null;
			ti.localTypeName = "FLOAT";
			ti.isFixedSize = true;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			ti = new DataTypeInfo();
			ti.typeName = "DOUBLE";
			ti.sqlType = Types.DOUBLE;
			ti.precision = 53;
			ti.createFormat = "DOUBLE";
			ti.createParams = null;
			ti.localTypeName = "DOUBLE";
			ti.isFixedSize = true;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			ti = new DataTypeInfo();
			ti.typeName = "DECIMAL";
			ti.sqlType = Types.DECIMAL;
			ti.precision = 38;
			// Precision and scale fill {0} and {1}; with the defaults 38 and 0 this gives
			// DECIMAL(38,0), and scale is limited to 0 through 9.
			ti.createFormat = "DECIMAL({0},{1})";
			ti.createParams = "precision, scale";
			ti.localTypeName = "DECIMAL";
			ti.isFixedSize = true;
			ti.isCreatable = true;
			ti.defaultPrecision = "38";
			ti.defaultScale = "0";
			ti.maxScale = "9";
			ti.minScale = "0";
			ret.add(ti);
			
			ti = new DataTypeInfo();
			ti.typeName = "DATE";
			ti.sqlType = Types.DATE;
			ti.precision = 3;
			ti.createFormat = "DATE";
			ti.createParams = null;
			ti.localTypeName = "DATE";
			ti.isFixedSize = true;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			
			ti = new DataTypeInfo();
			ti.typeName = "TIME";
			ti.sqlType = Types.TIME;
			ti.precision = 5;
			ti.createFormat = "TIME";
			ti.createParams = null;
			ti.localTypeName = "TIME";
			ti.isFixedSize = true;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			
			ti = new DataTypeInfo();
			ti.typeName = "TIMESTAMP";
			// TIMESTAMP carries a non-standard sqlType with baseSqlType set to the JDBC TIMESTAMP
			// code and local name TIMESTAMP_TZ. DATETIME below uses plain Types.TIMESTAMP with
			// local name TIMESTAMP.
			ti.sqlType = 132184;
			ti.baseSqlType = Types.TIMESTAMP;
			ti.precision = 8;
			ti.createFormat = "TIMESTAMP";
			ti.createParams = null;
			ti.localTypeName = "TIMESTAMP_TZ";
			ti.isFixedSize = true;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			
			ti = new DataTypeInfo();
			ti.typeName = "DATETIME";
			ti.sqlType = Types.TIMESTAMP; 
			ti.precision = 8;
			ti.createFormat = "DATETIME";
			ti.createParams = null;
			ti.localTypeName = "TIMESTAMP";
			ti.isFixedSize = true;
			ti.isCreatable = true;
			ti.maxScale = null;
			ti.minScale = null;
			ret.add(ti);
			List<String> list = new ArrayList<String>();
			ResultSet typeInfo;
			try {
				// If the metadata lookup throws, the fifteen fixed entries return without the UUID
				// check.
				typeInfo = jdbcConnection.getMetaData().getTypeInfo();
			} catch (Exception e) {
				return ret;
			}
			if(typeInfo != null) {
				try {
					while (typeInfo.next()) {
						// Names are upper-cased so a driver reporting uuid in any case still
						// matches below; the finally block closes the result set even if reading
						// throws.
						list.add(typeInfo.getString("TYPE_NAME").toUpperCase());
					}
				} finally {
					typeInfo.close();
				}
			}
			// UUID is added only when the driver lists it, and is marked not creatable and not
			// fixed size.
			if(list.contains("UUID")) {
				ti = new DataTypeInfo();
				ti.typeName = "UUID"; 
				ti.sqlType = 66647; 
				ti.precision = 16;
				ti.createFormat = "UUID";
				ti.createParams = null;
				ti.localTypeName = "UUID";
				ti.isFixedSize = false;
				ti.isCreatable = false;
				ti.maxScale = null;
				ti.minScale = null;
				ret.add(ti);
			}
			return ret;
		}	

}
