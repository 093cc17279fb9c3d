/*
 * SQL GETUTCDATE with zero or one argument. With one argument it returns that argument's value as
 * a date-time; with none it defers to the current-time evaluator.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class GetUtcDateFunction extends BaseFunction {

    public GetUtcDateFunction() {

        super("GETUTCDATE", Types.TIMESTAMP, 0, 1);

    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {

        checkArguments(args);

        if (args != null && args.length > 0) {
            Object arg = args[0];

            DateTimeValue dtVal = null;
            if (arg instanceof String) {

                // A string that fails to parse is swallowed and yields a null result instead of an
                // error.
                try {
                    dtVal = DateTimeValue.parse((String) arg);
                } catch (Exception ex) {
                    // Do nothing
                }

            } else if (arg instanceof DateTimeValue) {

                dtVal = (DateTimeValue) arg;

            }

            // Arguments of any other type also give null.
            if (dtVal != null)
                return dtVal.getValue();
            else
                return null;
        } else {
            // With no argument the result is the current UTC date and time.
            return new UtcNowEvaluator().evaluate(context, args);
        }

    }

}
