/*
 * Turns one SQL query into an array of queries for a given connection.
 */
package IxriRo;

import cdata.sql.SQLQuery;

public interface QueryRewriter {
    SQLQuery[] rewriteQuery(JdbcConnection connection, SQLQuery query) throws CodedException;
}
