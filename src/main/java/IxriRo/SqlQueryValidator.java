package IxriRo;

import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

/**
 * Inspects SQL statements and validates the table qualifiers used by column references.
 */
public final class SqlQueryValidator implements ISqlQueryVisitor {
    /**
     * This constant is not read anywhere in this class.
     */
    private static final String checkerName = "SqlQueryChecker";

    /**
     * Tables that column qualifiers are resolved against when this validator visits columns and
     * conditions.
     */
    private final SqlCollection<SqlTable> tables;

    public SqlQueryValidator(SqlCollection<SqlTable> tables) {
        this.tables = tables;
    }

    /**
     * Walks the join chain from left to right. Each join condition is checked against the tables
     * collected so far and the joined table's own tables. Those tables are then merged in, so
     * later joins also see them.
     */
    @Override
    public void visit(SqlTable item) throws CodedException {
        // Collect tables from the from clause
        SqlCollection<SqlTable> collectedTables = new SqlCollection<>();
        QueryTableCollector collector = new QueryTableCollector(collectedTables, new TableAliasMatcher());

        JoinConditionChecker.checkTable(item);

        try {
            item.accept(collector);
        } catch (Exception e) {
            // Any failure from the collector is rethrown as an SQL-sourced error that carries the
            // original message.
            throw ErrorFactory.wrapException(e, new ErrorRecord(ErrorSource.SQL, StringUtils.getErrorMessage(e)));
        }

        while (item.hasJoin()) {
            SqlJoin join = item.getJoin();

            // Collect tables from subsequent joins
            SqlCollection<SqlTable> joinTables = new SqlCollection<>();
            QueryTableCollector joinCollector = new QueryTableCollector(joinTables, new TableAliasMatcher());
            try {
                join.getTable().accept(joinCollector);
            } catch (Exception e) {
                throw ErrorFactory.wrapException(e, new ErrorRecord(ErrorSource.SQL, StringUtils.getErrorMessage(e)));
            }

            if (join.getCondition() != null) {
                // Validate column references in join conditions
                JoinConditionChecker checker = new JoinConditionChecker(collectedTables, joinTables);
                try {
                    join.getCondition().accept(checker);
                } catch (Exception e) {
                    throw ErrorFactory.wrapException(e, new ErrorRecord(ErrorSource.SQL, StringUtils.getErrorMessage(e)));
                }
            }

            // Continue from the joined table so that joins hanging off it are visited on the next
            // iteration.
            item = join.getTable();

            // After this check, joinTables is added to collectedTables so the next join can
            // reference it.
            JoinConditionChecker.checkTable(item);

            // Instead of creating a new collection for the table item we will merge it into the existing collection
            collectedTables.addAll(joinTables);
        }
    }

    @Override
    public void visit(SqlStatement item) throws CodedException {
        // Overridden as an empty implementation
    }

    @Override
    public void visit(SqlColumn item) throws CodedException {
        // A sub query is validated against cloned, which the collector extends with the sub
        // query's own tables. Its names are resolved without being added to this validator's
        // tables.
        if (item instanceof SqlSubQueryColumn) {
            // No need to clone tables unless there is a sub query

            SqlCollection<SqlTable> cloned = (SqlCollection<SqlTable>) tables.clone();
            // Add tables from the sub query
            QueryTableCollector collector = new QueryTableCollector(cloned, new DefaultTableMatch());

            // The cast sits outside the try, so a non-subquery expression throws
            // ClassCastException unwrapped.
            SqlQueryStatement query = ((SqlSubQueryExpression) item.getExpr()).getQuery();
            try {
                // Validate the sub query
                query.accept(collector);
                // A fresh validator is used so the sub query's column references resolve against
                // cloned rather than tables.
                query.accept(new SqlQueryValidator(cloned));
            } catch (Exception e) {
                throw ErrorFactory.wrapException(e, new ErrorRecord(ErrorSource.SQL, StringUtils.getErrorMessage(e)));
            }
        } else if (item instanceof SqlFormulaColumn) {
            SqlFormulaColumn formulaColumn = (SqlFormulaColumn) item;

            // Validate parameters
            for (SqlExpression param : formulaColumn.getParameters()) {
                this.checkExpression(param);
            }
        } else if (item instanceof SqlOperationColumn) {
            // Assumes an operation column always holds a SqlOperationExpression; either operand
            // may be null and is then skipped.
            SqlOperationExpression operationExpression = (SqlOperationExpression) item.getExpr();

            // Validate the the sub expressions
            if (operationExpression.getLeft() != null) {
                this.checkExpression(operationExpression.getLeft());
            }
            if (operationExpression.getRight() != null) {
                this.checkExpression(operationExpression.getRight());
            }
        } else {
            // Ensure that the column reference is valid
            validateColumnReference(item, tables, null);
        }
    }

    /**
     * Only SqlCriteria nodes are checked, and only operands that are columns; any other condition
     * node passes unchecked.
     */
    @Override
    public void visit(SqlConditionNode node) throws CodedException {
        if (node instanceof SqlCriteria) {
            SqlCriteria item = (SqlCriteria) node;
            if (item.getLeft() instanceof SqlColumn) {
                visit((SqlColumn) item.getLeft());
            }
            if (item.getRight() instanceof SqlColumn) {
                visit((SqlColumn) item.getRight());
            }
        }
    }

    @Override
    public void visit(SqlCommonTableExpression item) throws CodedException {
        // Overridden as an empty implementation
    }

    /**
     * Checks that the table qualifier of a column refers to a known table
     * @param item The column to check
     * @param innerTables Inner tables
     * @param outerTables Outer tables
     * @throws CodedException if the qualifier is invalid
     */
    public static void validateColumnReference(SqlColumn item, SqlCollection<SqlTable> innerTables, SqlCollection<SqlTable> outerTables) throws CodedException {
        // Unqualified columns are not checked.
        if (item.getTable() == null) return;
        String referencedAlias = item.getTable().getAlias();

        SqlTable matchedTable = null;
        // Inner tables are searched first, so an inner table shadows an outer one that matches the
        // same qualifier.
        if (innerTables != null) {
            // First check if there is a table in the inner tables
            matchedTable = findTableByAlias(referencedAlias, innerTables);
        }
        if (matchedTable == null && outerTables != null) {
            // Next check outer tables
            matchedTable = findTableByAlias(referencedAlias, outerTables);
        }

        SqlTable table = item.getTable();
        String aliasCheck = table.getAlias();

        if (matchedTable == null) {
            throw ExceptionFactory.create("No table found with the alias '{0}'.", aliasCheck);
        }

        // A qualifier that matched an unaliased table is accepted as is.
        if (!matchedTable.hasAlias()) {
            // Nothing else to check for a table with no alias
            return;
        }

        // For example, with "FROM Orders o", the qualifier in "Orders.Id" reaches the table only
        // through the loose name match. It is rejected here because the table's alias is "o".
        if (!StringUtils.sameText(matchedTable.getAlias(), aliasCheck)) {
            throw ExceptionFactory.create("The {0} qualifier is invalid because an alias is specified for the {1} table.", item.getFullName(), matchedTable.getFullName());
        }

        // Rejects a catalog or schema placed before an alias, as in "dbo.o.Id".
        if (!(StringUtils.isNullOrEmpty(table.getCatalog()) && StringUtils.isNullOrEmpty(table.getSchema()))) {
            throw ExceptionFactory.create("The {0} qualifier is invalid because it has extra identifiers before the table alias identifier.", item.getFullName());
        }
    }

    /**
     * Finds a table in a collection that matches the given alias
     * @param referenceAlias Alias to find
     * @param tables Tables to search
     * @return Matched table, or null if not found
     */
    private static SqlTable findTableByAlias(String referenceAlias, SqlCollection<SqlTable> tables) {
        // If several unaliased tables match, the last one in the collection wins.
        SqlTable nonAliasedMatch = null;
        for (SqlTable table : tables) {
            // Try to match by name
            if (!table.hasAlias() && StringUtils.matchesName(referenceAlias, table.getName())) {
                // Track the non-aliased match so we can use it when there is no aliased match
                nonAliasedMatch = table;
            }
        }

        // Likewise, the last matching aliased table wins.
        SqlTable aliasedMatch = null;
        for (SqlTable table : tables) {
            // Try to match by alias
            if (table.hasAlias() && StringUtils.matchesName(referenceAlias, table.getAlias())) {
                aliasedMatch = table;
            }
        }

        SqlTable matchedTable;
        // Prefer non-aliased matches over aliased
        if (nonAliasedMatch != null) {
            matchedTable = nonAliasedMatch;
        } else if (aliasedMatch != null) {
            // Otherwise use the aliased match
            matchedTable = aliasedMatch;
        } else {
            // Finally have a looser check for something that matched it either way
            for (SqlTable table : tables) {
                // The fallback also matches by the name of an aliased table and returns the first
                // hit. This lets validateColumnReference report a table name used where an alias
                // is required.
                if (StringUtils.matchesName(referenceAlias, table.getName())) {
                    return table;
                } else if (StringUtils.matchesName(referenceAlias, table.getAlias())) {
                    return table;
                }
            }

            // No match found
            return null;
        }

        return matchedTable;
    }

    /**
     * Only columns and criteria are validated; other expression kinds pass without a check.
     */
    private void checkExpression(SqlExpression expression) throws CodedException {
        if (expression instanceof SqlColumn) {
            this.visit((SqlColumn) expression);
        } else if (expression instanceof SqlCriteria) {
            this.visit((SqlConditionNode) expression);
        }
    }
}
