package cdata.sql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The description of one column: where it comes from, its names, its type and its flags. It does
 * not change once made; createFrom gives a changed copy. Extra info is kept as a flat list of
 * name/value pairs, a later pair overriding an earlier one of the same name.
 */
public class ColumnInfo extends InfoBase {
	private final int ordinal;
	private final String catalogName;
	private final String schemaName;
	private final String tableName;
	private final String tableAlias;
	private final String columnName;
	private final String columnAlias;
	private final int dataType;
	private final int binaryDataType;
	private final int columnSize;
	private final int precision;
	private final int scale;
	private final boolean isDbGenerated;
	private final boolean isOwnedByDB;
	private final boolean isHidden;
	private final boolean isNullable;
	private final boolean isReadonly;
	private final boolean isKey;
	private final boolean isAutoIncrement;
	private final String description;
	private final String reference;
	int context;

	public ColumnInfo(int ordinal, String catalogName, String schemaName, String tableName, String tableAlias,
			String columnName, String columnAlias, int dataType, int binaryDataType, int columnSize, int precision,
			int scale, boolean isDbGenerated, boolean isOwnedByDB, boolean isHidden, boolean isNullable,
			boolean isReadonly, boolean isKey, boolean isAutoIncrement, String description, String reference,
			List extraInfo) {
		super(extraInfo);
		this.ordinal = ordinal;
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
		this.dataType = dataType;
		this.binaryDataType = binaryDataType;
		this.columnSize = columnSize;
		this.precision = precision;
		this.scale = scale;
		this.isDbGenerated = isDbGenerated;
		this.isOwnedByDB = isOwnedByDB;
		this.isHidden = isHidden;
		this.isNullable = isNullable;
		this.isReadonly = isReadonly;
		this.isKey = isKey;
		this.isAutoIncrement = isAutoIncrement;
		this.description = description;
		this.reference = reference;
	}

	public ColumnInfo(int ordinal, String catalogName, String schemaName, String tableName, String columnName,
			int dataType, int binaryDataType, int columnSize, int precision, int scale, boolean isDbGenerated,
			boolean isOwnedByDB, boolean isHidden, boolean isNullable, boolean isReadonly, boolean isKey,
			boolean isAutoIncrement, String description, String reference, List extraInfo) {
		this(ordinal, catalogName, schemaName, tableName, tableName, columnName, columnName, dataType,
				binaryDataType, columnSize, precision, scale, isDbGenerated, isOwnedByDB, isHidden, isNullable,
				isReadonly, isKey, isAutoIncrement, description, reference, extraInfo);
	}

	public ColumnInfo(int ordinal, String tableName, String tableAlias, String columnName, String columnAlias,
			int dataType, int columnSize) {
		this(ordinal, null, null, tableName, tableAlias, columnName, columnAlias, dataType, 0, columnSize, 0, 0,
				false, false, false, true, false, false, false, null, null, null);
	}

	/**
	 * A column of the given type whose size, precision and scale are those of sizes.
	 */
	public ColumnInfo(String tableName, String tableAlias, String columnName, String columnAlias, int dataType,
			ResultDataType sizes) {
		this(0, null, null, tableName, tableAlias, columnName, columnAlias, dataType, 0, sizes.ColumnSize,
				sizes.Precision, sizes.Scale, false, false, false, true, false, false, false, null, null, null);
	}

	public ColumnInfo(String columnName, int dataType, int columnSize) {
		this(0, null, null, null, null, columnName, columnName, dataType, 0, columnSize, 0, 0, false, false, false,
				true, false, false, false, null, null, null);
	}

	public ColumnInfo(String columnName, String columnAlias) {
		this(0, null, null, null, null, columnName, columnAlias, 12, 0, 0, 0, 0, false, false, false, true, false,
				false, false, null, null, null);
	}

	/**
	 * A copy of base with every field given anew; base's extra info and context are kept.
	 */
	public static ColumnInfo createFrom(ColumnInfo base, int ordinal, String catalogName, String schemaName,
			String tableName, String tableAlias, String columnName, String columnAlias, int dataType,
			int binaryDataType, int columnSize, int precision, int scale, boolean isDbGenerated,
			boolean isOwnedByDB, boolean isHidden, boolean isNullable, boolean isReadonly, boolean isKey,
			boolean isAutoIncrement, String description, String reference) {
		ColumnInfo copy = new ColumnInfo(ordinal, catalogName, schemaName, tableName, tableAlias, columnName,
				columnAlias, dataType, binaryDataType, columnSize, precision, scale, isDbGenerated, isOwnedByDB,
				isHidden, isNullable, isReadonly, isKey, isAutoIncrement, description, reference,
				base == null ? null : base.extraInfo);
		if (base != null) copy.context = base.context;
		return copy;
	}

	/**
	 * A copy of column that carries the given context.
	 */
	public static ColumnInfo createFrom(ColumnInfo column, int context) {
		if (column == null) return null;
		ColumnInfo copy = column.copy(column.extraInfo);
		copy.context = context;
		return copy;
	}

	/**
	 * A copy of column with the given extra info added to its own.
	 */
	public static ColumnInfo createFrom(ColumnInfo column, Hashtable<String, String> extra) {
		List<String> pairs = new ArrayList<String>(column.extraInfo);
		if (extra != null) {
			for (Map.Entry<String, String> e : extra.entrySet()) {
				pairs.add(e.getKey());
				pairs.add(e.getValue());
			}
		}
		ColumnInfo copy = column.copy(pairs);
		copy.context = column.context;
		return copy;
	}

	ColumnInfo copy(List<String> extra) {
		return new ColumnInfo(ordinal, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias,
				dataType, binaryDataType, columnSize, precision, scale, isDbGenerated, isOwnedByDB, isHidden,
				isNullable, isReadonly, isKey, isAutoIncrement, description, reference, extra);
	}

	public int getOrdinal() { return ordinal; }
	public String getCatalogName() { return catalogName; }
	public String getSchemaName() { return schemaName; }
	public String getTableName() { return tableName; }
	public String getTableAlias() { return tableAlias; }
	public String getColumnName() { return columnName; }
	public String getColumnAlias() { return columnAlias; }
	public int getDataType() { return dataType; }
	public int getBinaryDataType() { return binaryDataType; }
	public int getColumnSize() { return columnSize; }
	public int getPrecision() { return precision; }
	public int getScale() { return scale; }
	public boolean getIsDbGenerated() { return isDbGenerated; }
	public boolean getIsOwnedByDB() { return isOwnedByDB; }
	public boolean getIsHidden() { return isHidden; }
	public boolean getIsNullable() { return isNullable; }
	public boolean getIsReadonly() { return isReadonly; }
	public boolean getIsKey() { return isKey; }
	public boolean getIsAutoIncrement() { return isAutoIncrement; }
	public String getDescription() { return description; }
	public String getReference() { return reference; }
	public int getContext() { return context; }

	/**
	 * The name of the column's JDBC type, e.g. "VARCHAR"; null for a code JDBC doesn't know.
	 */
	public String getDataTypeName() {
		try {
			return java.sql.JDBCType.valueOf(dataType).getName();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return (tableAlias != null ? tableAlias + "." : "") + columnAlias;
	}
}
