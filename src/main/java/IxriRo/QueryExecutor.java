package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorSource;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;

import java.sql.Types;
import java.util.HashMap;
import java.util.Vector;

/**
 * Base class for executing SQL queries against the connection's data access.
 */
public abstract class QueryExecutor implements QueryText
{
	protected ExecutionContext3 context;
	protected JdbcConnection connection;
	protected SqlParser parser;
	protected QueryParameterCollection parameters;
	protected IDataAccess dataAccess;
	protected ScriptDataAccess metadataReader;

	/**
	 * By default, unused
	 */
	@Override
	public String getQueryText()
	{
		return null;
	}


	/**
	 * Executes the SQL query, calls handleResult once an IResultSet is available,
	 * then performs necessary cleanup of resources.
	 * @param context the ExecutionContext3, contains the SQL query
	 *
	 * @see #init(ExecutionContext3)
	 * @see #loadTableMetadata()
	 * @see #handleResult(IResultSet)
	 */
	@Override
	public void execute(ExecutionContext3 context) throws CodedException
	{
		// The order matters. init sets the fields that onPrepare and loadTableMetadata use, and
		// every table must exist in the data access before the query runs.
		init(context);
		onPrepare();
		loadTableMetadata();

		IDataStatement stmt = null;
		IResultSet rs = null;

		try
		{
			SQLQuery query = new SQLQuery(this.parser, 1);
			stmt = this.dataAccess.createStatement(query);
			rs = this.dataAccess.executeQuery(stmt, this.parameters, 0);
			handleResult(rs);
		}
		catch (Exception ex)
		{
			// Any failure, including one thrown by handleResult, is wrapped as a CORE error.
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
		finally
		{
			// Close errors are ignored so they cannot replace the outcome of the query. The result
			// set is closed before its statement.
			if (null != rs)
			{
				try
				{
					rs.close();
				}
				catch (Exception ignore) { }
			}

			if (null != stmt)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignore) { }
			}
		}
	}


	/**
	 * Processes the result of the query.
	 * @param result the IResultSet from executing the SQL query
	 */
	protected abstract void handleResult(IResultSet result) throws Exception;


	/**
	 * Called before the query runs; does nothing by default.
	 */
	protected void onPrepare() throws CodedException
	{
	}


	/**
	 * Sets the class members to their respective values.
	 * @param context
	 */
	protected void init(ExecutionContext3 context) throws CodedException
	{
		this.context = context;
		// The context must hold these three objects under "connection", "query" and "parameters"
		// with these types, or the casts throw.
		this.connection = (JdbcConnection)context.getObject("connection");
		this.parser = (SqlParser)context.getObject("query");
		this.parameters = (QueryParameterCollection)context.getObject("parameters");

		this.metadataReader = new ScriptDataAccess(this.connection, null);
		
		try
		{
			this.dataAccess = this.connection.getDataAccess(false);
		}
		catch (Exception ex)
		{
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}


	/**
	 * Calls ensureTable() on all relevant tables.
	 *
	 * @see #ensureTable(SqlTable)
	 */
	protected void loadTableMetadata() throws CodedException
	{
		SqlStatement stmt = this.parser.getStatement();

		if (stmt instanceof SqlSelectStatement)
		{
			SqlTable[] tables = ((SqlSelectStatement)stmt).getTables();

			for (SqlTable tabl : tables)
			{
				ensureTable(tabl);
			}
		}
		else
		{
			// A statement that is not a select is treated as having a single target table.
			ensureTable(stmt.getTable());
		}
	}


	/**
	 * Reads rows from the result set.
	 *
	 * @param result the IResultSet from executing the SQL query
	 * @throws Exception
	 */
	protected void readRows(IResultSet result) throws Exception
	{
		// A null result or missing metadata emits no rows.
		if (null == result)
		{
			return;
		}

		ColumnInfo[] meta = result.getMetadata();

		if (null == meta)
		{
			return;
		}

		HashMap<String,Integer> indices = new HashMap<String,Integer>();

		for (int i = 0; i < meta.length; i++)
		{
			// Aliases are stored lower-case, each mapped to its column position.
			indices.put(meta[i].getColumnAlias().toLowerCase(), i);
		}

		Row row = this.context.getRow();
		row.setEnabled(true);

		while (result.next())
		{
			// A fresh vector is built for each row and pre-sized so that set(i) can fill positions
			// directly.
			Vector<String> values = new Vector<String>(meta.length);
			values.setSize(meta.length);
			row.setColumns(indices);

			for (int i = 0; i < meta.length; i++)
			{
				// Every value is read as VARCHAR text, whatever its column type.
				String value = (String)result.getValue(i, Types.VARCHAR);
				values.set(i, value);
			}

			row.setValues(values);

			// One row is emitted for each row in the result.
			this.context.emitRow();
		}
	}


	/**
	 * Reads the number of affected rows and submits this to the context.
	 *
	 * @param result the IResultSet from executing the SQL query
	 */
	protected void readRowsAffected(IResultSet result) throws Exception
	{
		if (null == result)
		{
			return;
		}

		int affected = result.getRowsAffected();
		// The count is stored as text under "@affectedrows", then a single row is emitted.
		this.context.setVariable("@affectedrows", affected+"");

		this.context.emitRow();
	}


	/**
	 * Creates the table in the data access from the connection's column metadata
	 * when it is not there yet.
	 *
	 * @param tabl the table to be checked
	 * @throws CodedException
	 */
	private void ensureTable(SqlTable tabl) throws CodedException
	{
		// Only missing tables are created. Their columns come from the connection's catalog and
		// schema, not from the table's own qualifiers.
		if (!TableChecker.exists(this.dataAccess, tabl))
		{
			IDataStatement stmt = null;
			IResultSet rs = null;

			try
			{
				SqlParser create = SqlParser.Parse(QueryExecutor.buildCreateTable(tabl, this.metadataReader.getColumns(this.connection.getCatalogName(), this.connection.getSchemaName(), tabl.getName(), null)));
				stmt = this.dataAccess.createStatement(new SQLQuery(create, 1));
				rs = this.dataAccess.executeQuery(stmt, null, 0);
			}
			catch (Exception ex)
			{
				throw ErrorFactory.wrap(ex, ErrorSource.CORE);
			}
			finally
			{
				if (null != rs)
				{
				    try
				    {
				    	rs.close();
				    }
				    catch (Exception ignore) { }
				}

				if (null != stmt)
				{
				    try
				    {
				    	stmt.close();
				    }
				    catch (Exception ignore) { }
				}
			}
		}
	}


	/**
	 * Builds CREATE TABLE text with one column definition per ColumnInfo, in order. Size and scale
	 * become decimal strings, e.g. a size of 255 becomes "255".
	 */
	private static String buildCreateTable(SqlTable tabl, ColumnInfo[] ifos) throws Exception
	{
		SqlBuilder builder = SqlBuilder.createBuilder();
		builder.setCreateStatement(new SqlCreateTableStatement(null));
		builder.setTable(tabl);

		SqlCollection<SqlColumnDefinition> columns = new SqlCollection<SqlColumnDefinition>();

		for (int i = 0; i < ifos.length; i++)
		{
			ColumnInfo ifo = ifos[i];

			SqlColumnDefinition column = new SqlColumnDefinition();
			column.ColumnName = ifo.getColumnName();
			column.ColumnSize = ifo.getColumnSize()+"";
			column.Scale = ifo.getScale()+"";
			column.DataType = SqlUtilities.getSqlType(ifo.getDataType());
			column.IsKey = ifo.getIsKey();
			column.IsNullable = ifo.getIsNullable();
			columns.add(column);
		}

		builder.setCreateColumns(columns);

		return builder.build();
	}
}
