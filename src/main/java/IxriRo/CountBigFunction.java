/*
 * Defines the COUNT_BIG aggregate, handing its name, BIGINT result type and distinct flag to the
 * base aggregate class.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

class CountBigFunction extends BaseAggregateFunction {
    public CountBigFunction(final boolean distinct) {
        super("COUNT_BIG", Types.BIGINT, distinct);
    }

    @Override
    public Object evaluate(final FunctionEvaluationContext context, final Object[] args) throws Exception {
        // Ignores the context and arguments and yields 1 on every call.
        return 1;
    }
}
