package cdata.sql;

import java.util.List;

/**
 * A stored procedure or function of the data source. Its specific name is its name unless given.
 */
public class SpInfo extends InfoBase {
	private final String catalogName;
	private final String schemaName;
	private final String procedureName;
	private final String specificName;
	private final String procedureType;
	private final boolean isHidden;
	private final String description;

	public SpInfo(String catalogName, String schemaName, String procedureName, String specificName,
			String procedureType, boolean isHidden, String description, List extraInfo) {
		super(extraInfo);
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.procedureName = procedureName;
		this.specificName = specificName != null ? specificName : procedureName;
		this.procedureType = procedureType;
		this.isHidden = isHidden;
		this.description = description;
	}

	public SpInfo(String catalogName, String schemaName, String procedureName, String procedureType,
			boolean isHidden, String description, List extraInfo) {
		this(catalogName, schemaName, procedureName, null, procedureType, isHidden, description, extraInfo);
	}

	public SpInfo(String catalogName, String schemaName, String procedureName, String procedureType,
			String description, List extraInfo) {
		this(catalogName, schemaName, procedureName, null, procedureType, false, description, extraInfo);
	}

	/**
	 * base with every field given anew, its extra info kept.
	 */
	public static SpInfo createFrom(SpInfo base, String catalogName, String schemaName, String procedureName,
			String specificName, String procedureType, boolean isHidden, String description) {
		return new SpInfo(catalogName, schemaName, procedureName, specificName, procedureType, isHidden,
				description, base.extraInfo);
	}

	public static SpInfo createFrom(SpInfo base, String catalogName, String schemaName, String procedureName,
			String procedureType, boolean isHidden, String description) {
		return createFrom(base, catalogName, schemaName, procedureName, null, procedureType, isHidden, description);
	}

	public String getCatalogName() { return catalogName; }
	public String getSchemaName() { return schemaName; }
	public String getProcedureName() { return procedureName; }
	public String getSpecificName() { return specificName; }
	public String getProcedureType() { return procedureType; }
	public boolean getIsHidden() { return isHidden; }
	public String getDescription() { return description; }
}
