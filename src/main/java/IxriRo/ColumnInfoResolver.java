/*
 * Maps columns from a parsed query back to column metadata, and builds select statements and
 * parsers from column lists. resolveColumn lazily indexes the constructor's columns by lower-cased
 * table alias, with alias-less columns under a sentinel key. It picks a table reference from the
 * query column or query table, searches that bucket, then falls back to the sentinel bucket.
 * Static helpers turn metadata rows into column infos and build a SELECT over all or only key
 * columns, optionally renaming through a resolved statement.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorSource;
import cdata.sql.IDataConnection;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;
import java.util.List;

public class ColumnInfoResolver extends AbstractColumnResolver {

	/**
	 * Null until the first resolveColumn call, then built once and never rebuilt. Keys are
	 * lower-case aliases, lower-case InternalTableName values, or the sentinel key.
	 */
	private Hashtable<String, ColumnInfoList> tableIndex;
	private ColumnInfo[] columns;	
	/**
	 * Bucket for columns with no table alias, and the lookup key used when a query column has no
	 * table reference at all. It is already lower-case, so findColumnInfo's lower-casing leaves it
	 * unchanged.
	 */
	private final static String NO_TABLE_REF_KEY = "__no_table_ref_#cdata";
	
	// if true, a column that carries an alias is matched by that alias instead of its column name
	private boolean strictTableMatch;
	
	public ColumnInfoResolver(ColumnInfo[] schema) {
		this.columns = schema;		
		this.strictTableMatch = false;
    }
	
	public void setStrictTableMatch(boolean value){
		strictTableMatch = value;
	}
	
	/**
	 * Returns the column info that matches a query schema column, or null if no match is found.
	 *
	 * @param qTable The query schema table.
	 * @param qCol   The query schema column.
	 * @return the corresponding column info; null if no match
	 * @throws Exception
	 */
	@Override
	public ColumnInfo resolveColumn(SqlTable qTable, SqlColumn qCol) throws Exception {
		if (tableIndex == null)
			tableIndex = indexByTable(columns);
		
		String tableRef = null;
		SqlTable curTable = qCol.getTable();	
		// The column's own table is used only if it carries an alias. A column whose table has the
		// name "Orders" but no alias falls back to qTable.
		if (curTable == null || StringUtils.isNullOrEmpty(curTable.getAlias()))
			curTable = qTable;
		
		if (curTable != null) {
			tableRef = curTable.getAlias();
			// An alias is preferred over a name. For example, a table with alias "o" and name
			// "Orders" is looked up under "o".
			if (StringUtils.isNullOrEmpty(tableRef))
				tableRef = curTable.getName();
		} 
				
		if (StringUtils.isNullOrEmpty(tableRef))
			return findColumnInfo(NO_TABLE_REF_KEY, qCol);
		else {
			// When the table-specific bucket is missing or has no match, the alias-less bucket
			// gets a second try. If both miss, the result is null.
			ColumnInfo info = findColumnInfo(tableRef, qCol);
			if (info == null)
				info = findColumnInfo(NO_TABLE_REF_KEY, qCol);
			return info;
		}
	}
	
	public static ColumnInfo[] getColumnInfos(IDataConnection con, String tableName, List<ResultRow> rows) throws Exception{
		String tableCName = null;
		// The loop stops at the first row whose TableName is non-null, even an empty string. An
		// empty value is then replaced by tableName just below.
		for (int i = 0; i < rows.size() && tableCName == null; i++){
			tableCName = rows.get(i).getString("TableName");
		}
		if (StringUtils.isNullOrEmpty(tableCName))
			tableCName = tableName;
		
		ScriptedMetadataConnection scon = new ScriptedMetadataConnection(con, null);
		ColumnInfo[] infos = scon.buildColumnInfos(tableCName, rows, false);
		
		ColumnInfo[] cInfos = new ColumnInfo[infos.length];
		for (int i = 0; i < infos.length; i++){
			ColumnInfo info = infos[i];
			// The BaseColumnName extra info is preferred as the internal column name. The plain
			// column name is used only when that info is absent.
			String internalName = info.getExtraInfo("BaseColumnName");
			if (internalName == null)
				internalName = info.getColumnName();
			// The index i becomes the new column's position, and the table name is passed for both
			// table arguments.
			cInfos[i] = MetaInfo.createFrom(i, info.getTableName(), info.getTableName(), internalName, info.getColumnName(), info);   
		}
		
		return cInfos;
	}
	
	/**
	 * Throws when cols is null or empty. If keyOnly is set and no column is a key, it returns a
	 * select with an empty column list rather than failing.
	 */
	public static SqlQueryStatement buildSelect(ColumnInfo[] cols, SqlTable table, boolean keyOnly, SqlStatement stmt) throws Exception{
		if (cols != null && cols.length > 0){
			SqlCollection<SqlColumn> columns = new SqlCollection<>();			
			for (int i = 0; i < cols.length; i++){
				ColumnInfo ci = cols[i];
				if (!keyOnly || (keyOnly && ci.getIsKey())){					
					SqlTable t1 = null;
					SqlColumn queryCol = null;
					String colRef = ci.getColumnAlias();
					// With a statement, the column's table is replaced by that table's alias in
					// the statement. A column alias that resolves in the statement selects the
					// underlying column name under that alias. Without a statement, each column is
					// the bare column name with no table.
					if (stmt != null){
						if (!StringUtils.isNullOrEmpty(ci.getTableName())){
							SqlTable tableResolved = stmt.getResolvedTable(ci.getTableName());
							if (tableResolved != null){
								t1 = SqlTable.createBuilder(tableResolved.getAlias()).build();
							}
						}	
						if (!StringUtils.isNullOrEmpty(colRef)){
							queryCol = stmt.getResolvedColumn(ci.getTableName(), colRef);
						}					
					}					
					SqlGeneralColumn col;
					if (queryCol != null){
						col = new SqlGeneralColumn(t1, queryCol.getColumnName(), colRef);
					} else {
						col = new SqlGeneralColumn(t1, ci.getColumnName());
					}
					columns.add(col);
				}
			}		

			// The FROM table is built from the given table's alias, not its name.
			String tableRef = table.getAlias();
			return new SqlSelectStatement(columns, null, null, null, null, 
					false, SqlTable.createBuilder(tableRef).build(), null, false, null, null, false, null);
		} else {
			throw DriverExceptionFactory.createErrorWithSource(ErrorSource.CORE, "Unable to get schema.");
		}
	}
	
	public static SqlParser createParser(ColumnInfoList cols, String tableName, boolean keyOnly) throws Exception{
		return createParserFor(cols, tableName, keyOnly, null);
	}
	
	/**
	 * Same column-building rules as buildSelect, but it reads from a ColumnInfoList, uses
	 * tableName directly in FROM, and wraps the statement in a parser. It throws when the list is
	 * empty.
	 */
	public static SqlParser createParserFor(ColumnInfoList cols, String tableName, boolean keyOnly, SqlStatement stmt) throws Exception{
		if (!cols.isEmpty()){
			SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
			for (int i = 0; i < cols.getCount(); i++){
				if (!keyOnly || (keyOnly && cols.isKey(i))){					
					SqlTable t1 = null;
					SqlColumn queryCol = null;
					String colRef = cols.getColumnAlias2(i);
					if (stmt != null){
						if (!StringUtils.isNullOrEmpty(cols.getTableName2(i))){
							SqlTable tableResolved = stmt.getResolvedTable(cols.getTableName2(i));
							if (tableResolved != null){
								t1 = SqlTable.createBuilder(tableResolved.getAlias()).build();
							}
						}	
						if (!StringUtils.isNullOrEmpty(colRef)){
							queryCol = stmt.getResolvedColumn(cols.getTableName2(i), colRef);
						}					
					}					
					SqlGeneralColumn colCol;
					if (queryCol != null){
						colCol = new SqlGeneralColumn(t1, queryCol.getColumnName(), colRef);
					} else {
						colCol = new SqlGeneralColumn(t1, cols.getColumnName2(i));
					}
					columns.add(colCol);
				}
			}
		
			SqlSelectStatement selectSchemaQuery = new SqlSelectStatement(columns, null, null, null, null, 
					false, SqlTable.createBuilder(tableName).build(), null, false, null, null, false, null);
			SqlParser parser = new SqlParser(selectSchemaQuery);
			return parser;
		} else {
			throw DriverExceptionFactory.createErrorWithSource(ErrorSource.CORE, "Unable to get schema.");
		}
	}
	
	private static Hashtable<String, ColumnInfoList> indexByTable(ColumnInfo[] columns) {
		Hashtable<String, ColumnInfoList> index = new Hashtable<String, ColumnInfoList>();
		if (columns == null)
			return index;

		for (int i = 0; i < columns.length; i++) {
			ColumnInfo info = columns[i];
			String tAlias = info.getTableAlias();			
			if (StringUtils.isNullOrEmpty(tAlias))
				tAlias = NO_TABLE_REF_KEY;
			else 
				tAlias = tAlias.toLowerCase();
			
			ColumnInfoList table;
			// A list is created on the first column of each alias. Only that first column's
			// InternalTableName registers a second key pointing to the same list, so later columns
			// with the same alias join the list without adding keys.
			if (index.containsKey(tAlias)) {
				table = index.get(tAlias);
			} else {
				table = new ColumnInfoList();
				index.put(tAlias, table);
				
				String tName = info.getExtraInfo("InternalTableName");
				if (!StringUtils.isNullOrEmpty(tName))
					index.put(tName.toLowerCase(), table);
			}
			
			table.addColumn(info);
		}

		return index;
	}

	private ColumnInfo findColumnInfo(String tableRef, SqlColumn qCol) throws Exception {
		String tableKey = tableRef.toLowerCase();
		
		ColumnInfoList columnInfos = null;
		if (tableIndex.containsKey(tableKey)){
			columnInfos = tableIndex.get(tableKey);
		}
				
		if (columnInfos != null) {
			// Strict mode, or any column that is not a general column, matches by alias when one
			// is present. Otherwise matching is by column name. For example, a general column "Id
			// AS x" in non-strict mode is looked up as "Id".
			boolean matchDispName = strictTableMatch;
			if (!matchDispName && !(qCol instanceof SqlGeneralColumn)){
				matchDispName = true;
			}
			// columns other than general columns are always matched by their alias when one is given
			
			int index = -1;
			String colAlias = qCol.getAlias();
			if (matchDispName && !StringUtils.isNullOrEmpty(colAlias)){
					index = columnInfos.findColumnIndex(null, colAlias);
			} else {
				index = columnInfos.findColumnIndex(qCol.getColumnName(), null);
			}
			
			// findColumnIndex reports no match as -1, which falls through to return null.
			if (index > -1){
				return (ColumnInfo) columnInfos.getItem(index);
			}
		}

		return null;
	}
}
