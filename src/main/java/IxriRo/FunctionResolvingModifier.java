package IxriRo;

import cdata.sql.IFunctionResolver;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlModifier;

import java.util.List;

/**
 * A modifier that rewrites columns and formula columns using function transformation rules.
 */
public final class FunctionResolvingModifier extends SqlModifier {
    /**
     * Rules are tried in list order, and the first accepted rewrite wins.
     */
    private final List<ColumnRewriter> rules;
    private IFunctionResolver functionResolver;

    /**
     * Create an instance of function resolving modifier.
     * @param functionRules
     *             function transformation rules.
     *
     */
    public FunctionResolvingModifier(List<ColumnRewriter> functionRules) {
        this.rules = functionRules;
    }

    public FunctionResolvingModifier(List<ColumnRewriter> functionRules,
                                      IFunctionResolver resolver) {
        this.rules = functionRules;
        this.functionResolver = resolver;
    }

    @Override
    protected SqlExpression modifyExpression(SqlExpression expr) throws Exception {
        // Only formula columns are rewritten here, and only by FormulaRule entries. Other rules
        // apply in modifyColumn.
        if (expr instanceof SqlFormulaColumn) {
            for(ColumnRewriter rule:rules) {
                if (rule instanceof FormulaRule) {

                    FormulaRule frule = (FormulaRule) rule;

                    // Each rule gets a fresh context that carries the current clause.
                    RuleContext context = new RuleContext();
                    context.clause=clause;

                    SqlColumn formula = (SqlColumn)expr;

                    if (frule.matches(formula, context)) {

                        SqlExpression res = frule.apply(formula, context);

                        // A rewrite is kept when isRewriteRejected returns false. When it returns
                        // true, the remaining rules are tried.
                        if (!isRewriteRejected(formula, res)) {
                            expr = res;
                            break;
                        }
                    }
                }
            }
        }
        // The base modifier then processes the rewritten expression, not the original.
        return super.modifyExpression(expr);
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
        for(ColumnRewriter rule:rules) {

            if (rule instanceof FormulaRule) {
                FormulaRule frule = (FormulaRule) rule;

                RuleContext context = new RuleContext();
                context.clause=clause;

                if (frule.matches(column, context)) {

                    // A FormulaRule applied to a column must return an SqlColumn, or the cast
                    // throws ClassCastException.
                    SqlColumn newcol = (SqlColumn)frule.apply(column, context);

                    if (!isRewriteRejected(column, newcol)) {
                        column = newcol;
                        break;
                    }
                }
            } else {
                // Non-formula rules match and apply without a context.
                if (rule.matches(column)) {

                    SqlColumn newcol = (SqlColumn)rule.rewrite(column);

                    if (!isRewriteRejected(column, newcol)) {
                        column = newcol;
                        break;
                    }
                }
            }
        }

        return super.modifyColumn(column);
    }

    /**
     * Returns true when the rewritten expression uses a function that is not supported server side,
     * in which case the rewrite is rejected.
     */
    private boolean isRewriteRejected(SqlColumn col, SqlExpression newcol) throws Exception {
        boolean res = true;

        if (isExcluded(col)) return true;

        // Without a resolver, or when the result is not a formula, the rewrite is always accepted.
        // Otherwise it is rejected unless the resolver reports a server-side function.
        if (functionResolver != null && newcol instanceof SqlFormulaColumn) {
            if (functionResolver.resolveFunction((SqlFormulaColumn)newcol, false).isServerSideFunction()) {
                res = false;
            }
        } else {
            res = false;
        }

        return res;
    }

    /**
     * Validate if a column should be excluded from transformation.
     * @param column
     *            The column under validation
     * @return True if it matches one of transformation exclusion rule.
     */
    private boolean isExcluded(SqlColumn column) {
        for(ColumnRewriter rule:ExclusionRules.RULES) {
            if (rule.matches(column))
                return true;
        }

        return false;
    }
}
