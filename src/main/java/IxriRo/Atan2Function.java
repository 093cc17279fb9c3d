package IxriRo;

import cdata.sql.FunctionEvaluationContext;

public class Atan2Function extends BaseFunction
{
    /**
     * Evaluation is handed entirely to this evaluator, one per function instance.
     */
    private Atan2Evaluator impl = new Atan2Evaluator();

    public Atan2Function()
    {
        super("ATAN2", 8, 2, 2);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] values) throws Exception
    {
        return impl.evaluate(context, values);
    }
}
