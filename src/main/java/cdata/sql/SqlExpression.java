package cdata.sql;

/**
 * Expression in a SQL statement. Abstract base class for SQL expressions.
 */
public abstract class SqlExpression implements ISqlCloneable {

    /**
     * Returns true if the expression can be evaluated.
     * 
     * @return True if the expression can be evaluated.
     */
    public abstract boolean isEvaluatable();

    /**
     * Meaningful only when isEvaluatable is true. SqlExpressionList, for one, returns the null
     * value.
     */
    public abstract SqlValue evaluate();
    
    @Override
    public abstract Object clone();
    
    protected abstract void copyFrom(SqlExpression expr);

    /** Hands the expression to a visitor; conditions override it. */
    public void accept(ISqlQueryVisitor visitor) throws Exception {
    }
}
