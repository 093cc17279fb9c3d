/*
 * Defines the ATAN2 function with a DOUBLE result type and hands each evaluate call, unchanged, to
 * the one Atan2Evaluator this instance holds.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class Atan2Function extends BaseFunction
{
    private Atan2Evaluator impl = new Atan2Evaluator();

    public Atan2Function()
    {
        super("ATAN2", Types.DOUBLE, 2, 2);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] values) throws Exception
    {
        return impl.evaluate(context, values);
    }
}
