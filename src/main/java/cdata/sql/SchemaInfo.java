package cdata.sql;

import java.util.List;

/**
 * A schema of the data source, within its catalog.
 */
public class SchemaInfo extends InfoBase {
	private final String catalogName;
	private final String schemaName;

	public SchemaInfo(String catalogName, String schemaName, List extraInfo) {
		super(extraInfo);
		this.catalogName = catalogName;
		this.schemaName = schemaName;
	}

	/**
	 * base under new names, its extra info kept.
	 */
	public static SchemaInfo createFrom(SchemaInfo base, String catalogName, String schemaName) {
		return new SchemaInfo(catalogName, schemaName, base.extraInfo);
	}

	public String getCatalogName() { return catalogName; }
	public String getSchemaName() { return schemaName; }
}
