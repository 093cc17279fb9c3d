package cdata.sql;

/**
 * The metadata attached to a column of a parsed statement once it has been resolved.
 */
public class SqlColumnMeta {
	private final ColumnInfo columnInfo;

	public SqlColumnMeta(ColumnInfo columnInfo) {
		this.columnInfo = columnInfo;
	}

	public ColumnInfo getColumnInfo() {
		return columnInfo;
	}
}
