package cdata.sql;

/** The join from a FROM item to the next: its kind, the joined table and the ON condition. */
public class SqlJoin implements ISqlCloneable {
    private final JoinType joinType;
    private final SqlTable table;
    private final SqlConditionNode condition;
    private final boolean each;
    private final boolean outer;

    public SqlJoin(JoinType joinType, SqlTable table, SqlConditionNode condition) {
        this(joinType, table, condition, false, false);
    }

    public SqlJoin(JoinType joinType, SqlTable table, SqlConditionNode condition, boolean each, boolean outer) {
        this.joinType = joinType;
        this.table = table;
        this.condition = condition;
        this.each = each;
        this.outer = outer;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public SqlTable getTable() {
        return table;
    }

    public String getTableName() {
        return table == null ? null : table.getName();
    }

    public SqlConditionNode getCondition() {
        return condition;
    }

    /** JOIN EACH. */
    public boolean isEach() {
        return each;
    }

    /** The OUTER word was written (LEFT OUTER JOIN). */
    public boolean hasOuter() {
        return outer;
    }

    @Override
    public Object clone() {
        return new SqlJoin(joinType, table == null ? null : (SqlTable) table.clone(), condition == null ? null : (SqlConditionNode) condition.clone(), each, outer);
    }
}
