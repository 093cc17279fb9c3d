/*
 * SQL RADIANS function taking exactly one argument: converts degrees to radians and returns null
 * for a null argument.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class RadiansFunction extends BaseFunction {
    
    public RadiansFunction() {
        super("RADIANS", Types.DOUBLE, 1, 1);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] parameters) throws Exception {
        checkArguments(parameters);
        if (isNull(parameters[0])) {
            return null;
        }
        double angle = ValueConverter.getValueAsDouble(parameters[0], 0.0);
        // For example, 90 times PI/180 gives about 1.5708.
        double radians = angle * (Math.PI / 180.0);
        return radians;
    }
}
