package IxriRo;

import cdata.sql.SqlExpression;

/**
 * Decides which nodes of an expression tree ExpressionRewriter.rewriteExpression replaces, and
 * supplies the replacement. parent is the node holding the expression, null at the top.
 */
public interface ExpressionNodeRewriter {
    boolean canRewrite(SqlExpression expr, SqlExpression parent);

    SqlExpression rewrite(SqlExpression expr, SqlExpression parent);
}
