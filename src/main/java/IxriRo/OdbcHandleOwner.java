package IxriRo;

import java.sql.SQLWarning;

/** An ODBC handle owner that OdbcSql.checkSQLError reads diagnostics from and hands warnings to. */
public interface OdbcHandleOwner {
	long getHandle();

	/** SQL_HANDLE_ENV 1, SQL_HANDLE_DBC 2, SQL_HANDLE_STMT 3. */
	short getHandleType();

	void addWarning(SQLWarning warning);
}
