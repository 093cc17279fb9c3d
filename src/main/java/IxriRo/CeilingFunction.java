/*
 * SQL CEILING rounds its first argument up to an integer and returns null when that argument is
 * null.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class CeilingFunction extends BaseFunction {

    public CeilingFunction() {
        super("CEILING", Types.INTEGER, 1, 255);
    }


    @Override
    public Object evaluate(FunctionEvaluationContext functionEvaluationContext, Object[] arr) throws Exception {
        checkArguments(arr);

        if(isNull(arr[0])) return null;

        // Non-numeric input falls back to 0.0. For example, 2.1 becomes 3.0 and then 3, and -2.5
        // becomes -2.
        double val = ValueConverter.getValueAsDouble(arr[0], 0.0);

        return ValueConverter.getValueAsInt(Math.ceil(val), 0);
    }

}
