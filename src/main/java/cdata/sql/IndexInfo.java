package cdata.sql;

import java.util.List;

/**
 * One column of an index of a table.
 */
public class IndexInfo extends InfoBase {
	private final String catalogName;
	private final String schemaName;
	private final String tableName;
	private final String indexName;
	private final String columnName;
	private final boolean isUnique;
	private final boolean isPrimary;
	private final int type;
	private final String sortOrder;
	private final int ordinal;

	public IndexInfo(String catalogName, String schemaName, String tableName, String indexName, String columnName,
			boolean isUnique, boolean isPrimary, int type, String sortOrder, int ordinal, List extraInfo) {
		super(extraInfo);
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.indexName = indexName;
		this.columnName = columnName;
		this.isUnique = isUnique;
		this.isPrimary = isPrimary;
		this.type = type;
		this.sortOrder = sortOrder;
		this.ordinal = ordinal;
	}

	/**
	 * base with every field given anew, its extra info kept.
	 */
	public static IndexInfo createFrom(IndexInfo base, String catalogName, String schemaName, String tableName,
			String indexName, String columnName, boolean isUnique, boolean isPrimary, int type, String sortOrder,
			int ordinal) {
		return new IndexInfo(catalogName, schemaName, tableName, indexName, columnName, isUnique, isPrimary, type,
				sortOrder, ordinal, base.extraInfo);
	}

	public String getCatalogName() { return catalogName; }
	public String getSchemaName() { return schemaName; }
	public String getTableName() { return tableName; }
	public String getIndexName() { return indexName; }
	public String getColumnName() { return columnName; }
	public boolean getIsUnique() { return isUnique; }
	public boolean getIsprimary() { return isPrimary; }
	public int getType() { return type; }
	public String getSortOrder() { return sortOrder; }
	public int getOrdinal() { return ordinal; }
}
