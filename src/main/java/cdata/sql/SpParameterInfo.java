package cdata.sql;

import java.util.List;

/**
 * A parameter of a stored procedure or function. The parameter type is its direction as the data
 * source reports it. The specific name is the procedure's name unless given.
 */
public class SpParameterInfo extends InfoBase {
	private final int ordinal;
	private final String id;
	private final String catalogName;
	private final String schemaName;
	private final String procedureName;
	private final String specificName;
	private final String parameterName;
	private final int paramType;
	private final int dataType;
	private final int columnSize;
	private final int precision;
	private final int scale;
	private final boolean isNullable;
	private final boolean isRequired;
	private final boolean isSensitive;
	private final String dataTypeName;
	private final String description;

	public SpParameterInfo(int ordinal, String id, String catalogName, String schemaName, String procedureName,
			String specificName, String parameterName, int paramType, int dataType, int columnSize, int precision,
			int scale, boolean isNullable, boolean isRequired, boolean isSensitive, String dataTypeName,
			String description, List extraInfo) {
		super(extraInfo);
		this.ordinal = ordinal;
		this.id = id;
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.procedureName = procedureName;
		this.specificName = specificName != null ? specificName : procedureName;
		this.parameterName = parameterName;
		this.paramType = paramType;
		this.dataType = dataType;
		this.columnSize = columnSize;
		this.precision = precision;
		this.scale = scale;
		this.isNullable = isNullable;
		this.isRequired = isRequired;
		this.isSensitive = isSensitive;
		this.dataTypeName = dataTypeName;
		this.description = description;
	}

	public SpParameterInfo(int ordinal, String id, String catalogName, String schemaName, String procedureName,
			String parameterName, int paramType, int dataType, int columnSize, int precision, int scale,
			boolean isNullable, boolean isRequired, boolean isSensitive, String dataTypeName, String description,
			List extraInfo) {
		this(ordinal, id, catalogName, schemaName, procedureName, null, parameterName, paramType, dataType,
				columnSize, precision, scale, isNullable, isRequired, isSensitive, dataTypeName, description,
				extraInfo);
	}

	public SpParameterInfo(int ordinal, String id, String catalogName, String schemaName, String procedureName,
			String parameterName, int paramType, int dataType, int columnSize, int precision, int scale,
			boolean isNullable, boolean isRequired, String dataTypeName, String description, List extraInfo) {
		this(ordinal, id, catalogName, schemaName, procedureName, null, parameterName, paramType, dataType,
				columnSize, precision, scale, isNullable, isRequired, false, dataTypeName, description, extraInfo);
	}

	/**
	 * base with the given fields, its sensitivity and extra info kept.
	 */
	public static SpParameterInfo createFrom(SpParameterInfo base, int ordinal, String id, String catalogName,
			String schemaName, String procedureName, String specificName, String parameterName, int paramType,
			int dataType, int columnSize, int precision, int scale, boolean isNullable, boolean isRequired,
			String dataTypeName, String description) {
		return new SpParameterInfo(ordinal, id, catalogName, schemaName, procedureName, specificName,
				parameterName, paramType, dataType, columnSize, precision, scale, isNullable, isRequired,
				base.isSensitive, dataTypeName, description, base.extraInfo);
	}

	public static SpParameterInfo createFrom(SpParameterInfo base, int ordinal, String id, String catalogName,
			String schemaName, String procedureName, String parameterName, int paramType, int dataType,
			int columnSize, int precision, int scale, boolean isNullable, boolean isRequired, String dataTypeName,
			String description) {
		return createFrom(base, ordinal, id, catalogName, schemaName, procedureName, null, parameterName,
				paramType, dataType, columnSize, precision, scale, isNullable, isRequired, dataTypeName,
				description);
	}

	public int getOrdinal() { return ordinal; }
	public String getId() { return id; }
	public String getCatalogName() { return catalogName; }
	public String getSchemaName() { return schemaName; }
	public String getProcedureName() { return procedureName; }
	public String getSpecificName() { return specificName; }
	public String getParameterName() { return parameterName; }
	public int getParamType() { return paramType; }
	public int getDataType() { return dataType; }
	public int getColumnSize() { return columnSize; }
	public int getPrecision() { return precision; }
	public int getScale() { return scale; }
	public boolean getIsNullable() { return isNullable; }
	public boolean getIsRequired() { return isRequired; }
	public boolean getIsSensitive() { return isSensitive; }
	public String getDataTypeName() { return dataTypeName; }
	public String getDescription() { return description; }
}
