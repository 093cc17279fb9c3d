package cdata.sql;

import java.sql.Types;

/**
 * Type codes for unsigned integers, which JDBC lacks. Each is reported as the signed type wide
 * enough to hold all its values.
 */
public class UnsignedDataTypes {
	public static final int UTINYINT = -1006;
	public static final int USMALLINT = -1005;
	public static final int UINTEGER = -1004;
	public static final int UBIGINT = -1003;

	public static int convertToSignedDataType(int dataType) {
		switch (dataType) {
		case UTINYINT: return Types.SMALLINT;
		case USMALLINT: return Types.INTEGER;
		case UINTEGER: return Types.BIGINT;
		case UBIGINT: return Types.DECIMAL;
		default: return dataType;
		}
	}
}
