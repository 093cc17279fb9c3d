/*
 * Clears cached metadata tables through the connection's real data access layer, choosing what to
 * clear from the filter's CacheType and Name values. execute stores the connection and its logger
 * in fields that the drop and delete helpers later read for logging, so those helpers rely on
 * execute having run first. Each helper first checks that the table exists by asking for its
 * columns, then runs one parsed SQL statement and closes whatever result and statement it got.
 * Failures in the helpers are logged, not thrown; only a failure to obtain the data access is
 * wrapped and rethrown.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorSource;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.IRealDbDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;

final class MetadataCacheCleaner implements FeedSource {
    private JdbcConnection connection;
    private ILogger logger;

    /**
     * This source has no name; callers get null.
     */
    @Override
    public String getName() {
        return null;
    }

    @Override
    public void execute(ExecutionContext3 filter) throws CodedException {
        String cacheType = filter.getString("CacheType");
        // The filter's "connection" object must be a JdbcConnection, or the cast throws
        // ClassCastException.
        this.connection = (JdbcConnection) filter.getObject("connection");
        this.logger = this.connection.getLogger();

        IRealDbDataAccess cache;
        try {
            // A failure here ends the call with the CodedException that ErrorFactory builds for
            // the METADATA source, before any table is touched.
            cache = this.connection.getRealDataAccess(false);
        } catch (Exception ex) {
            throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
        }

        // CacheType is compared case-insensitively. A null, empty or "ALL" value drops all four
        // tables, and a value matching none of the four names clears nothing.
        if (!StringUtils.equalsIgnoreCase("ALL", cacheType) && !StringUtils.isNullOrEmpty(cacheType)) {
            if (StringUtils.equalsIgnoreCase("TABLES", cacheType)) {
                this.dropTable(cache, "sys_tables");
            } else if (StringUtils.equalsIgnoreCase("PROCEDURES", cacheType)) {
                this.dropTable(cache, "sys_sps");
            } else if (StringUtils.equalsIgnoreCase("TABLECOLUMNS", cacheType)) {
                // With a Name, only matching rows go: CacheType "TableColumns" with Name "Orders"
                // runs DELETE FROM [sys_tablecolumns] WHERE [TableName] = @p1 with p1 set to
                // "Orders".
                String name = filter.getString("Name");
                if (StringUtils.isNullOrEmpty(name)) {
                    this.dropTable(cache, "sys_tablecolumns");
                } else {
                    this.deleteRows(cache, "sys_tablecolumns", "TableName", name);
                }
            } else if (StringUtils.equalsIgnoreCase("PROCEDUREPARAMETERS", cacheType)) {
                String name = filter.getString("Name");
                if (StringUtils.isNullOrEmpty(name)) {
                    this.dropTable(cache, "sys_spparams");
                } else {
                    this.deleteRows(cache, "sys_spparams", "ProcedureName", name);
                }
            }
        } else {
            this.dropTable(cache, "sys_tables");
            this.dropTable(cache, "sys_sps");
            this.dropTable(cache, "sys_tablecolumns");
            this.dropTable(cache, "sys_spparams");
        }

    }

    /**
     * A table counts as present when the data access returns at least one column for it. A null or
     * empty column list, or any exception, counts as absent, so the callers skip that table
     * without logging.
     */
    private boolean tableExists(IDataAccess dataaccess, String tablename) {
        try {
            ColumnInfo[] columns = dataaccess.getColumns(null, null, tablename, null);
            return columns != null && columns.length > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Builds a DELETE against the bracketed table name and adds a WHERE on one column only when
     * both column and value are non-empty. The value goes in as parameter p1, not into the SQL
     * text.
     */
    private void deleteRows(IDataAccess dataaccess, String tablename, String whereColumn, String whereValue) {
        if (this.tableExists(dataaccess, tablename)) {
            IResultSet result = null;
            IDataStatement statement = null;
            StringBuilder sb = new StringBuilder();

            try {
                QueryParameterCollection parameters = new QueryParameterCollection();
                sb.append("DELETE FROM [").append(tablename).append("]");
                boolean hasWhere = false;
                if (!StringUtils.isNullOrEmpty(whereColumn) && !StringUtils.isNullOrEmpty(whereValue)) {
                    hasWhere = true;
                }

                if (hasWhere) {
                    sb.append(" WHERE ").append("[").append(whereColumn).append("] = @p1");
                    parameters.add(new QueryParameter("p1", 12, whereValue));
                }

                statement = dataaccess.createStatement(new SQLQuery(SqlParser.Parse(sb.toString()), 1));
                // The result is kept only so the finally block can close it.
                result = dataaccess.executeQuery(statement, parameters, 0);
                if (this.logger != null) {
                    this.logger.log(3, LogTag.D.withConnId(this.connection.getUserConnectionId()), "Cleared the cache table '{0}'.", tablename);
                }
            } catch (Exception ex) {
                if (this.logger != null) {
                    this.logger.log(1, LogTag.D.withConnId(this.connection.getUserConnectionId()), "Unable to delete rows from the cache table '{0}'. Query:'{1}', Error: '{2}'", tablename, sb.toString(), StringUtils.getErrorMessage(ex));
                }
            } finally {
                // Close errors are swallowed so that a failed close neither stops the other close
                // nor replaces the outcome already logged.
                if (result != null) {
                    try {
                        result.close();
                    } catch (Exception ignored) {
                    }
                }

                if (statement != null) {
                    try {
                        statement.close();
                    } catch (Exception ignored) {
                    }
                }

            }

        }
    }

    /**
     * Drops the whole table after the same existence check as deleteRows; errors are logged the
     * same way and never reach the caller.
     */
    private void dropTable(IDataAccess dataaccess, String tablename) {
        if (this.tableExists(dataaccess, tablename)) {
            IResultSet result = null;
            IDataStatement statement = null;
            StringBuilder sb = new StringBuilder();

            try {
                QueryParameterCollection parameters = new QueryParameterCollection();
                sb.append("DROP TABLE IF EXISTS [").append(tablename).append("]");
                statement = dataaccess.createStatement(new SQLQuery(SqlParser.Parse(sb.toString()), 1));
                result = dataaccess.executeQuery(statement, parameters, 0);
                if (this.logger != null) {
                    this.logger.log(3, LogTag.D.withConnId(this.connection.getUserConnectionId()), "Dropped the cache table '{0}'.", tablename);
                }
            } catch (Exception ex) {
                if (this.logger != null) {
                    this.logger.log(1, LogTag.D.withConnId(this.connection.getUserConnectionId()), "Unable to drop the cache table '{0}'. Query:'{1}', Error: '{2}'", tablename, sb.toString(), StringUtils.getErrorMessage(ex));
                }
            } finally {
                if (result != null) {
                    try {
                        result.close();
                    } catch (Exception ignored) {
                    }
                }

                if (statement != null) {
                    try {
                        statement.close();
                    } catch (Exception ignored) {
                    }
                }

            }

        }
    }
}
