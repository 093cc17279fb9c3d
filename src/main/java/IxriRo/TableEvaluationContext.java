/*
 * Resolves column metadata against result schemas keyed by lowercased table name. A column's own
 * table takes precedence over the table given at construction. Aliased columns are searched by
 * alias and others by name. Null is returned when the table name is empty or unknown, or when the
 * column is not found.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;

class TableEvaluationContext extends StatementEvaluationContext {

	private String tableName;
	private Hashtable<String, ResultSchema> tables;

	public TableEvaluationContext(EngineConnectionContext context, SqlStatement statement, SqlTable table, Hashtable<String, ResultSchema> tables) {
		super(context, statement, null);
		// The name is lowercased here and in getMetadata, so the map is always looked up by
		// lowercased name.
		this.tableName = table != null ? table.getValidName().toLowerCase() : null;
		this.tables = tables;
	}

	@Override
	public ColumnInfo getMetadata(SqlColumn column) throws Exception {
		String tableName = this.tableName;
		SqlTable t = column.getTable();
		if (t != null) {
			tableName = t.getValidName().toLowerCase();
		}
		if (!StringUtils.isNullOrEmpty(tableName) && tables.containsKey(tableName)) {
			ResultSchema cds = tables.get(tableName);
			int ix;
			if (column.hasAlias()) {
				ix = cds.findColumn((String)null, column.getAlias());
			} else {
				ix = cds.findColumn(column.getColumnName(), (String)null);
			}
			if (ix > -1) {
				return (ColumnInfo)cds.getColumn(ix);
			}
		}
		return null;
	}

}
