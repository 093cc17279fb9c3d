/*
 * Declares the shared contract for condition tree nodes: leaf test, evaluatability and evaluation
 * under a mapped-column flag, preparation and visitor dispatch, with copyFrom doing nothing.
 */
package cdata.sql;

public abstract class SqlConditionNode extends SqlExpression implements ISqlElement{

    public abstract boolean isLeaf();
    public abstract boolean isEvaluatable(boolean allowed_mapped_column_expression);
    public abstract SqlValue evaluate(boolean allowed_mapped_column_expression);
    public abstract void prepare() throws Exception;
    @Override
    public abstract void accept(ISqlQueryVisitor visitor) throws Exception;
    @Override
    protected void copyFrom(SqlExpression node){}
}
