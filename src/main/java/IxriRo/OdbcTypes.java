package IxriRo;

import java.sql.Types;

/** Maps ODBC SQL type codes to java.sql.Types and back. */
public class OdbcTypes {
	/** The project's type code for UUID columns (see DataTypeMapperBase). */
	static final int UUID = DataTypes.UUID;

	/**
	 * SQL_GUID (-11) maps to the UUID code when mapGuid is set and to VARCHAR otherwise; the
	 * wide character types map to the national ones; ODBC 2 date/time codes (9-11) are taken as
	 * ODBC 3's (91-93). Unknown codes give OTHER.
	 */
	public static int toJdbcType(int odbcType, boolean mapGuid) {
		switch (odbcType) {
			case -11:
				return mapGuid ? UUID : Types.VARCHAR;
			case -8:
				return Types.NCHAR;
			case -9:
				return Types.NVARCHAR;
			case -10:
				return Types.LONGNVARCHAR;
			case 9:
			case 91:
				return Types.DATE;
			case 10:
			case 92:
				return Types.TIME;
			case 11:
			case 93:
				return Types.TIMESTAMP;
			case 1: case 12: case -1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
			case -6: case -5: case -7: case -2: case -3: case -4: case 16:
				return odbcType;
			default:
				return Types.OTHER;
		}
	}

	/** SQL_NO_NULLS 0, SQL_NULLABLE 1, anything else unknown (2): the JDBC constants share these values. */
	public static int toJdbcNullability(int odbcNullable) {
		return odbcNullable == 0 || odbcNullable == 1 ? odbcNullable : java.sql.ResultSetMetaData.columnNullableUnknown;
	}

	/** The ODBC code of a java.sql.Types code; date/time codes follow the ODBC version. */
	public static short toOdbcType(int jdbcType, int columnSize, long odbcVersion) {
		switch (jdbcType) {
			case UUID:
				return -11;
			case Types.NCHAR:
				return -8;
			case Types.NVARCHAR:
				return -9;
			case Types.LONGNVARCHAR:
				return -10;
			case Types.BOOLEAN:
				return -7;
			case Types.DATE:
				return (short) (odbcVersion >= 3 ? 91 : 9);
			case Types.TIME:
				return (short) (odbcVersion >= 3 ? 92 : 10);
			case Types.TIMESTAMP:
				return (short) (odbcVersion >= 3 ? 93 : 11);
			case Types.BLOB:
				return -4;
			case Types.CLOB:
				return -1;
			default:
				return (short) (toJdbcType(jdbcType, true) == jdbcType ? jdbcType : Types.VARCHAR);
		}
	}

	public static String getClassName(int jdbcType) {
		switch (jdbcType) {
			case Types.BIT:
			case Types.BOOLEAN:
				return "java.lang.Boolean";
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return "java.lang.Integer";
			case Types.BIGINT:
				return "java.lang.Long";
			case Types.REAL:
				return "java.lang.Float";
			case Types.FLOAT:
			case Types.DOUBLE:
				return "java.lang.Double";
			case Types.NUMERIC:
			case Types.DECIMAL:
				return "java.math.BigDecimal";
			case Types.DATE:
				return "java.sql.Date";
			case Types.TIME:
				return "java.sql.Time";
			case Types.TIMESTAMP:
				return "java.sql.Timestamp";
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return "[B";
			default:
				return "java.lang.String";
		}
	}
}
