package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IRealDbDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

/**
 * Inserts the rows of a result set into a table one row at a time.
 */
public class BulkInsertExecutor implements BulkTransfer {
	IRealDbDataAccess dataAccess;
	
	public BulkInsertExecutor(IRealDbDataAccess dataAccess) {
		this.dataAccess = dataAccess;
	}

	/**
	 * Insert the rows from the IResultSet into the table directly.
	 * @param rs		 Input result set with rows to insert into table.
	 * @param table	     Table to insert.
	 * @param options	 ConnectionOptions for creating table.
	 * @return			 RowStatusBuffer that has the row count and last error.
	 * @throws Exception If the table or the insert statement cannot be prepared.
	 */
	@Override
	public RowStatusBuffer transfer(IResultSet rs, SqlTable table, ExecutionOptions options) throws Exception {
		RowStatusBuffer result = new RowStatusBuffer();
		if (options.hasLoadOption(1) && options.isLoadOptionEnabled(1)) {
			TableSchemaHelper.prepareTable(dataAccess, table);
		}
		if (!TableSchemaHelper.tableExists(dataAccess, table)) {
			// Create the table
			TableSchemaHelper.createTable(dataAccess, table, rs.getMetadata(), null, null, options);
		}
		
		IDataStatement statement = dataAccess.createStatement(new SQLQuery(SqlParser.Parse(buildInsertSql(table, rs.getMetadata())), 1));
		dataAccess.prepareQuery(statement);
		int rows =0;
		QueryParameterCollection parameters = new QueryParameterCollection();
		while (rs.next()) {
			// Load the parameters
			for (int i=0;i<rs.getMetadata().length;i++) {
				parameters.add(new QueryParameter("@p"+(i+1), rs.getValue(i)));
			}
			
			try {	
				dataAccess.executeQuery(statement, parameters, 0);
				rows++;
			} catch (Exception e) {
				result.error = e;
			}
			parameters.clear();
		}
		result.count = rows;
		return result;
	}

	/**
	 * Build the insert SQL string.
	 * @param table Table to insert into.
	 * @param info  Column datatype columns to determine column names needed.
	 * @return		String for insert table SQL.
	 * @throws Exception If fails to build SQL statement.
	 */
	private String buildInsertSql(SqlTable table, ColumnInfo[] info) throws Exception {
		SqlCollection set = new SqlCollection();
		for (int i=0;i<info.length;i++) {
			set.add(new SqlGeneralColumn(info[i].getColumnName(), new SqlValueExpression("@p"+(i+1))));
		}
		SqlInsertStatement insert = new SqlInsertStatement(null);
		insert.setTable(table);
		insert.setColumns(set);
		return SqlBuilder.createBuilder().build(insert);
	}
}
