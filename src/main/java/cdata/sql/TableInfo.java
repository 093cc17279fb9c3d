package cdata.sql;

import java.util.List;

/**
 * A table or view of the data source.
 */
public class TableInfo extends InfoBase {
	private final String catalogName;
	private final String schemaName;
	private final String tableName;
	private final String tableType;
	private final String properties;
	private final String remark;
	private final boolean isHidden;

	public TableInfo(String catalogName, String schemaName, String tableName, String tableType, String properties,
			String remark, boolean isHidden, List extraInfo) {
		super(extraInfo);
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.tableType = tableType;
		this.properties = properties;
		this.remark = remark;
		this.isHidden = isHidden;
	}

	/**
	 * base with every field given anew, its extra info kept.
	 */
	public static TableInfo createFrom(TableInfo base, String catalogName, String schemaName, String tableName,
			String tableType, String properties, String remark, boolean isHidden) {
		return new TableInfo(catalogName, schemaName, tableName, tableType, properties, remark, isHidden,
				base.extraInfo);
	}

	public String getCatalogName() { return catalogName; }
	public String getSchemaName() { return schemaName; }
	public String getTableName() { return tableName; }
	public String getTableType() { return tableType; }
	public String getProperties() { return properties; }
	public String getRemark() { return remark; }
	public boolean getIsHidden() { return isHidden; }
}
