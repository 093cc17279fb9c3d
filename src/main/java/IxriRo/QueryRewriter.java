package IxriRo;

import cdata.sql.SQLQuery;

/**
 * One input query may become several queries run in its place.
 */
public interface QueryRewriter {
    SQLQuery[] rewriteQuery(JdbcOdbcConnection connection, SQLQuery query) throws CodedException;
}
