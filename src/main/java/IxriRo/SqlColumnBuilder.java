/*
 * Builds a column from an existing SQL column, optionally with a new alias or table, using setters
 * that return the builder for chaining. build dispatches on the column's runtime type. Formula,
 * analytic and operation columns are rebuilt with the requested alias, returned as the same
 * instance when no alias is requested and none exists, or rebuilt without their existing alias
 * otherwise. Wildcard and general columns take the builder's table in place of their own when one
 * is set. Constant and distinct-from columns are always rebuilt with the builder's alias, and any
 * other type, including a null column, is passed through unchanged.
 */
package IxriRo;

import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlDistinctFromColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

public class SqlColumnBuilder {

    /**
     * Null means no new alias; for formula and operation columns, it also leads to any existing
     * alias being dropped.
     */
    private String alias = null;

    /**
     * The one-argument setAlias sets this to true; it reaches the result only in branches that
     * apply an alias.
     */
    private boolean aliasRequired = false;

    private SqlColumn column = null;

    /**
     * Overrides the column's own table for wildcard and general columns only; every other type
     * ignores it.
     */
    private SqlTable table = null;

  public SqlColumnBuilder setAlias(String alias) {
        this.alias = alias;
        this.aliasRequired = true;
        return this;
    }
  
  public SqlColumnBuilder setAlias(String alias, boolean aliasRequired) {
    this.alias = alias;
    this.aliasRequired = aliasRequired;
    return this;
  }

    public SqlColumnBuilder setColumn(SqlColumn column) {
        this.column = column;
        return this;
    }

    public SqlColumnBuilder setTable(SqlTable table) {
        this.table = table;
        return this;
    }

    public SqlColumn build() {
        SqlColumn result = null;

        // Must be tested before SqlFormulaColumn, which an analytic column can be cast to;
        // otherwise it would be rebuilt as a plain formula column without its null policy.
        if (this.column instanceof SqlAnalyticFormulaColumn) {
            if (alias != null) {
                result = new SqlAnalyticFormulaColumn(
                        this.column.getColumnName(),
                        alias,
                         ((SqlAnalyticFormulaColumn)this.column).getParameters(),
                        aliasRequired,
                        ((SqlAnalyticFormulaColumn)this.column).getOverClause(),
                        ((SqlAnalyticFormulaColumn)this.column).getNullPolicy());
            } else if (!this.column.hasAlias()) {
                // No alias was requested and none is present, so the same instance is returned,
                // not a copy.
                result = this.column;
            } else {
                // Rebuilt without an alias; the parameters and over clause are read through the
                // SqlFormulaColumn view, and the null policy through the analytic one.
                result = new SqlAnalyticFormulaColumn(
                        this.column.getColumnName(),
                        ((SqlFormulaColumn)this.column).getParameters(),
                        ((SqlFormulaColumn)this.column).getOverClause(),
                        ((SqlAnalyticFormulaColumn)this.column).getNullPolicy());
            }
        }
        else if (this.column instanceof SqlFormulaColumn) {
            if (alias != null) {
                result = new SqlFormulaColumn(
                        this.column.getColumnName(),
                        alias,
                        ((SqlFormulaColumn)this.column).getParameters(),
                        aliasRequired,
                        ((SqlFormulaColumn)this.column).getOverClause());
            } else if (!this.column.hasAlias()) {
                result = this.column;
            } else {
                result = new SqlFormulaColumn(
                        this.column.getColumnName(),
                        ((SqlFormulaColumn)this.column).getParameters(),
                        ((SqlFormulaColumn)this.column).getOverClause());
            }
        }
        else if (this.column instanceof SqlOperationColumn) {
            SqlOperationColumn column = (SqlOperationColumn) this.column;

            if (alias != null) {
                // The alias-required flag comes from the builder here.
                result = new SqlOperationColumn(
                        alias,
                        (SqlOperationExpression)column.getExpr(),
                        aliasRequired);
            } else if (!this.column.hasAlias()) {
                result = this.column;
            } else {
                // Rebuilt under getColumnName() with the flag false, which is how an existing
                // alias is removed.
                result = new SqlOperationColumn(
                        column.getColumnName(),
                        (SqlOperationExpression)column.getExpr(),
                        false);
            }
        }
        else if (this.column instanceof SqlWildcardColumn) {
            // Any alias is ignored here; only the table can change.
            result = new SqlWildcardColumn((table != null) ? table : this.column.getTable());
        }
        else if (this.column instanceof SqlGeneralColumn) {
            if (alias != null) {
                result = new SqlGeneralColumn(
                        (table != null) ? table : this.column.getTable(),
                        this.column.getColumnName(),
                        alias,
                        null,
                        aliasRequired);
            } else {
                // Rebuilt from the table and column name alone, so the result is given no alias.
                result = new SqlGeneralColumn((table != null) ? table : this.column.getTable(), this.column.getColumnName());
            }
        }
        else if (this.column instanceof SqlConstantColumn) {
            // Always rebuilt with the builder's alias, even when it is null; aliasRequired is not
            // passed on.
            result = new SqlConstantColumn(alias, (SqlValueExpression)this.column.getExpr());
        }
        else if (this.column instanceof SqlDistinctFromColumn) {
            SqlDistinctFromColumn distinctFromColumn = (SqlDistinctFromColumn)this.column;

            result = new SqlDistinctFromColumn(distinctFromColumn.getColumnName(), alias,
                    distinctFromColumn.getLeft(), distinctFromColumn.getRight(), distinctFromColumn.isNotDistinct());
        }
        else {
            // Unrecognised types are returned as they are; a null column fails every instanceof
            // test and yields null.
            result = this.column;
        }

        return result;
    }
}
