package IxriRo;

import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;

/** Writes expressions and quoted identifiers as SQL text (SqlBuilder is one). */
public interface IdentifierQuoter {
    String buildExpression(SqlExpression expr) throws Exception;

    String buildExpressionList(SqlExpressionList list) throws Exception;

    String quoteIdentifier(String name);
}
