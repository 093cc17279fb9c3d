/*
 * Collects the tables a query refers to into a collection supplied by the caller. An ITableMatch
 * decides, for each part, whether to add it (accept), what to add (create) and whether to look
 * inside it (unwind). visit(SqlTable) handles the table itself, then its join, its pivot and its
 * chain of cross applies. Nested queries and nested joins are walked by a fresh collector, whose
 * findings are appended after the parent. Subqueries in EXISTS and IN conditions are walked by
 * this same collector. Visiting a CTE replaces the collected tables whose name matches it with
 * tables that carry the CTE's query.
 */
package IxriRo;

import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;
import cdata.sql.ISqlQueryVisitor;
import cdata.sql.ITableMatch;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.TablePartType;

public final class QueryTableCollector implements ISqlQueryVisitor {

    /**
     * This collection is shared with the caller. Entries are added in visit order, and CTE visits
     * may remove entries and append replacements.
     */
    private final SqlCollection<SqlTable> tables;
    private final ITableMatch             matcher;

    public QueryTableCollector(SqlCollection<SqlTable> tables, ITableMatch matcher) {
        this.tables = tables;
        this.matcher = matcher;
    }

    // Table Visitation
    @Override
    public void visit(SqlTable sqlTable) throws CodedException {
        // Nested Queries
        if (sqlTable.isNestedQueryTable()) {
            // Add parent nested query
            if (this.matcher.accept(sqlTable, TablePartType.NestedQuery)) {
                // Add table
                SqlTable tbl = this.matcher.create(sqlTable, TablePartType.NestedQuery);
                // The wrapper is added before anything inside it, so a parent always comes before
                // its contents in the list.
                this.tables.add(tbl);
            }

            // Unwind
            if (this.matcher.unwind(sqlTable, TablePartType.NestedQuery)) {
                // Extract nested query
                SqlQueryStatement nestedQuery = sqlTable.getQuery();
                // A separate list gathers the nested query's tables; they are added only after the
                // whole nested walk succeeds.
                SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();
                // Visitor used to collect tables
                QueryTableCollector visitor = new QueryTableCollector(tables, this.matcher);

                try {
                    nestedQuery.accept(visitor);
                } catch (Exception ex) {
                    // Any exception from the nested walk is rethrown as a CodedException built by
                    // ErrorFactory, with an SQL-sourced error record describing the cause.
                    throw ErrorFactory.toCodedException(ex,
                                             new ErrorRecord(ErrorSource.SQL,
                                                             StringUtils.describe(ex)));
                }

                // Add found tables
                this.tables.addAll(tables);
            }
        }

        // Nested Joins
        else if (sqlTable.isNestedJoinTable()) {
            // Add parent nested join
            if (this.matcher.accept(sqlTable, TablePartType.NestedJoin)) {
                // Add table
                SqlTable table = this.matcher.create(sqlTable, TablePartType.NestedJoin);
                // Nested joins follow the same pattern as nested queries: the wrapper first if
                // accepted, then its contents if unwound.
                this.tables.add(table);
            }

            // Unwind
            if (this.matcher.unwind(sqlTable, TablePartType.NestedJoin)) {
                // Extract nested join
                SqlTable nestedJoin = sqlTable.getNestedJoin();
                SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();
                // Visitor used to collect tables
                QueryTableCollector visitor = new QueryTableCollector(tables, this.matcher);

                try {
                    nestedJoin.accept(visitor);
                } catch (Exception ex) {
                    throw ErrorFactory.toCodedException(ex,
                                             new ErrorRecord(ErrorSource.SQL,
                                                             StringUtils.describe(ex)));
                }

                // Add found tables
                this.tables.addAll(tables);
            }
        }

        else {
            // SimpleTable
            if (!sqlTable.isFunctionValueTable()) {
                // Table or View
                if (this.matcher.accept(sqlTable, TablePartType.SimpleTable)) {
                    // Append
                    SqlTable table = this.matcher.create(sqlTable, TablePartType.SimpleTable);
                    // The simple-table and table-valued-function branches test the same flag, so a
                    // table takes exactly one of them.
                    this.tables.add(table);
                }
            }

            // TVF
            if (sqlTable.isFunctionValueTable()) {
                if (this.matcher.accept(sqlTable, TablePartType.TVF)) {
                    // Append
                    SqlTable table = this.matcher.create(sqlTable, TablePartType.TVF);
                    this.tables.add(table);
                }
            }
        }

        // Extract joined table
        if (sqlTable.hasJoin()) {
            // Recurse
            visit(sqlTable.getJoin().getTable());
        }

        // Extract pivot table
        if (sqlTable.getPivot() != null) {
            // The pivot's output is represented by a pseudo table named after the pivoted table's
            // alias.
            SqlTable table = SqlTable.createPseudoTable(sqlTable.getAlias());
            if (this.matcher.accept(table, TablePartType.Pivot)) {
                this.tables.add(this.matcher.create(table, TablePartType.Pivot));
            }
        }

        // Extract cross apply
        SqlCrossApply crossApply = sqlTable.getCrossApply();
        // Cross applies form a linked chain; each pseudo table is offered as a simple table until
        // getCrossApply returns null.
        while (crossApply != null) {
            // Extract table from pseudoJoin
            SqlTable pseudoTable = crossApply.getPseudoTable();

            if (this.matcher.accept(pseudoTable, TablePartType.SimpleTable)) {
                // Append
                SqlTable table = this.matcher.create(pseudoTable, TablePartType.SimpleTable);
                this.tables.add(table);
            }

            // Advance
            crossApply = crossApply.getCrossApply();
        }
    }

    // Stub
    @Override
    public void visit(SqlStatement stmt) throws CodedException {
    }

    // Stub
    @Override
    public void visit(SqlColumn col) throws CodedException {
    }

    @Override
    public void visit(SqlConditionNode cn) throws CodedException {
        // Only EXISTS and IN-select conditions are examined; every other condition node is
        // ignored.
        if (cn instanceof SqlConditionExists) {
            SqlQueryStatement query = ((SqlConditionExists) cn).getSubQuery();

            // Unwind
            if (this.matcher.unwind(SqlTable.createNestedQueryBuilder(query).build(), TablePartType.NestedQuery)) {
                try {
                    // The subquery is walked by this collector, so its tables go straight into the
                    // shared collection rather than into a separate list.
                    query.accept(this);
                } catch (Exception ex) {
                    throw ErrorFactory.toCodedException(ex,
                                             new ErrorRecord(ErrorSource.SQL,
                                                             StringUtils.describe(ex)));
                }
            }
        } else if (cn instanceof SqlConditionInSelect) {
            SqlQueryStatement query = ((SqlConditionInSelect) cn).getRightQuery();

            // Unwind
            if (this.matcher.unwind(SqlTable.createNestedQueryBuilder(query).build(), TablePartType.NestedQuery)) {
                try {
                    query.accept(this);
                } catch (Exception ex) {
                    throw ErrorFactory.toCodedException(ex,
                                             new ErrorRecord(ErrorSource.SQL,
                                                             StringUtils.describe(ex)));
                }
            }
        }
    }

    // CTE Visitation
    @Override
    public void visit(SqlCommonTableExpression sqlCte) throws CodedException {
        String name = sqlCte.getName();

        // Reverse list used to allow modification (such as deletion)
        for (int i = this.tables.size() - 1; i >= 0; i--) {
            SqlTable original = this.tables.get(i);

            // For example, FROM x AS a with a CTE named x becomes a table named x with alias a
            // that carries the CTE's query.
            if (StringUtils.namesMatch(original.getName(), name)) {
                this.tables.removeAt(i);

                // Add new table
                SqlTable cteTable = SqlTable.createBuilder(original.getName())
                        .setQuery(sqlCte.getQuery()).setAlias(original.getAlias()).build();

                // The replacement goes to the end of the list, so the position of a replaced table
                // changes.
                this.tables.add(cteTable);
            }
        }
    }
}
