package cdata.sql;

/** Visits the parts of a statement, as each accept method hands them on. */
public interface ISqlQueryVisitor {
    void visit(SqlStatement statement) throws Exception;

    void visit(SqlTable table) throws Exception;

    void visit(SqlColumn column) throws Exception;

    void visit(SqlConditionNode condition) throws Exception;

    void visit(SqlCommonTableExpression cte) throws Exception;
}
