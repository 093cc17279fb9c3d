/*
 * Models a comparison of a left expression against a subquery as a leaf criterion. The subquery is
 * kept twice, once wrapped in a SqlSubQueryExpression as the criterion's right side and once raw
 * for getRightQuery, with a boolean all flag stored alongside; it is never evaluatable, so
 * visitors handle it.
 */
package cdata.sql;

public final class SqlConditionInSelect extends SqlCriteria{
    private final SqlQueryStatement rightQuery;
    private final boolean all;


    public SqlConditionInSelect(SqlExpression left, SqlQueryStatement right, boolean all, ComparisonType operator){
        super(left, operator, new SqlSubQueryExpression(right));
        this.rightQuery = right;
        this.all = all;
    }

    @Override
    public boolean isEvaluatable(){
        return false;
    }

    @Override
    public boolean isLeaf(){
        return true;
    }

    @Override
    public void prepare() throws Exception{}

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception{
        visitor.visit(this);
    }
    public SqlQueryStatement getRightQuery(){
        return this.rightQuery;
    }

    public boolean isAll(){
        return this.all;
    }
    @Override
    public Object clone(){
        // Unlike the other nodes, this clone assumes non-null left side and subquery, and rebuilds
        // the wrapper through the constructor.
        return new SqlConditionInSelect((SqlExpression)getLeft().clone(), (SqlQueryStatement)getRightQuery().clone(), this.isAll(), this.getOperator());
    }
}
