package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the state of the current query being processed.
 *
 */
public class QueryContext {
	
	/**
	 * table, parser and resultSet come from setSource; currentTable, sql, lastResults and index
	 * come from setQuery. Only ownedResultSet is closed when replaced.
	 */
	private List<ResultRow> lastResults;
	private SqlTable table;
	private SqlTable currentTable;
	
	private SqlParser parser;
	private JdbcConnection connection;
	private IResultSet resultSet;
	private IResultSet ownedResultSet;
	
	private int index;
	private String sql;
	private boolean flag;
	private IResultSet rowsReadFrom;
	
	public QueryContext(JdbcConnection connection) {
		this.connection = connection;
		// An index of -1 means no query has been set; close restores it.
		this.index = -1;
	}

	
	public String getCatalogName() {
		return (currentTable == null) ? null : currentTable.getCatalog();
	}
	
	public String getSchemaName() {
		return (currentTable == null) ? null : currentTable.getSchema();
	}
	
	public String getTableName() {
		return (currentTable == null) ? null : currentTable.getName();
	}
	
	public SqlTable getTable() {
		return currentTable;
	}
	
	
	public SqlTable getSourceTable() {
		return table;
	}
	
	
	public SqlParser getParser() {
		return parser;
	}
	
	public String getSql() {
		return sql;
	}
	
	
	public List<ResultRow> getLastResults() {
		return lastResults;
	}
	
	
	/**
	 * A cached list is returned as is. Otherwise the list is rebuilt from the schema on each call
	 * without being stored, and it may be null.
	 */
	public List<ResultRow> getResults() throws Exception {
		
		if (lastResults != null) {
			return lastResults;
		}
		
		return loadLastResults();
	}
	
	public List<ResultRow> loadLastResults() throws Exception {
		
		BatchContext schema = connection.getBatchContext();
		if (schema.hasEntry("LastResultInfo")) {

			ResultRow[] schemaResults = schema.getEntries("LastResultInfo");
			ArrayList results = new ArrayList();

			for (ResultRow result : schemaResults) {
				results.add(result);
			}
			
			return results;
		}
		
		return null;
	}
	

	public int getIndex() {
		return index;
	}
	
	/**
	 * Returns lastResults only when tableName matches the current table ignoring case and the list
	 * is non-empty; otherwise it returns null. The last row is logged only at verbosity 5 or above
	 * with a server schema set.
	 */
	public List<ResultRow> logLastResults(String tableName) {
		
		List<ResultRow> results = this.lastResults;
		
		if (! StringUtils.isEmpty(tableName)
				&& results != null
				&& results.size() > 0
				&& StringUtils.equalsIgnoreCase(tableName, getTableName())) {
			
			int logLevel = connection.getVerbosity();
			String schemaUrl = connection.getServerSchema();
			
			if (logLevel >= 5
					&& ! StringUtils.isEmpty(schemaUrl)) {
				try {
					
					String message = "";
					
					ResultRow result = results.get(results.size() - 1);
					String[] keys = result.getNames();
					
					for (int i = 0; i < keys.length; i++) {
						
						if (message.length() > 0) {
							message += " ; ";
						}
						
						message += keys[i] + " : " + result.getValue(keys[i], 0);
					}
					
					connection.logMessage(5,
							LogCategory.sqlResultSet, "[LastResults] {0}\r\n", new Object[] { message});
					
				} catch (CodedException ex) {
					//suppress logging
				}
			}
			
			return results;
		}
		
		return null;
	}
	
	public IResultSet getResultSet() {
		return ownedResultSet;
	}

	/**
	 * The rows of the source result set (setSource), read once and kept as the last results, each
	 * row holding its values by column name.
	 */
	public List<ResultRow> getResultRows() throws Exception {
		if (resultSet != null && rowsReadFrom != resultSet) {
			rowsReadFrom = resultSet;
			List<ResultRow> rows = new ArrayList<ResultRow>();
			cdata.sql.ColumnInfo[] columns = resultSet.getMetadata();
			while (resultSet.next()) {
				ResultRow row = RowFactory.createRow();
				for (int i = 0; i < columns.length; i++) {
					Object value = resultSet.getValue(i);
					if (value != null) {
						row.setValue(columns[i].getColumnName(), value.toString());
					}
				}
				rows.add(row);
			}
			lastResults = rows;
		}
		return lastResults;
	}

	public int getRowsAffected() throws Exception {
		return resultSet == null ? -1 : resultSet.getRowsAffected();
	}
	
	public boolean isFlagged() {
		return flag;
	}
	
	
	public void setSource(SqlTable table, SqlParser parser,
			IResultSet resultSet) {
		this.table = table;
		this.parser = parser;
		this.resultSet = resultSet;
	}
	
	
	public void setQuery(SqlTable table, String sql,
			List<ResultRow> results, int index) {
		
		this.currentTable = table;
		
		this.sql = sql;
		this.lastResults = results;
		this.index = index;
		
		// Each new query clears the flag.
		setFlag(false);
	}


	public void setOwnedResultSet(IResultSet resultSet) {
		
		// The previous set is closed before replacement. If its close throws, the reference is
		// still overwritten.
		if (this.ownedResultSet != null) {
			try {
				this.ownedResultSet.close();
				this.ownedResultSet = null;
			} catch (Exception ex) {
				//suppress
			}
		}
		
		this.ownedResultSet = resultSet;
	}
	
	
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	

	/**
	 * Both result sets are closed and their errors suppressed. currentTable and the flag are not
	 * reset, so getTableName still answers after close.
	 */
	public void close() {

		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (Exception ex) {
				//suppress 
			}
		}	
		
		
		if (ownedResultSet != null) {
			try {
				ownedResultSet.close();
			} catch (Exception ex) {
				//suppress
			}
		}
		
		table = null;
		parser = null;
		resultSet = null;
		lastResults = null;
		
		ownedResultSet = null;
		index = -1;
		
		sql = null;
	}
}
