package cdata.sql;

import java.util.List;

/**
 * One column of a table's primary key, with its sequence number within the key.
 */
public class PrimaryKeyInfo extends InfoBase {
	private final int keySequence;
	private final String primaryKeyName;
	private final String catalogName;
	private final String schemaName;
	private final String tableName;
	private final String columnName;

	public PrimaryKeyInfo(int keySequence, String primaryKeyName, String catalogName, String schemaName,
			String tableName, String columnName, List extraInfo) {
		super(extraInfo);
		this.keySequence = keySequence;
		this.primaryKeyName = primaryKeyName;
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public int getKeySequence() { return keySequence; }
	public String getPrimaryKeyName() { return primaryKeyName; }
	public String getCatalogName() { return catalogName; }
	public String getSchemaName() { return schemaName; }
	public String getTableName() { return tableName; }
	public String getColumnName() { return columnName; }
}
