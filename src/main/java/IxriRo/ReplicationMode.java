/*
 * Base type for replication modes. Subclasses report readiness, check a column set, build the next
 * mode and execute a command for a row. open, close, start, finish and createCursor do nothing by
 * default, and createCursor returns null, so subclasses override only the steps they need. Static
 * helpers compare column sets by name, join column names and fetch one row by query.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlParser;
import cdata.sql.SqlReplicateStatement;
import cdata.sql.SqlTable;

abstract class ReplicationMode {
    public abstract boolean isReady();
    public abstract boolean matchesColumns(ColumnInfo[] columns);
    public abstract ReplicationMode createNext(JdbcConnection connection, IDataAccess dataAccess, SqlTable table, CacheConfig cacheConfig);

    public abstract Object execute(String command, RowData rowData) throws Exception;

    public void open() throws Exception {}
    public void close() throws Exception {}
    public RowData createCursor(SqlReplicateStatement replicateStatement, String queryTemplate, String keyExpr) throws Exception { return null; }
    public void start(RowData currentRow) throws Exception {}
    public void finish(RowData currentRow) throws Exception {}

    /**
     * Order does not matter: the lengths must match and each name in right must be found in left,
     * so {a,b} and {b,a} match.
     */
    protected static boolean sameColumns(ColumnInfo[] left, ColumnInfo[] right) {
        if (left.length != right.length)
            return false;
        ColumnNameSet names = new ColumnNameSet(left);
        for (int i = 0; i < left.length; ++i) {
            if (!names.contains(right[i].getColumnName()))
                return false;
        }
        return true;
    }

    protected static String joinColumnNames(ColumnInfo[] columns) {
        StringBuilder sb = new StringBuilder();
        for (ColumnInfo c : columns) {
            // The separator goes only between names: {a,b,c} gives "a, b, c", and an empty array
            // gives "".
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(c.getColumnName());
        }
        return sb.toString();
    }

    /**
     * Returns the values of the only row, null when there is none, and throws when a second row
     * exists. Result and statement are closed in finally, and errors from close are swallowed so
     * they do not replace the query's own outcome.
     */
    protected static Object[] queryRow(IDataAccess dataAccess, String query, QueryParameterCollection params) throws Exception {
        IDataStatement statement = null;
        IResultSet queryResult = null;
        try{
            statement = dataAccess.createStatement(new SQLQuery(SqlParser.Parse(query), 1));
            queryResult = dataAccess.executeQuery(statement, params, 0);
            if (queryResult.next()) {
                Object[] values = new Object[queryResult.getMetadata().length];
                for (int i = 0; i < values.length; ++i) {
                    values[i] = queryResult.getValue(i);
                }
                // A second successful next() means the query was not unique.
                if (queryResult.next()) {
                    throw new Exception("More than one record retrieved from Server.");
                }
                return values;
            } else {
                return null;
            }
        } finally {
            if (queryResult != null) {
                try {
                    queryResult.close();
                } catch (Exception e) {
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
