/*
 * Represents an EXISTS test over a subquery as a condition node that only holds the subquery and
 * dispatches itself to a visitor. It is never folded locally: both evaluatable checks return false
 * and both evaluate overloads return the shared null value, so a visitor must handle the subquery.
 */
package cdata.sql;

public final class SqlConditionExists extends SqlConditionNode{
    private final SqlQueryStatement subQuery;

    public SqlConditionExists(SqlQueryStatement subQuery){
        this.subQuery = subQuery;
    }


    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception{
        visitor.visit(this);
    }

    @Override
    public boolean isEvaluatable(){
        return false;
    }
    @Override
    public boolean isEvaluatable(boolean allowMappedColumns){
        return false;
    }
    @Override
    public SqlValue evaluate(){
        return SqlValue.getNullValueInstance();
    }
    @Override
    public SqlValue evaluate(boolean allowMappedColumns){
        return SqlValue.getNullValueInstance();
    }
    @Override
    public boolean isLeaf(){
        return false;
    }
    @Override
    public void prepare() throws Exception{}

    public SqlQueryStatement getSubQuery(){
        return subQuery;
    }
    @Override
    public Object clone(){
        // The subquery is cloned when present, and a null subquery stays null in the copy.
        return new SqlConditionExists(subQuery != null ? (SqlQueryStatement)subQuery.clone() : null);
    }

}
