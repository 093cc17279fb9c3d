package IxriRo;

import cdata.sql.ColumnInfo;
import java.io.InputStream;

/** Opens the binary data of one column of a result row as a stream (a statement's stream reader). */
public interface BinaryDataHandler
{
  InputStream openStream(JdbcConnection conn, ColumnInfo columnInfo, ResultRow row) throws Exception;
}
