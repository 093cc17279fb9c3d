/*
 * A NEGATE formula column whose result type is taken from its first argument. The context is
 * consulted only on the first call.
 */
package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

public final class NegateFormula extends FunctionFormulaColumn {

    private ResultDataType cachedType;

    public NegateFormula(SqlFormulaColumn column, List<Expression> args) {
        super(column, "NEGATE", args);
    }

    // the result type is the type of the argument, computed once
    @Override
    public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
        // If the argument reports a null type, the lookup is repeated on the next call.
        if (cachedType == null) {
            Expression arg = getArg(0);
            cachedType = arg.getResultDataType(context);
        }

        return cachedType;
    }
}
