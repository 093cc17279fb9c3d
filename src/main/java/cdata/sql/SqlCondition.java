package cdata.sql;

/** left AND/OR right, evaluated with SQL's three-valued logic. */
public class SqlCondition extends SqlConditionNode {
    private final SqlExpression left;
    private final SqlLogicalOperator logicOp;
    private final SqlExpression right;

    public SqlCondition(SqlExpression left, SqlLogicalOperator logicOp, SqlExpression right) {
        this.left = left;
        this.logicOp = logicOp;
        this.right = right;
    }

    public SqlExpression getLeft() {
        return left;
    }

    public SqlExpression getRight() {
        return right;
    }

    public SqlLogicalOperator getLogicOp() {
        return logicOp;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public void prepare() throws Exception {
        if (left instanceof SqlConditionNode) ((SqlConditionNode) left).prepare();
        if (right instanceof SqlConditionNode) ((SqlConditionNode) right).prepare();
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        visitor.visit(this);
        // Both sides are visited too, as SqlConditionNot hands on its inner condition.
        if (left instanceof SqlConditionNode) ((SqlConditionNode) left).accept(visitor);
        if (right instanceof SqlConditionNode) ((SqlConditionNode) right).accept(visitor);
    }

    @Override
    public boolean isEvaluatable() {
        return isEvaluatable(false);
    }

    @Override
    public boolean isEvaluatable(boolean allowMappedColumns) {
        return SqlUtilities.isExpressionEvaluatable(left, allowMappedColumns) && SqlUtilities.isExpressionEvaluatable(right, allowMappedColumns);
    }

    @Override
    public SqlValue evaluate() {
        return evaluate(false);
    }

    @Override
    public SqlValue evaluate(boolean allowMappedColumns) {
        if (!isEvaluatable(allowMappedColumns)) return SqlValue.getNullValueInstance();
        SqlValue l = SqlUtilities.evaluateExpression(left, allowMappedColumns);
        SqlValue r = SqlUtilities.evaluateExpression(right, allowMappedColumns);
        boolean and = logicOp != SqlLogicalOperator.Or;
        boolean dominant = !and;
        if ((!l.isNull() && l.getValueAsBool(false) == dominant) || (!r.isNull() && r.getValueAsBool(false) == dominant))
            return dominant ? SqlValue.getTrueValueInstance() : SqlValue.getFalseValueInstance();
        if (l.isNull() || r.isNull()) return SqlValue.getNullValueInstance();
        return and ? SqlValue.getTrueValueInstance() : SqlValue.getFalseValueInstance();
    }

    @Override
    public Object clone() {
        return new SqlCondition(left == null ? null : (SqlExpression) left.clone(), logicOp, right == null ? null : (SqlExpression) right.clone());
    }
}
