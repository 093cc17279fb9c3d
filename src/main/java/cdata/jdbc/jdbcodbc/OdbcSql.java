package cdata.jdbc.jdbcodbc;

import IxriRo.OdbcHandleOwner;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The ODBC binding: static calls into the driver manager (unixODBC's libodbc.so.2) over JNA.
 * Handles are passed as long, every call returns the ODBC return code. Strings go through the
 * narrow entry points encoded with the caller's charset, or through the W entry points (UTF-16)
 * when that charset is UTF-16 or stringMode is 1.
 */
public class OdbcSql {
	public static final short SQL_SUCCESS = 0;
	public static final short SQL_SUCCESS_WITH_INFO = 1;
	public static final short SQL_NO_DATA = 100;
	public static final short SQL_ERROR = -1;
	public static final short SQL_INVALID_HANDLE = -2;
	public static final short SQL_HANDLE_ENV = 1;
	public static final short SQL_HANDLE_DBC = 2;
	public static final short SQL_HANDLE_STMT = 3;
	private static final int SQL_NTS = -3;
	private static final int SQL_IS_INTEGER = -6;

	interface Lib extends Library {
		short SQLAllocHandle(short type, long input, LongByReference output);
		short SQLFreeHandle(short type, long handle);
		short SQLSetEnvAttr(long env, int attr, long value, int length);
		short SQLDriverConnect(long dbc, long hwnd, byte[] in, short inLength, byte[] out, short outMax, ShortByReference outLength, short completion);
		short SQLDriverConnectW(long dbc, long hwnd, byte[] in, short inLength, byte[] out, short outMax, ShortByReference outLength, short completion);
		short SQLDisconnect(long dbc);
		short SQLEndTran(short type, long handle, short completion);
		short SQLSetConnectAttr(long dbc, int attr, long value, int length);
		short SQLGetInfo(long dbc, short infoType, com.sun.jna.Pointer value, short max, ShortByReference length);
		short SQLExecDirect(long stmt, byte[] sql, int length);
		short SQLExecDirectW(long stmt, byte[] sql, int length);
		short SQLNumResultCols(long stmt, ShortByReference count);
		short SQLRowCount(long stmt, LongByReference count);
		short SQLMoreResults(long stmt);
		short SQLCancel(long stmt);
		short SQLFetch(long stmt);
		short SQLFreeStmt(long stmt, short option);
		short SQLSetCursorName(long stmt, byte[] name, short length);
		short SQLSetCursorNameW(long stmt, byte[] name, short length);
		short SQLGetStmtAttr(long stmt, int attr, com.sun.jna.Pointer value, int max, IntByReference length);
		short SQLGetStmtOption(long stmt, short option, com.sun.jna.Pointer value);
		short SQLSetStmtAttr(long stmt, int attr, long value, int length);
		short SQLSetStmtOption(long stmt, short option, long value);
		short SQLColAttribute(long stmt, short column, short field, byte[] chars, short max, ShortByReference length, LongByReference number);
		short SQLColAttributes(long stmt, short column, short field, byte[] chars, short max, ShortByReference length, LongByReference number);
		short SQLColAttributeW(long stmt, short column, short field, byte[] chars, short max, ShortByReference length, LongByReference number);
		short SQLGetData(long stmt, short column, short cType, com.sun.jna.Pointer value, long max, com.sun.jna.Pointer indicator);
		short SQLPrepare(long stmt, byte[] sql, int length);
		short SQLPrepareW(long stmt, byte[] sql, int length);
		short SQLExecute(long stmt);
		short SQLBindParameter(long stmt, short number, short ioType, short cType, short sqlType, long size, short digits, com.sun.jna.Pointer value, long max, com.sun.jna.Pointer indicator);
		short SQLGetDiagRec(short type, long handle, short record, byte[] state, IntByReference nativeError, byte[] message, short max, ShortByReference length);
	}

	private static Lib lib;

	static synchronized Lib lib() {
		if (lib == null) {
			lib = Native.load("libodbc.so.2", Lib.class);
		}
		return lib;
	}

	/** Whether strings in this charset go through the W (UTF-16) entry points. */
	public static boolean isWide(Charset charset) {
		return charset != null && charset.name().startsWith("UTF-16");
	}

	private static Charset narrow(Charset charset) {
		return charset == null ? StandardCharsets.UTF_8 : charset;
	}

	private static String decode(byte[] buf, int length, Charset charset) {
		return new String(buf, 0, Math.max(0, Math.min(length, buf.length)), charset);
	}

	public static short SQLAllocHandle(short type, long input, LongRef output) {
		LongByReference out = new LongByReference();
		short rc = lib().SQLAllocHandle(type, input, out);
		output.setValue(out.getValue());
		return rc;
	}

	public static short SQLFreeHandle(short type, long handle) {
		return lib().SQLFreeHandle(type, handle);
	}

	public static short SQLSetEnvAttrAsInt(long env, int attr, int value) {
		return lib().SQLSetEnvAttr(env, attr, value, SQL_IS_INTEGER);
	}

	/** SQL_DRIVER_NOPROMPT: the connection string must be complete. */
	public static short SQLDriverConnect(long dbc, String connectionString, Charset charset) {
		ShortByReference outLength = new ShortByReference();
		if (isWide(charset)) {
			return lib().SQLDriverConnectW(dbc, 0, (connectionString + "\0").getBytes(StandardCharsets.UTF_16LE), (short) SQL_NTS, new byte[4096], (short) 2048, outLength, (short) 0);
		}
		return lib().SQLDriverConnect(dbc, 0, (connectionString + "\0").getBytes(narrow(charset)), (short) SQL_NTS, new byte[2048], (short) 2048, outLength, (short) 0);
	}

	public static short SQLDisconnect(long dbc) {
		return lib().SQLDisconnect(dbc);
	}

	public static short SQLEndTran(short type, long handle, short completion) {
		return lib().SQLEndTran(type, handle, completion);
	}

	public static short SQLSetConnectAttrAsInt(long dbc, int attr, int value) {
		return lib().SQLSetConnectAttr(dbc, attr, value, SQL_IS_INTEGER);
	}

	public static short SQLGetInfoAsString(long dbc, int infoType, StringRef value, Charset charset) {
		Pointer buf = Pointer.getInstance(512);
		try {
			ShortByReference length = new ShortByReference();
			short rc = lib().SQLGetInfo(dbc, (short) infoType, buf.memory, (short) buf.getSize(), length);
			if (rc >= 0) {
				value.setValue(decode(buf.getBytes(0, buf.getSize()), length.getValue(), isWide(charset) ? StandardCharsets.UTF_8 : narrow(charset)));
			}
			return rc;
		} finally {
			buf.free();
		}
	}

	public static short SQLExecDirect(long stmt, String sql, Charset charset) {
		if (isWide(charset)) {
			return lib().SQLExecDirectW(stmt, (sql + "\0").getBytes(StandardCharsets.UTF_16LE), SQL_NTS);
		}
		return lib().SQLExecDirect(stmt, (sql + "\0").getBytes(narrow(charset)), SQL_NTS);
	}

	public static short SQLPrepare(long stmt, String sql, Charset charset) {
		if (isWide(charset)) {
			return lib().SQLPrepareW(stmt, (sql + "\0").getBytes(StandardCharsets.UTF_16LE), SQL_NTS);
		}
		return lib().SQLPrepare(stmt, (sql + "\0").getBytes(narrow(charset)), SQL_NTS);
	}

	public static short SQLExecute(long stmt) {
		return lib().SQLExecute(stmt);
	}

	/** An input parameter; value and indicator (an SQLLEN) stay allocated until the statement has run. */
	public static short SQLBindParameter(long stmt, int number, short cType, short sqlType, long size, Pointer value, Pointer indicator) {
		return lib().SQLBindParameter(stmt, (short) number, (short) 1, cType, sqlType, size, (short) 0, value.memory, value.getSize(), indicator.memory);
	}

	/**
	 * Binds an input parameter from a Java value: integers as SQL_C_SBIGINT/SQL_BIGINT, Double and
	 * Float as SQL_DOUBLE, Boolean as SQL_BIT, byte[] as SQL_VARBINARY, null as SQL_NULL_DATA and
	 * anything else as its text (SQL_VARCHAR, or SQL_WVARCHAR through UTF-16 when wide). Returns the
	 * value and indicator buffers, which the caller frees once the statement has run.
	 */
	public static Pointer[] bindValue(long stmt, int number, Object value, Charset charset, IntegerRef rc) {
		byte[] data;
		short cType;
		short sqlType;
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			data = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.nativeOrder()).putLong(((Number) value).longValue()).array();
			cType = -25;
			sqlType = -5;
		} else if (value instanceof Double || value instanceof Float) {
			data = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.nativeOrder()).putDouble(((Number) value).doubleValue()).array();
			cType = 8;
			sqlType = 8;
		} else if (value instanceof Boolean) {
			data = new byte[] {(byte) ((Boolean) value ? 1 : 0)};
			cType = -7;
			sqlType = -7;
		} else if (value instanceof byte[]) {
			data = (byte[]) value;
			cType = -2;
			sqlType = -3;
		} else {
			boolean wide = isWide(charset);
			data = value == null ? new byte[0] : value.toString().getBytes(wide ? StandardCharsets.UTF_16LE : narrow(charset));
			cType = (short) (wide ? -8 : 1);
			sqlType = (short) (wide ? -9 : 12);
		}
		Pointer buffer = Pointer.getInstance(Math.max(1, data.length));
		buffer.memory.write(0, data, 0, data.length);
		Pointer indicator = Pointer.getInstance(8);
		indicator.memory.setLong(0, value == null ? -1 : data.length);
		rc.setValue(SQLBindParameter(stmt, number, cType, sqlType, Math.max(1, data.length), buffer, indicator));
		return new Pointer[] {buffer, indicator};
	}

	/** Binds an output parameter as text (SQL_PARAM_OUTPUT); the buffers stay allocated until the statement has run. */
	public static Pointer[] bindOutput(long stmt, int number, IntegerRef rc) {
		Pointer buffer = Pointer.getInstance(256);
		Pointer indicator = Pointer.getInstance(8);
		rc.setValue(lib().SQLBindParameter(stmt, (short) number, (short) 4, (short) 1, (short) 12, 255, (short) 0, buffer.memory, buffer.getSize(), indicator.memory));
		return new Pointer[] {buffer, indicator};
	}

	/**
	 * Runs a catalog function (SQLTables, SQLColumns, SQLPrimaryKeys, SQLForeignKeys, SQLStatistics,
	 * SQLProcedures, SQLProcedureColumns) on the statement handle: each String argument goes as a
	 * buffer and SQL_NTS (null as a null pointer and 0), each Integer as an SQLUSMALLINT.
	 */
	public static short SQLCatalog(long stmt, String function, Charset charset, Object... args) {
		boolean wide = isWide(charset);
		java.util.List<Object> list = new java.util.ArrayList<>();
		list.add(stmt);
		for (Object arg : args) {
			if (arg instanceof Integer) {
				list.add(((Integer) arg).shortValue());
			} else {
				list.add(arg == null ? null : (arg + "\0").getBytes(wide ? StandardCharsets.UTF_16LE : narrow(charset)));
				list.add((short) (arg == null ? 0 : SQL_NTS));
			}
		}
		lib();
		return (short) com.sun.jna.NativeLibrary.getInstance("libodbc.so.2").getFunction(function + (wide ? "W" : "")).invokeInt(list.toArray());
	}

	public static short SQLNumResultCols(long stmt, IntegerRef count) {
		ShortByReference out = new ShortByReference();
		short rc = lib().SQLNumResultCols(stmt, out);
		count.setValue(out.getValue());
		return rc;
	}

	public static short SQLRowCount(long stmt, LongRef count) {
		LongByReference out = new LongByReference(count.getValue());
		short rc = lib().SQLRowCount(stmt, out);
		count.setValue(out.getValue());
		return rc;
	}

	public static short SQLMoreResults(long stmt) {
		return lib().SQLMoreResults(stmt);
	}

	public static short SQLCancel(long stmt) {
		return lib().SQLCancel(stmt);
	}

	public static short SQLFetch(long stmt) {
		return lib().SQLFetch(stmt);
	}

	/** option: SQL_CLOSE 0, SQL_UNBIND 2, SQL_RESET_PARAMS 3. */
	public static short SQLFreeStmt(long stmt, int option) {
		return lib().SQLFreeStmt(stmt, (short) option);
	}

	public static short SQLSetCursorName(long stmt, String name, Charset charset) {
		if (isWide(charset)) {
			return lib().SQLSetCursorNameW(stmt, (name + "\0").getBytes(StandardCharsets.UTF_16LE), (short) SQL_NTS);
		}
		return lib().SQLSetCursorName(stmt, (name + "\0").getBytes(narrow(charset)), (short) SQL_NTS);
	}

	public static short SQLGetStmtAttr(long stmt, int attr, Pointer value, int max, IntegerRef length) {
		IntByReference out = new IntByReference();
		short rc = lib().SQLGetStmtAttr(stmt, attr, value.memory, max, out);
		if (length != null) {
			length.setValue(out.getValue());
		}
		return rc;
	}

	public static short SQLGetStmtOption(long stmt, int option, Pointer value) {
		return lib().SQLGetStmtOption(stmt, (short) option, value.memory);
	}

	public static short SQLSetStmtAttrAsInt(long stmt, int attr, int value) {
		return lib().SQLSetStmtAttr(stmt, attr, value, SQL_IS_INTEGER);
	}

	public static short SQLSetStmtOptionAsInt(long stmt, int option, int value) {
		return lib().SQLSetStmtOption(stmt, (short) option, value);
	}

	/**
	 * Numeric column attribute; the driver writes an SQLLEN, narrowed here to int. A field of the
	 * ODBC 2 range (SQL_COLUMN_*) is asked through ODBC 2's SQLColAttributes, whose fields they are
	 * (the SQLite driver answers SQL_COLUMN_CASE_SENSITIVE only there, and through SQLColAttribute
	 * gives the C type, SQL_C_CHAR, as the type of a VARCHAR column).
	 */
	public static short SQLColAttributeAsInt(long stmt, int column, int field, IntegerRef value) {
		LongByReference number = new LongByReference(value.getValue());
		short rc = field < 1000 ? lib().SQLColAttributes(stmt, (short) column, (short) field, null, (short) 0, null, number)
				: lib().SQLColAttribute(stmt, (short) column, (short) field, null, (short) 0, null, number);
		value.setValue((int) number.getValue());
		return rc;
	}

	/**
	 * Character column attribute. A value longer than the buffer is read again with a buffer of
	 * the length the driver reported.
	 */
	public static short SQLColAttributeAsString(long stmt, int column, int field, StringRef value, Charset charset, int stringMode) {
		boolean wide = stringMode == 1 || isWide(charset);
		ShortByReference length = new ShortByReference();
		byte[] buf = new byte[1024];
		short rc = colAttribute(stmt, column, field, buf, length, wide);
		if (rc == SQL_SUCCESS_WITH_INFO && length.getValue() >= buf.length - 2) {
			buf = new byte[length.getValue() + 4];
			rc = colAttribute(stmt, column, field, buf, length, wide);
		}
		if (rc >= 0) {
			value.setValue(decode(buf, length.getValue(), wide ? StandardCharsets.UTF_16LE : narrow(charset)));
		}
		return rc;
	}

	/** The type name attribute; same call as SQLColAttributeAsString. */
	public static short SQLColAttributeAsString2(long stmt, int column, int field, StringRef value, Charset charset, int stringMode) {
		return SQLColAttributeAsString(stmt, column, field, value, charset, stringMode);
	}

	private static short colAttribute(long stmt, int column, int field, byte[] buf, ShortByReference length, boolean wide) {
		LongByReference number = new LongByReference();
		short max = (short) Math.min(buf.length, Short.MAX_VALUE);
		return wide ? lib().SQLColAttributeW(stmt, (short) column, (short) field, buf, max, length, number)
				: lib().SQLColAttribute(stmt, (short) column, (short) field, buf, max, length, number);
	}

	/** indicator receives the SQLLEN length/indicator (8 bytes on 64-bit). */
	public static short SQLGetData(long stmt, int column, short cType, Pointer value, int max, Pointer indicator) {
		return lib().SQLGetData(stmt, (short) column, cType, value.memory, max, indicator.memory);
	}

	/**
	 * SQL_SUCCESS and SQL_NO_DATA pass unchanged. SQL_SUCCESS_WITH_INFO hands the diagnostics to
	 * the source as warnings. SQL_ERROR throws the first diagnostic record as an SQLException with
	 * its SQLSTATE and native code, the later records chained; SQL_INVALID_HANDLE throws.
	 */
	public static short checkSQLError(short rc, OdbcHandleOwner source, String errMsg, long odbcVersion) throws SQLException {
		return checkSQLError(rc, source.getHandleType(), source.getHandle(), source, errMsg, odbcVersion);
	}

	public static short checkSQLError(short rc, short handleType, long handle, OdbcHandleOwner source, String errMsg, long odbcVersion) throws SQLException {
		if (rc == SQL_SUCCESS_WITH_INFO) {
			SQLException diag = readDiagnostics(handleType, handle, errMsg, true);
			if (diag != null && source != null) {
				source.addWarning((SQLWarning) diag);
			}
		} else if (rc == SQL_ERROR) {
			SQLException diag = readDiagnostics(handleType, handle, errMsg, false);
			throw diag != null ? diag : new SQLException(prefix(errMsg) + "ODBC call failed with no diagnostic record");
		} else if (rc == SQL_INVALID_HANDLE) {
			throw new SQLException(prefix(errMsg) + "Invalid ODBC handle");
		}
		return rc;
	}

	private static String prefix(String errMsg) {
		return errMsg == null || errMsg.isEmpty() ? "" : errMsg + ": ";
	}

	private static SQLException readDiagnostics(short handleType, long handle, String errMsg, boolean warning) {
		SQLException first = null;
		for (short record = 1; record < 50; record++) {
			byte[] state = new byte[6];
			byte[] message = new byte[1024];
			IntByReference nativeError = new IntByReference();
			ShortByReference length = new ShortByReference();
			short rc = lib().SQLGetDiagRec(handleType, handle, record, state, nativeError, message, (short) message.length, length);
			if (rc != SQL_SUCCESS && rc != SQL_SUCCESS_WITH_INFO) {
				break;
			}
			String sqlState = decode(state, 5, StandardCharsets.US_ASCII);
			String text = prefix(errMsg) + decode(message, length.getValue(), StandardCharsets.UTF_8);
			SQLException e = warning ? new SQLWarning(text, sqlState, nativeError.getValue()) : new SQLException(text, sqlState, nativeError.getValue());
			if (first == null) {
				first = e;
			} else {
				first.setNextException(e);
			}
		}
		return first;
	}
}
