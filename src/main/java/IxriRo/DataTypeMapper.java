package IxriRo;

import cdata.sql.ResultDataType;

/**
 * Maps a java.sql.Types code (plus the driver's own codes) with column size, precision and scale
 * to a ResultDataType; -1 (or null in the Object forms) means "not given". DataTypeMapperBase is the
 * implementation.
 */
public abstract class DataTypeMapper {
	public abstract ResultDataType resolveType(int dataType, Object columnSize, Object precision, Object scale) throws Exception;

	public abstract ResultDataType resolveType(int dataType, Object columnSize, Object precision, Object scale, boolean useAltType) throws Exception;

	public abstract ResultDataType resolveType(int dataType, int columnSize, int precision, int scale) throws Exception;

	public abstract ResultDataType resolveType(int dataType, int columnSize, int precision, int scale, boolean useAltType) throws Exception;

	public abstract ResultDataType resolveObjectType(int dataType, Object columnSize, Object precision, Object scale, boolean useAltType) throws Exception;

	public abstract int getMaxPrecision(int dataType);

	public abstract int getColumnSize(int dataType);

	/**
	 * The size of the string column that carries a value of this type: the resolved size when it
	 * has one, else the type's default size.
	 */
	public int getColumnSize(int dataType, int columnSize, int scale, String mappedType, boolean isKey) {
		return columnSize > 0 ? columnSize : getDefaultColumnSize(dataType);
	}

	public abstract int getPrecision(int dataType);

	public abstract int getScale(int dataType);

	public abstract int getDefaultColumnSize(int dataType);

	protected abstract int getDefaultPrecision(int dataType);

	protected abstract int getDefaultScale(int dataType);

	/** The type with every size taken from the defaults. */
	public ResultDataType mapType(int dataType) throws Exception {
		return resolveType(dataType, -1, -1, -1);
	}

	public ResultDataType toResultDataType(int dataType, Object columnSize, Object precision, Object scale) throws Exception {
		return resolveType(dataType, columnSize, precision, scale);
	}
}
