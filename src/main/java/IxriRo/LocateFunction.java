/*
 * SQL LOCATE(substring, string [, start]) returning a 1-based position. It converts between SQL's
 * 1-based start and the 0-based string helper.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class LocateFunction extends BaseFunction {

    public LocateFunction() {

        super("LOCATE", Types.INTEGER, 2, 3);

    }

    private static final StringFunctions stringFunctions = new StringFunctions();

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {

        checkArguments(args);

        if (!isNull(args[0]) && !isNull(args[1])) {

            String substr = ValueConverter.getValueAsString(args[0], null);
            String str = ValueConverter.getValueAsString(args[1], null);

            String result;
            if (args.length == 2) {

                result = stringFunctions.locate(str, new String[] { substr });

            } else {
                // Turns the 1-based start into a 0-based one, e.g. 3 becomes 2, which is then
                // passed as text.
                int start = ValueConverter.getValueAsInt(args[2], 0) - 1;

                result = stringFunctions.locate(str, new String[] { substr, start + "" });

            }
            // The helper's text result becomes an int, or -1 if it is not numeric, and adding 1
            // makes it 1-based, so -1 turns into 0.
            return ValueConverter.getValueAsInt(result, -1) + 1;

        }

        return null;

    }

}
