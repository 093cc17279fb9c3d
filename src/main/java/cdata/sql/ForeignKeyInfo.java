package cdata.sql;

import java.util.List;

/**
 * One column pair of a foreign key: the referenced (primary key) column and the referencing one.
 */
public class ForeignKeyInfo extends InfoBase {
	private final String pkCatalogName;
	private final String pkSchemaName;
	private final String pkTableName;
	private final String pkColumnName;
	private final String fkCatalogName;
	private final String fkSchemaName;
	private final String fkTableName;
	private final String fkColumnName;
	private final int keySequence;
	private final String foreignKeyName;
	private final String primaryKeyName;

	public ForeignKeyInfo(String pkCatalogName, String pkSchemaName, String pkTableName, String pkColumnName,
			String fkCatalogName, String fkSchemaName, String fkTableName, String fkColumnName, int keySequence,
			String foreignKeyName, String primaryKeyName, List extraInfo) {
		super(extraInfo);
		this.pkCatalogName = pkCatalogName;
		this.pkSchemaName = pkSchemaName;
		this.pkTableName = pkTableName;
		this.pkColumnName = pkColumnName;
		this.fkCatalogName = fkCatalogName;
		this.fkSchemaName = fkSchemaName;
		this.fkTableName = fkTableName;
		this.fkColumnName = fkColumnName;
		this.keySequence = keySequence;
		this.foreignKeyName = foreignKeyName;
		this.primaryKeyName = primaryKeyName;
	}

	public String getPkCatalogName() { return pkCatalogName; }
	public String getPkSchemaName() { return pkSchemaName; }
	public String getPkTableName() { return pkTableName; }
	public String getPkColumnName() { return pkColumnName; }
	public String getFkCatalogName() { return fkCatalogName; }
	public String getFkSchemaName() { return fkSchemaName; }
	public String getFkTableName() { return fkTableName; }
	public String getFkColumnName() { return fkColumnName; }
	public int getKeySequence() { return keySequence; }
	public String getForeignKeyName() { return foreignKeyName; }
	public String getPrimaryKeyName() { return primaryKeyName; }
}
