package IxriRo;

import java.nio.charset.Charset;
import java.sql.SQLException;

/** What the ODBC layer routes return codes and strings through: a statement or a result set. */
public interface OdbcStatementBase {
	short checkError(short rc) throws SQLException;

	Charset getCharset();
}
