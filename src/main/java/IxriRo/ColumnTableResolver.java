/*
 * Walks a parsed SQL statement as an SqlModifier and gives each unqualified general column a
 * table. modifyTable pushes every table it visits onto a stack. It then visits nested queries,
 * nested joins, joins and table-valued functions, and rebuilds the table through its builder
 * whenever one of those parts comes back changed. modifyColumn uses that stack, the current
 * statement and, inside a criteria, the column on the other side to choose the table. When a data
 * access object is given, a candidate table must also list the column name in its metadata.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlModifier;
import cdata.sql.SqlModifierStatus;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTableValues;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.Stack;

final class ColumnTableResolver extends SqlModifier
{
    /**
     * May be null; findTableWithColumn then skips the metadata check and takes the last candidate
     * not excluded by the criteria.
     */
    private IDataAccess dataAccess;
    /**
     * Set only while a SqlCriteria is being visited and cleared in a finally block, so
     * findCriteriaTable sees it only for columns inside that criteria.
     */
    private SqlCriteria currentCriteria;
    /**
     * Tables in visiting order. A visited table is never popped by its own modifyTable call, so
     * entries build up, and modifyColumn searches from the top for one that belongs to the current
     * statement.
     */
    private Stack<SqlTable> tableStack;

    public ColumnTableResolver(IDataAccess dataAccess) {
        this.dataAccess = dataAccess;
        this.tableStack = new Stack<>();
    }

    @Override
    protected SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception {
        if(condition instanceof SqlCriteria) {
            try {
                this.currentCriteria = (SqlCriteria)condition;
                return super.modifyCondition(condition);
            } finally {
                this.currentCriteria = null;
            }
        } else {
            return super.modifyCondition(condition);
        }
    }

    @Override
    protected SqlTable modifyTable(SqlTable table) throws Exception {
        if(table == null) {
            return table;
        } else {
            // Pushed before the nested parts are visited so that columns inside them can resolve
            // against it; it stays on the stack afterwards.
            this.tableStack.push(table);
            if(table.isNestedQueryTable()) {
                try {
                    this.modifyStatementWithContext(table.getQuery());
                } catch (Throwable ex) {
                    // On failure, entries pushed by the nested visit are popped down to the
                    // nearest one that is this table or shares its alias, then the error is
                    // rethrown.
                    while (this.tableStack.size() > 0) {
                        SqlTable top = this.tableStack.peek();
                        if (top == table || TextUtil.namesEqual(top.getAlias(), table.getAlias())) {
                            break;
                        }
                        this.tableStack.pop();
                    }
                    throw ex;
                }
                // Drop the tables pushed while visiting the nested query.
                while (this.tableStack.size() > 0) {
                    SqlTable top = this.tableStack.peek();
                    if (top == table || TextUtil.namesEqual(top.getAlias(), table.getAlias())) {
                        break;
                    }
                    this.tableStack.pop();
                }
            }

            if(table.isNestedJoinTable()) {
                try {
                    SqlTable nestedJoin = table.getNestedJoin();
                    SqlTable modifiedJoin = this.modifyTable(nestedJoin);
                    if(nestedJoin != modifiedJoin) {
                        // A changed nested join is applied by building a new table that copies
                        // every other part; the join and table-value steps below then work on that
                        // copy.
                        table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.getAlias()).setJoin(table.getJoin()).setNestedJoin(modifiedJoin).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
                    }
                } catch (Throwable ex) {
                    while (this.tableStack.size() > 0) {
                        SqlTable top = this.tableStack.peek();
                        if (top == table || TextUtil.namesEqual(top.getAlias(), table.getAlias())) {
                            break;
                        }
                        this.tableStack.pop();
                    }
                    throw ex;
                }
                while (this.tableStack.size() > 0) {
                    SqlTable top = this.tableStack.peek();
                    if (top == table || TextUtil.namesEqual(top.getAlias(), table.getAlias())) {
                        break;
                    }
                    this.tableStack.pop();
                }
            }

            if(table.hasJoin()) {
                SqlJoin join = table.getJoin();
                SqlJoin modifiedJoin = this.modifyJoin(join);
                // All three rebuild steps compare by reference, so a visit that returns the same
                // object leaves the table untouched.
                if(join != modifiedJoin) {
                    table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.getAlias()).setJoin(modifiedJoin).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
                }
            }

            if(table.getTableValueFunction() != null) {
                SqlTableValues tableValueFunction = table.getTableValueFunction();
                SqlTableValues modifiedValues = this.modifyTableValues(tableValueFunction);
                if(tableValueFunction != modifiedValues) {
                    table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName()).setAlias(table.getAlias()).setJoin(table.getJoin()).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(modifiedValues).setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
                }
            }

            return table;
        }
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
        if(column instanceof SqlWildcardColumn) {
            return super.modifyColumn(column);
        } else if(!(column instanceof SqlGeneralColumn)) {
            return super.modifyColumn(column);
        } else {
            SqlGeneralColumn generalColumn = (SqlGeneralColumn)column;
            if(generalColumn.getTable() != null) {
                return column;
            } else {
                // currentStatement takes precedence over the status on top of statusStack. With no
                // statement, or a statement without a table, the column is returned unqualified.
                SqlModifierStatus status = this.statusStack.peek();
                SqlStatement statement = this.currentStatement != null?this.currentStatement:status.Statement;
                if(statement != null && statement.getTable() != null) {
                    ArrayList<SqlTable> tables = new ArrayList<>();
                    SqlTable currentTable = statement.getTable();
                    // Starts as the statement's first table, or the top of the stack when anything
                    // has been pushed; the loop below may replace it.
                    if(this.tableStack.size() > 0) {
                        currentTable = this.tableStack.peek();
                    }
                    // Entries left by a finished inner statement are skipped: the innermost pushed
                    // table that lies in this statement's join chain is used.
                    for(int i = this.tableStack.size() - 1; i >= 0; --i) {
                        if(this.containsTable(statement.getTable(), this.tableStack.get(i), new ArrayList<SqlTable>())) {
                            currentTable = this.tableStack.get(i);
                            break;
                        }
                    }

                    // For a chain a, b, c (each table's join holding the next) with b as the
                    // current table, tables becomes [a, b, c]. findTableWithColumn then tries c, b
                    // and a in that order.
                    boolean found = this.containsTable(statement.getTable(), currentTable, tables);
                    SqlTable resolvedTable = null;
                    if(found) {
                        SqlTable criteriaTable = this.findCriteriaTable(column);
                        resolvedTable = this.findTableWithColumn(tables, criteriaTable, generalColumn);
                    }

                    // Falls back to the statement's first table when the current table is outside
                    // its chain or no candidate qualifies.
                    if(resolvedTable == null) {
                        resolvedTable = statement.getTable();
                    }

                    return new SqlGeneralColumn(resolvedTable, generalColumn.getColumnName(), generalColumn.getAlias(), generalColumn.getValueExpr(), generalColumn.hasAlias());
                } else {
                    return column;
                }
            }
        }
    }

    /**
     * Reports whether target, matched by identity or alias, lies in the join chain starting at
     * table. It appends the tables it walks to tables: each non-nested-join table up to the match,
     * then the match's joined table or the contents of its nested join. A nested join that does
     * not hold the target adds nothing, because its tables are collected into a scratch list that
     * is discarded.
     */
    private boolean containsTable(SqlTable table, SqlTable target, ArrayList<SqlTable> tables) {
        SqlTable joinedTable = null;
        if(table.getJoin() != null && table.getJoin().getTable() != null) {
            joinedTable = table.getJoin().getTable();
        }

        if(!table.isNestedJoinTable()) {
            tables.add(table);
        }

        // Comparing aliases as well as identity lets a copy made by the builder, which keeps the
        // alias, match the table it was built from.
        boolean matches = table == target || TextUtil.namesEqual(table.getAlias(), target.getAlias());
        if(joinedTable == null) {
            return matches;
        } else if(matches) {
            if(joinedTable.isNestedJoinTable()) {
                this.containsTable(joinedTable.getNestedJoin(), target, tables);
            } else {
                tables.add(joinedTable);
            }

            return true;
        } else {
            if(joinedTable.isNestedJoinTable()) {
                ArrayList<SqlTable> nestedTables = new ArrayList<>();
                if(this.containsTable(joinedTable.getNestedJoin(), target, nestedTables)) {
                    for(SqlTable nestedTable : nestedTables) {
                        tables.add(nestedTable);
                    }

                    return true;
                }
            }

            return this.containsTable(joinedTable, target, tables);
        }
    }

    /**
     * Inside a criteria such as x.a = b, returns the table of the general column on the other
     * side, so findTableWithColumn can avoid resolving b to that same table. Returns null outside
     * a criteria, when the column is neither operand (compared by reference), or when the other
     * side is not a general column.
     */
    private SqlTable findCriteriaTable(SqlColumn column) {
        SqlTable table = null;
        if(this.currentCriteria != null) {
            SqlExpression left = this.currentCriteria.getLeft();
            SqlExpression right = this.currentCriteria.getRight();
            SqlExpression other = null;
            if(column == left) {
                other = right;
            } else if(column == right) {
                other = left;
            }

            if(other != null && other instanceof SqlGeneralColumn) {
                SqlGeneralColumn otherColumn = (SqlGeneralColumn)other;
                table = otherColumn.getTable();
            }
        }

        return table;
    }

    /**
     * Scans candidates from the last one back, skipping any whose alias equals the excluded
     * table's, and returns null when none qualifies.
     */
    private SqlTable findTableWithColumn(ArrayList<SqlTable> tables, SqlTable excluded, SqlGeneralColumn column) throws Exception {
        SqlTable result = null;

        for(int i = tables.size() - 1; i >= 0; --i) {
            SqlTable candidate = tables.get(i);
            if((excluded == null || !TextUtil.namesEqual(excluded.getAlias(), candidate.getAlias())) && (this.dataAccess == null || this.hasColumn(candidate, column.getColumnName()))) {
                result = candidate;
                break;
            }
        }

        return result;
    }

    private boolean hasColumn(SqlTable table, String columnName) throws Exception {
        // The column list is requested on every call; nothing is cached here.
        ColumnInfo[] columns = this.dataAccess.getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);

        for(int i = 0; i < columns.length; ++i) {
            if(TextUtil.columnNamesEqual(columns[i].getColumnName(), columnName)) {
                return true;
            }
        }

        return false;
    }
}
