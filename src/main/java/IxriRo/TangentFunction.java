/*
 * SQL TAN function taking exactly one argument: returns null for null input, otherwise the tangent
 * passed through normalizeResult.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

/**
 * Return Tangent of an angle in radians.
 */
public class TangentFunction extends BaseFunction {
    
    public TangentFunction() {
        super("TAN", Types.DOUBLE, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] parameters) throws Exception {
        checkArguments(parameters);
        if (isNull(parameters[0])) {
            return null;
        }
        double angle = ValueConverter.getValueAsDouble(parameters[0], 0.0);
        // For example, PI/4 gives about 1.0 before normalization.
        double tangent = normalizeResult(Math.tan(angle));
        return tangent;
    }
}
