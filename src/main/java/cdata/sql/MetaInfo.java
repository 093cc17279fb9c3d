package cdata.sql;

import java.util.List;

/**
 * The description of a result set column: a ColumnInfo with the table alias and the column alias
 * the query gave it.
 */
public class MetaInfo extends ColumnInfo {
	public MetaInfo(int ordinal, String catalogName, String schemaName, String tableName, String tableAlias,
			String columnName, String columnAlias, int dataType, int binaryDataType, int columnSize, int precision,
			int scale, boolean isDbGenerated, boolean isOwnedByDB, boolean isHidden, boolean isNullable,
			boolean isReadonly, boolean isKey, boolean isAutoIncrement, String description, String reference,
			List extraInfo) {
		super(ordinal, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataType,
				binaryDataType, columnSize, precision, scale, isDbGenerated, isOwnedByDB, isHidden, isNullable,
				isReadonly, isKey, isAutoIncrement, description, reference, extraInfo);
	}

	/**
	 * The column source under new names, with its type, flags and extra info.
	 */
	public static MetaInfo createFrom(int ordinal, String tableName, String tableAlias, String columnName,
			String columnAlias, ColumnInfo source) {
		MetaInfo info = new MetaInfo(ordinal, source.getCatalogName(), source.getSchemaName(), tableName,
				tableAlias, columnName, columnAlias, source.getDataType(), source.getBinaryDataType(),
				source.getColumnSize(), source.getPrecision(), source.getScale(), source.getIsDbGenerated(),
				source.getIsOwnedByDB(), source.getIsHidden(), source.getIsNullable(), source.getIsReadonly(),
				source.getIsKey(), source.getIsAutoIncrement(), source.getDescription(), source.getReference(),
				source.extraInfo);
		info.context = source.context;
		return info;
	}

	/**
	 * A copy of info that carries the given context.
	 */
	public static MetaInfo createFrom(MetaInfo info, int context) {
		MetaInfo copy = (MetaInfo) info.copy(info.extraInfo);
		copy.context = context;
		return copy;
	}

	@Override
	ColumnInfo copy(List<String> extra) {
		return new MetaInfo(getOrdinal(), getCatalogName(), getSchemaName(), getTableName(), getTableAlias(),
				getColumnName(), getColumnAlias(), getDataType(), getBinaryDataType(), getColumnSize(), getPrecision(),
				getScale(), getIsDbGenerated(), getIsOwnedByDB(), getIsHidden(), getIsNullable(), getIsReadonly(),
				getIsKey(), getIsAutoIncrement(), getDescription(), getReference(), extra);
	}
}
