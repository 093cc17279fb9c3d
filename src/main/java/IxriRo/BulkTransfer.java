package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.SqlTable;

/**
 * A data access that copies a result into a table of its database (the cache or replication
 * target), as the CACHE statement asks: creating, truncating, merging or inserting per the options.
 */
public interface BulkTransfer {
  RowStatusBuffer transfer(IResultSet rows, SqlTable table, ExecutionOptions options) throws Exception;
}
