package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlStatement;

/**
 * Interface for resolving columns from a query.
 */
public interface ColumnResolver {
    /**
     * Declared to throw Exception, so callers must handle or propagate any failure.
     */
    SqlCollection<SqlColumn> resolveColumns(ConnectionBase conn, IDataMetadata resultMetadata, SqlStatement query) throws Exception;
}
