/*
 * Truncates over-long generated aliases of formula columns in a select to 128 characters, and
 * recurses into both sides of a union. Statements that are not queries are ignored. The scope
 * tracker runs over the statement first, with the same metadata and CTE scope. Each select column
 * is then copied into a new collection, and only the formula columns that need truncation are
 * replaced. The statement's column list is swapped only when at least one alias was shortened.
 */
package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;

import java.util.List;

public class AliasLengthRewriter extends BaseStatementRewriter {

    private static final int MAX_ALIAS_LENGTH = 128;

    public AliasLengthRewriter(BaseStatementRewriter parentRewriter, List<Exception> exceptions) {
        super(parentRewriter, exceptions);
    }

    @Override
    public void rewrite(SqlStatement statement, IDataMetadata metadata, CteScope cteScope) throws Exception {
        
        if (!(statement instanceof SqlQueryStatement)) {
            return;
        }
        
        // A union gets no alias work of its own; each branch is rewritten recursively, so nested
        // unions are handled down to their select leaves.
        if (statement instanceof SqlSelectUnionStatement) {
            rewrite(((SqlSelectUnionStatement)statement).getLeft(), metadata, cteScope);
            rewrite(((SqlSelectUnionStatement)statement).getRight(), metadata, cteScope);
            return;
        }

        ScopeTracker columnResolver = new ScopeTracker(this, errors, metadata, cteScope);
        columnResolver.process(statement);
        
        boolean foundAliasesLongerThanChars = false;
        // Every query statement that is not a union is cast to a select here.
        SqlSelectStatement query = (SqlSelectStatement)statement;
        SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();        
        for (SqlColumn column : query.getColumns()) {
            if (column instanceof SqlFormulaColumn) {
                // Rebuilding the function from only its name and parameters gives the column's
                // default alias. The check below compares against it to tell a generated alias
                // from any other.
                SqlFormulaColumn fc = new SqlFormulaColumn(column.getColumnName(), ((SqlFormulaColumn)column).getParameters());
                // Only generated aliases (equal to the default formula alias) are truncated
                if (column.getAlias() != null && StringUtils.equalsIgnoreCase(column.getAlias(), fc.getAlias()) && column.getAlias().length() > MAX_ALIAS_LENGTH) {
                    foundAliasesLongerThanChars = true;
                    // For example, a 200-character generated alias keeps its first 128 characters.
                    String alias = column.getAlias().substring(0, MAX_ALIAS_LENGTH);
                    // Analytic columns are rebuilt with their over clause and null policy, so
                    // truncation changes only the alias.
                    if (column instanceof SqlAnalyticFormulaColumn) {
                        fc = new SqlAnalyticFormulaColumn(column.getColumnName(), alias, ((SqlAnalyticFormulaColumn)column).getParameters(), column.hasAlias(), ((SqlAnalyticFormulaColumn)column).getOverClause(), ((SqlAnalyticFormulaColumn)column).getNullPolicy());
                    } else {
                        fc = new SqlFormulaColumn(column.getColumnName(), alias, ((SqlFormulaColumn)column).getParameters(), column.hasAlias(), ((SqlFormulaColumn)column).getOverClause());
                    }
                    column = fc;
                }
            }
            // Columns are added in their original order, so every column keeps its position.
            columns.add(column);
        }
        
        // When nothing was truncated, the statement keeps its original column collection.
        if (foundAliasesLongerThanChars) {
            query.setColumns(columns);
        }
    }
}
