/*
 * Negates a wrapped expression, folding it to a constant when possible. Preparation and visitor
 * dispatch pass through to the inner expression only when it is itself a condition node; otherwise
 * both do nothing, and the NOT node itself is never handed to the visitor. The no-argument
 * overloads delegate with mapped columns disallowed.
 */
package cdata.sql;

public final class SqlConditionNot extends SqlConditionNode{

    private final SqlExpression condition;
    public SqlConditionNot(SqlExpression condition){
        this.condition = condition;
    }
    @Override
    public boolean isLeaf(){
        return true;
    }
    @Override
    public void prepare() throws Exception{
        if (condition instanceof SqlConditionNode){
            ((SqlConditionNode)condition).prepare();
        }
    }
    @Override
    public boolean isEvaluatable(){
        return isEvaluatable(false);
    }
    @Override
    public boolean isEvaluatable(boolean allowMappedColumns){
        return SqlUtilities.isExpressionEvaluatable(condition, allowMappedColumns);
    }
    @Override
    public SqlValue evaluate(){
        return evaluate(false);
    }
    @Override
    public SqlValue evaluate(boolean allowMappedColumns){
        // Only a boolean result is negated, so TRUE gives FALSE; a non-evaluatable condition or
        // any other value type, such as a string, yields the null value.
        if (SqlUtilities.isExpressionEvaluatable(condition, allowMappedColumns)){
            SqlValue value = SqlUtilities.evaluateExpression(condition, allowMappedColumns);
            if (SqlValueType.BOOLEAN == value.getValueType()){
                boolean val = false;
                // A failed boolean read is swallowed and treated as false, which makes the result
                // TRUE.
                try{
                    val = value.getValueAsBool(false);
                }
                catch (Exception ignored){}
                if (val)
                    return new SqlValue(SqlValueType.BOOLEAN, "FALSE");
                else
                    return new SqlValue(SqlValueType.BOOLEAN, "TRUE");
            }
        }
        return SqlValue.getNullValueInstance();
    }
    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception{
        if (condition instanceof SqlConditionNode)
            ((SqlConditionNode)condition).accept(visitor);
    }
    public SqlExpression getCondition(){
        return condition;
    }

    @Override
    public Object clone(){
        return new SqlConditionNot(condition != null ? (SqlExpression)condition.clone() : null);
    }

}
