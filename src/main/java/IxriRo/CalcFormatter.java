/*
 * Evaluates a mathematical or logical expression for a formatter call. params[0] is the expression
 * text, and any further parameters go to CalcExpression.evaluate as its variables. A parse failure
 * becomes a WrappedException whose message repeats the expression and puts a caret under the
 * failing column. runSelfTest evaluates fixed expressions without variables and prints whether
 * each result string matches.
 */
package IxriRo;

public class CalcFormatter implements Formatter {
    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | expr(expression[, param1][, param2]...)]' desc='Evaluates the mathematical expression.'>" +
                "<ns prefix=String " +
                "        name=http://www.vendor.example/formatters/string " +
                "/>" +
                "<input name='expression' desc='The expression.'/>" +
                "<output desc='The value of the expression.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String[] exprValues, String[] params) throws CodedException {
        // The expression itself is required, so an empty params array is rejected before params[0]
        // is read.
        if (params.length < 1) {
            throw new CodedException(StringUtils.nameOf(this), "You must set one parameter.");
        }

        String exprStr = params[0];

        // A null or empty expression is returned unchanged, so null in gives null out.
        if (StringUtils.isNullOrEmpty(exprStr)) {
            return exprStr;
        }

        try {
            // The parameters after the expression become the variables. For params
            // {"a+b","1","2"}, vars is {"1","2"}; with the expression alone it is an empty array.
            String [] vars = new String[params.length - 1];
            if (params.length > 1) {
                System.arraycopy(params, 1, vars, 0, params.length - 1);
            }
            CalcExpression expr = CalcExpression.parse(exprStr, 1);
            return expr.evaluate(vars);
        } catch (ParseException e) {
            String msg = "Invalid expression syntax.";

            if (e.getPosition() > 0) {
                // point at the failing position below the expression
                msg += StringUtils.NEWLINE + exprStr + StringUtils.NEWLINE;

                // The caret lands in the column given by the position, counting from 1: position 3
                // writes two spaces, then the caret.
                for (int i = 0; i < e.getPosition() - 1; i++) {
                    msg += " ";
                }
                msg += "^";
            }

            throw new WrappedException(msg);
        }
    }

    public static void runSelfTest(String[] args) {
        checkExpression("12+34+56+78+90", "270");
        checkExpression("-15*2+3*(1+2)", "-21");
        checkExpression("1+((2-3)*4/5%(6+7)-8)*9", "-78.2");
        checkExpression("-1--1", "0");
        checkExpression("1.1+2.2-3.3*4.4/5.5%6.6", "0.6600000000000001");
        checkExpression("~1|2&3^4", "-2");
        checkExpression("true || true && false", "true");
        checkExpression("1>=2 || 3!=4 && 5<=5", "true");
        checkExpression("1+2-3* 4/5 >=6<=7", "true");
        checkExpression("1+2-3* 4/5 >=6<=7>8 <9&&10||11& 12|13**14%15^(16+17)", "true");
        checkExpression("!!!!true+~~~~~2", "-2");
        checkExpression("3**3*2", "54");
    }

    private static void checkExpression(String expression, String expectedValue) {
        try {
            // The result is compared as an exact string, so number formatting such as
            // 0.6600000000000001 must match digit for digit.
            String result = CalcExpression.parse(expression).evaluate(null);
            if (result.equals(expectedValue)) {
                System.out.println("Passed...");
            } else {
                System.out.println("Failed:[calc:" + expression + ", expected:" + expectedValue + ", result:" + result + "]...");
            }
        } catch (ParseException e) {
            System.out.println("Failed:" + StringUtils.errorMessage(e));
        }
    }
}
