/*
 * Adapts the shared data access to Databricks. On init it decides whether the newer type set
 * applies, using the httppath driver property or the server version, and then builds the type
 * table. buildSql rewrites CREATE TABLE so temporary table types are dropped, and ALTER TABLE ADD
 * so the column goes inside "ADD COLUMN (...)". The server version is read once with SELECT
 * VERSION() and cached. adjustColumn clears the type and size alteration flags before handing the
 * options to the base class.
 */
package IxriRo;

import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.RealDbOption;
import cdata.sql.SQLQuery;
import cdata.sql.SqlAlterOptions;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.sql.SQLException;
import java.util.Vector;

/**
 * A database access for the Databricks database.
 */
public class DatabricksDataAccess extends BaseDataAccess
{
	/**
	 * Stays false until init sets it from isModernWarehouse. buildTypeInfo reads it to decide
	 * whether TIMESTAMP_NTZ is offered.
	 */
	private boolean useModernTypes = false;

	/**
	 * Create the Databricks data access object with predefined data connection.
	 *
	 * @param owner - owner data connection.
	 */
	public DatabricksDataAccess(IDataConnection owner)
	{
		super(owner);
	}

	/**
	 * Initializes a new instance of the DB connection.
	 */
	@Override
	protected void init(boolean localData)
			throws Exception
	{
		super.init(localData);
		// This must run before buildTypeInfo. Otherwise the flag is still false and TIMESTAMP_NTZ
		// is left out of the type table.
		useModernTypes = isModernWarehouse();
		typeInfo = buildTypeInfo();
	}

	@Override
	public RealDbOption getRealDbOptions()
	{
		// Starts from the base options, turns on history mode support, and keeps the result in the
		// dbOptions field as well as returning it.
		dbOptions = super.getRealDbOptions();

		dbOptions.SupportsHistoryMode = true;
		return dbOptions;
	}

	@Override
	public String buildSql(SqlStatement statement)
			throws Exception
	{
		if (statement instanceof SqlCreateTableStatement)
		{
			SqlCreateTableStatement create = ((SqlCreateTableStatement) statement);
			String tableType = create.getTableType();
			// TEMP and TEMPORARY are matched without regard to case and blanked, so the table is
			// built as an ordinary table.
			if (StringUtils.equalsIgnoreCase(tableType, "TEMP") ||
					StringUtils.equalsIgnoreCase(tableType, "TEMPORARY"))
			{
				create.setTableType("");
			}

			// Wraps the statement so the engine, when one is set, can apply its modifications
			// before the SQL is generated.
			SqlParser single = new SqlParser(statement);

			if (engine != null)
				engine.modify(single);

			TableNameResolver resolver = new TableNameResolver(buildOptions);
			resolver.setTable(statement.getTable());

			SqlBuilder builder = SqlBuilder.createBuilder(resolver);
			builder.setBuildOptions(buildOptions);

			// This branch returns directly and does not go through the base buildSql.
			return builder.build(statement);
		}

		if (statement instanceof SqlAlterTableStatement)
		{
			SqlAlterTableStatement alterste = (SqlAlterTableStatement) statement;

			// Only ADD_COLUMN actions are rewritten. Other alter actions fall through to the base
			// builder at the end.
			if (alterste.getAlterTableAction().getAlterOption() == SqlAlterOptions.ADD_COLUMN)
			{
				String orig = super.buildSql(alterste);
				// The upper-case copy is used only to find " ADD " regardless of case. The slices
				// come from orig, so identifiers keep their case.
				String ucase = orig.toUpperCase();
				int index = ucase.indexOf(" ADD ");
				// For "ALTER TABLE t ADD c INT", index is 13 and the split at 18 gives "ALTER
				// TABLE t ADD COLUMN (c INT)". If " ADD " is not found (-1), the SQL is built
				// again by the base call below.
				if (index > 0)
				{
					// should be inserted COLUMN after ADD
					String result = orig.substring(0, index + 5)
							+ "COLUMN ("
							+ orig.substring(index + 5)
							+ ")";
					return result;
				}
			}
		}

		return super.buildSql(statement);
	}

	private boolean isModernWarehouse()
			throws Exception
	{
		// A path containing "endpoints" or "warehouses" counts as modern without any version
		// query. The substring match is case-sensitive.
		String httpPath = (String) getDriverProperties().get("httppath");
		if (!StringUtils.isNullOrEmpty(httpPath) &&
				(httpPath.contains("endpoints") || httpPath.contains("warehouses")))
			return true;

		// A null version, for example after a failed query, makes the result false. Otherwise 3.3
		// gives false, while 3.4 and 4.0 give true.
		IntPair version = getServerVersion();
		// server version 3.4 or later
		if (version != null && (version.first > 3 || (version.first == 3 && version.second >= 4)))
			return true;
		return false;
	}

	/**
	 * Check that the data access driver name is Databricks driver.
	 * @param dataAccessName - data access name
	 * @return true if name points to Databricks driver.
	 */
	public static boolean isDatabricksDriver(String dataAccessName)
	{
		// Null or empty names give false. Otherwise the name must contain "databricks" or the full
		// driver class name.
		return !StringUtils.isNullOrEmpty(dataAccessName) &&
				(StringUtils.contains(dataAccessName, "databricks") ||
						StringUtils.contains(dataAccessName, DatabricksDataAccess.DRIVER_CLASS_NAME));
	}

	/**
	 * Gets unique data access name.
	 * @return the constant name
	 */
	@Override
	public String getDataAccessName()
	{
		return "CDATADatabricksDataAccess";
	}

	/**
	 * Builds the data type information.
	 *
	 * @throws SQLException the sqL exception
	 */
	@Override
	protected Vector buildTypeInfo()
			throws SQLException
	{
		// Entries are added in this fixed order. Where sqlType matches a java.sql.Types code it
		// uses that code: 12 is VARCHAR, 1 is CHAR, 93 is TIMESTAMP.
		Vector ret = new Vector();
		DataTypeInfo dti;

		dti = new DataTypeInfo();
		dti.typeName = "VARCHAR";
		dti.sqlType = 12;
		dti.precision = Integer.MAX_VALUE;
		dti.createFormat = "VARCHAR";
		dti.createParams = "length";
		dti.localTypeName = "VARCHAR";
		dti.caseSensitive = false;
		dti.searchable = true;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		dti = new DataTypeInfo();
		// STRING is reported under the CHAR code 1, with VARCHAR (12) as the alternate code, and
		// is created as CHAR.
		dti.typeName = "STRING";
		dti.sqlTypeAlt = 12;
		dti.sqlType = 1;
		dti.precision = Integer.MAX_VALUE;
		dti.createFormat = "CHAR";
		dti.createParams = "length";
		dti.localTypeName = "CHAR";
		dti.caseSensitive = false;
		dti.searchable = true;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		dti = new DataTypeInfo();
		dti.typeName = "BIT";
		// 16 is the java.sql.Types code for BOOLEAN.
		dti.sqlType = 16;
		dti.precision = 1;
		dti.createFormat = "BIT";
		dti.createParams = null;
		dti.localTypeName = "BIT";
		dti.caseSensitive = true;
		dti.searchable = true;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		// This entry covers BINARY (-2). The next one covers VARBINARY (-3). Both are created with
		// the BINARY keyword.
		dti = new DataTypeInfo();
		dti.typeName = "BINARY";
		dti.sqlType = -2;
		dti.precision = Integer.MAX_VALUE;
		dti.createFormat = "BINARY";
		dti.createParams = null;
		dti.localTypeName = "BINARY";
		dti.caseSensitive = true;
		dti.searchable = true;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		dti = new DataTypeInfo();
		dti.typeName = "BINARY";
		dti.sqlType = -3;
		dti.precision = Integer.MAX_VALUE;
		dti.createFormat = "BINARY";
		dti.createParams = null;
		dti.localTypeName = "VARBINARY";
		dti.caseSensitive = true;
		dti.searchable = true;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		dti = new DataTypeInfo();
		dti.typeName = "BIGINT";
		dti.sqlType = -5;
		dti.precision = 19;
		dti.createFormat = "BIGINT";
		dti.createParams = null;
		dti.localTypeName = "BIGINT";
		dti.caseSensitive = true;
		dti.searchable = true;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		dti = new DataTypeInfo();
		dti.typeName = "INTEGER";
		dti.sqlType = 4;
		dti.precision = 10;
		dti.createFormat = "INTEGER";
		dti.createParams = null;
		dti.localTypeName = "INTEGER";
		dti.caseSensitive = true;
		dti.searchable = true;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		dti = new DataTypeInfo();
		dti.typeName = "SMALLINT";
		dti.sqlType = 5;
		dti.precision = 5;
		dti.createFormat = "SMALLINT";
		dti.createParams = null;
		dti.localTypeName = "SMALLINT";
		dti.caseSensitive = true;
		dti.searchable = true;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		dti = new DataTypeInfo();
		dti.typeName = "FLOAT";
		dti.sqlType = 6;
		dti.precision = 24;
		dti.createFormat = "FLOAT";
		dti.createParams = null;
		dti.localTypeName = "FLOAT";
		dti.caseSensitive = true;
		dti.searchable = true;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		dti = new DataTypeInfo();
		dti.typeName = "DOUBLE";
		dti.sqlType = 8;
		dti.precision = 53;
		dti.createFormat = "DOUBLE";
		dti.createParams = null;
		dti.localTypeName = "DOUBLE";
		dti.caseSensitive = true;
		dti.searchable = true;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		dti = new DataTypeInfo();
		dti.typeName = "DECIMAL";
		dti.sqlType = 3;
		dti.precision = 38;
		// Precision and scale are substituted into {0} and {1}. With the defaults this gives
		// DECIMAL(38,0).
		dti.createFormat = "DECIMAL({0},{1})";
		dti.createParams = "precision, scale";
		dti.localTypeName = "DECIMAL";
		dti.caseSensitive = true;
		dti.searchable = false;
		dti.defaultPrecision = "38";
		dti.defaultScale = "0";
		dti.maxPrecision = "38";
		dti.maxScale = "0";
		ret.add(dti);

		dti = new DataTypeInfo();
		dti.typeName = "DATE";
		dti.sqlType = 91;
		dti.precision = 3;
		dti.createFormat = "DATE";
		dti.createParams = null;
		dti.localTypeName = "DATE";
		dti.caseSensitive = true;
		dti.searchable = true;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		dti = new DataTypeInfo();
		dti.typeName = "TIME";
		dti.sqlType = 92;
		dti.precision = 5;
		dti.createFormat = "TIME";
		dti.createParams = null;
		dti.localTypeName = "TIME";
		dti.caseSensitive = true;
		dti.searchable = true;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		dti = new DataTypeInfo();
		dti.typeName = "TIMESTAMP";
		dti.sqlType = 132184;
		dti.sqlTypeAlt = 93;
		dti.precision = 8;
		dti.createFormat = "TIMESTAMP";
		dti.createParams = null;
		// The TIMESTAMP type maps to a local TIMESTAMP_TZ and lists the standard TIMESTAMP code 93
		// as its alternate.
		dti.localTypeName = "TIMESTAMP_TZ";
		dti.caseSensitive = true;
		dti.searchable = true;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		// On modern warehouses TIMESTAMP_NTZ is added and takes code 93 as its main code, after
		// the TIMESTAMP entry above.
		if (useModernTypes)
		{
			dti = new DataTypeInfo();
			dti.typeName = "TIMESTAMP_NTZ";
			dti.sqlType = 93;
			dti.sqlTypeAlt = 93;
			dti.precision = 8;
			dti.createFormat = "TIMESTAMP_NTZ";
			dti.createParams = null;
			dti.localTypeName = "TIMESTAMP";
			dti.caseSensitive = true;
			dti.searchable = true;
			dti.defaultPrecision = null;
			dti.defaultScale = null;
			ret.add(dti);
		}

		dti = new DataTypeInfo();
		dti.typeName = "UUID";
		dti.sqlType = 66647;
		dti.precision = 16;
		dti.createFormat = "UUID";
		dti.createParams = null;
		dti.localTypeName = "UUID";
		dti.caseSensitive = false;
		dti.searchable = false;
		dti.defaultPrecision = null;
		dti.defaultScale = null;
		ret.add(dti);

		return ret;
	}

	/**
	 * Get the server version (major, minor)
	 * @return the server major and minor version.
	 */
	@Override
	public IntPair getServerVersion()
			throws Exception
	{
		// The version is cached only when the query returns a value. A null result is not stored,
		// so the next call queries again.
		if (serverVersion == null)
			serverVersion = queryServerVersion();
		return serverVersion;
	}

	/**
	 * Query the database for version
	 *
	 * @return the server version or null.
	 */
	private IntPair queryServerVersion()
			throws EngineException
	{
		IntPair ver = null;
		String sq;
		IDataStatement statement = null;
		IResultSet rs = null;

		try
		{
			sq = "SELECT VERSION();";

			statement = createStatement(new SQLQuery(SqlParser.Parse(sq), 1));

			rs = executeQuery(statement, null, 0);
			// Only the first row is read. The loop stops after one value.
			while (rs.next())
			{
				String hard = (String) rs.getValue(0);

				log(5, "Current server version: {0}", hard);

				// Keeps the first five characters and splits them on dots, so "3.4.1" gives (3,
				// 4). Text shorter than five characters or without a dot throws here. That
				// exception is caught below and the method returns null.
				String[] splits = StringUtils.split(hard.substring(0, 5), '.');

				ver = new IntPair( StringUtils.parseInt(splits[0]),
						StringUtils.parseInt(splits[1]));
				break;
			}
		}
		catch (Exception ex)
		{
			// Failures are logged and not rethrown, so callers receive null instead of an
			// exception.
			log(2, "Getting Databricks version is failed. error: {0}", StringUtils.describe(ex));
		}
		finally
		{
			// The result set and the statement are closed separately, and close errors are
			// ignored, so a failure closing one still closes the other.
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ignored)
				{
				}
			}
			if (statement != null)
			{
				try
				{
					statement.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}

		return ver;
	}

	@Override
	public RowStatusBuffer adjustColumn(
			IResultSet reader,
			SqlTable table,
			ConnectionOptions options)
			throws Exception
	{
		// Flag changes are made on the object returned by copy(), not on options itself.
		ConnectionOptions adjustedOptions = options.copy();
		// When option 1 is set, flag 32 (0x20, data type alteration) and flag 16 (0x10, size
		// alteration) are cleared, and a notice is logged.
		if (adjustedOptions.hasOption(1))
		{
			if (adjustedOptions.hasFlag(32))
			{
				// For example, flags 0x31 become 0x11.
				adjustedOptions.flags &= (~ 0x20);
				log(2, LogTag.sqlCache.withConnId(getUserConnectionId()), "The column data type alteration is disabled.");
			}

			if (adjustedOptions.hasFlag(16))
			{
				adjustedOptions.flags &= (~ 0x10);
				log(2, LogTag.sqlCache.withConnId(getUserConnectionId()), "The column size alteration is disabled.");
			}
		}

		// Mode 0 together with a non-empty values array is switched to mode 1 before delegating.
		if (adjustedOptions.mode == 0 && adjustedOptions.values != null && adjustedOptions.values.length > 0)
		{
			adjustedOptions.mode = 1;
		}

		return super.adjustColumn(reader, table, adjustedOptions);
	}

	/**
	 * Fully qualified classname for the DataBricks Connection class.
	 */
	public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.databricks.DatabricksConnection";


	/**
	 * Fully qualified classname for the DataBricks JDBC Driver class.
	 */
	public static final String DRIVER_CLASS_NAME = "cdata.jdbc.databricks.DatabricksDriver";

}
