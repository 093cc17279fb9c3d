/*
 * The rewrite works on a clone of the select. It rejects queries with grouping, WITH, HAVING,
 * ordering, limit, offset, DISTINCT, joins, or a table list that is not a single simple table. It
 * then collects the MIN or MAX columns, replaces each with its argument column, and adds the
 * ordering and limit. The clone is checked with the connection's query evaluation, and only a
 * Complete result copies the columns, order and limit back to the original. Failures go into the
 * shared error list instead of propagating.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IDataMetadata;
import cdata.sql.IQueryEvaluation;
import cdata.sql.NormalizationOptions;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SortOrder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * With NormalizationOptions.TransformMinFunction or NormalizationOptions.TransformMaxFunction,
 * MIN/MAX over non-nullable columns of a simple query is rewritten as an ORDER BY
 * on the column with LIMIT 1, if the data source can execute the rewritten query completely.
 */
public final class MinMaxOrderRewriter extends NormalizerBase {

    /**
     * Stays null when the connection cannot supply an evaluator, and isApplicable then returns
     * false.
     */
    private IQueryEvaluation queryEvaluation;
    
    public MinMaxOrderRewriter(
             NormalizationOptions options,
             IDataConnection connection,          
             IDataMetadata descriptor, 
             List<Exception> errors
    ) {
        super(options, descriptor, errors);
        queryEvaluation = null;
        // A failure here is swallowed and leaves queryEvaluation null.
        try {
            queryEvaluation = connection.getQueryEvaluation();
        } catch (Exception ex) {   
        }
    }

    @Override
    public void normalize(SqlStatement stmt, CteScope cteScope) {
        try {
            if (!(stmt instanceof SqlSelectStatement)) {
                return;
            }

            if (hasComplexClauses((SqlSelectStatement)stmt)) {
                return;
            }

            // Working on a clone leaves the original untouched if the rewrite is rejected or the
            // source cannot execute it.
            SqlSelectStatement clone = (SqlSelectStatement)stmt.clone();
            List<SqlFormulaColumn> functions = collectMinMaxColumns(clone.getTable(), clone.getColumns());
            // A null list means some column disqualifies the query, and an empty list means there
            // is no matching function; either way the statement is unchanged.
            if (functions != null && !functions.isEmpty()) {
                rewriteToOrderBy(clone, functions);
            } else {
                return;
            }

            // Apply the rewrite only if the data source can execute it completely
            SQLQuery query = new SQLQuery(new SqlParser(clone), 1);

            if (queryEvaluation.canExecute(query).getResultInfo() == ResultInfo.Complete) {
                // Only the columns, ordering and limit are copied back; every other part of the
                // statement stays as it was.
                stmt.setColumns(clone.getColumns());
                ((SqlSelectStatement)stmt).setOrderBy(clone.getOrderBy());
                ((SqlSelectStatement)stmt).setLimitExpr(clone.getLimitExpr());
            }
        } catch (Exception ex) {
            errors.add(ex);
        }
    }

    @Override
    protected boolean isApplicable(SqlStatement stmt) {
        if (options != NormalizationOptions.TransformMinFunction && options != NormalizationOptions.TransformMaxFunction) {
            return false;
        }

        if (queryEvaluation == null) {
            return false;
        }

        return canApply(stmt);
    }

    private void rewriteToOrderBy(SqlSelectStatement clone, List<SqlFormulaColumn> functions) {
        SqlCollection<SqlOrderSpec> orderBy = new SqlCollection<SqlOrderSpec>();
        for (SqlFormulaColumn func : functions) {
            SqlGeneralColumn column = (SqlGeneralColumn)func.getParameters().get(0);
            // MAX sorts descending so the first row holds the largest value; MIN sorts ascending.
            SortOrder order = options == NormalizationOptions.TransformMaxFunction ? SortOrder.Desc : SortOrder.Asc;
            orderBy.add(new SqlOrderSpec(column, order, false, false));
            int index = clone.getColumns().indexOf(func);
            if (index != -1) {
                SqlGeneralColumn target = column;
                // The function's alias moves to the plain column, so the result keeps its name.
                // For example, SELECT MAX(price) AS top FROM t becomes SELECT price AS top FROM t
                // ORDER BY price DESC LIMIT 1.
                if (func.hasAlias()) {
                    target = new SqlGeneralColumn(target.getTable(), target.getColumnName(), func.getAlias(), target.getValueExpr(), true, target.getCollation());
                }
                clone.getColumns().set(index, target);
            }
        }
        
        clone.setOrderBy(orderBy);
        clone.setLimitExpr(new SqlValueExpression(new SqlValue(SqlValueType.NUMBER, "1"))); // Return the first row
    }

    private static boolean hasComplexClauses(SqlSelectStatement query) {
        SqlCollection<SqlExpression> groupBy = query.getGroupBy();
        // Each of these clauses would combine rows, reorder them, or span several tables, so any
        // one of them abandons the rewrite.
        return  (groupBy != null && !groupBy.isEmpty()) || 
                (query.getWithClause() != null && !query.getWithClause().isEmpty()) ||
                (query.getHavingClause() != null) ||                                       
                (query.getOrderBy() != null && !query.getOrderBy().isEmpty()) || 
                (query.getLimitExpr() != null) || (query.getOffsetExpr() != null) || query.isDistinct() ||
                !SqlUtilities.isSimpleTable(query.getTable()) || 
                (query.getTables() != null && query.getTables().size() > 1) ||
                (query.getJoins() != null && query.getJoins().size() > 0);
    }

    private List<SqlFormulaColumn> collectMinMaxColumns(SqlTable table, SqlCollection<SqlColumn> columns) {
        List<SqlFormulaColumn> result = new ArrayList<SqlFormulaColumn>();
        for (SqlColumn col : columns) {
            if (col instanceof SqlFormulaColumn) {
                SqlFormulaColumn fc = (SqlFormulaColumn)col;
                
                SqlCollection<SqlExpression> params = fc.getParameters();
                String name = options == NormalizationOptions.TransformMaxFunction ? "MAX" : "MIN";
                // A function qualifies only with the configured name, a plain column as its first
                // parameter and no over clause. Anything else, such as COUNT, or MIN when MAX is
                // configured, aborts the whole rewrite.
                if (name.equalsIgnoreCase(fc.getColumnName()) && !params.isEmpty() && params.get(0) instanceof SqlGeneralColumn && fc.getOverClause() == null) {
                    SqlGeneralColumn column = (SqlGeneralColumn)params.get(0);
                    SqlTable t = column.getTable();
                    // An unqualified column is looked up in the query's own table.
                    if (t == null) {
                        t = table;
                    }
                    // Nullable columns are refused, since MIN and MAX skip NULLs while the first
                    // sorted row could be a NULL.
                    if (!isNullable(t, column.getColumnName())) {
                        // Every function must target the same column, since one sorted row cannot
                        // hold the extremes of different columns.
                        if (!result.isEmpty() && !StringUtils.equalsIgnoreCase(((SqlGeneralColumn)result.get(0).getParameters().get(0)).getColumnName(), column.getColumnName())) {
                            return null;
                        }
                        result.add(fc);
                    } else {
                        return null;                        
                    }
                } else {
                    return null;
                }
            } else if (!(col instanceof SqlConstantColumn)) {
                return null;
            }
        }
        return result;
    }

    /**
     * A column counts as non-nullable only when the metadata lists it by name (ignoring case) and
     * marks it so. A missing column, empty or null metadata, or a metadata failure all return
     * true.
     */
    private boolean isNullable(SqlTable table, String name) {
        try {
            ColumnInfo[] info = metadata.getColumnMetadata(table.getCatalog(), table.getSchema(), table.getName());
            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    ColumnInfo ci = info[i];
                    if (StringUtils.equalsIgnoreCase(name, ci.getColumnName())) {
                        return ci.getIsNullable();
                    }
                }

                return true;
            }
        } catch (Exception ex) {
            // Failed to get metadata, leave as nullable
        }
        
        return true;
    }

}
