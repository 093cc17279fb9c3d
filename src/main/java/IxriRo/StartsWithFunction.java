/*
 * Implements a STARTSWITH function. evaluate checks that exactly two arguments were given, then
 * passes the expression to a shared StartsWithFormatter along with the prefix and the result
 * strings "1" and "0".
 */
package IxriRo;

public class StartsWithFunction extends FunctionBase implements Formatter  {
    /**
     * Created once and shared by every instance of this class.
     */
    private static final StartsWithFormatter helper = new StartsWithFormatter();

    @Override
    public String getInfo() {
        return "<rsb:info title='STARTSWITH(character_expression, character_prefix)' desc='Returns 1 if character_expression starts with character_prefix; " +
                "otherwise, 0.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='character_expression' desc='The character expression.' req='true'/><input name='character_prefix' " +
                "desc='The character prefix to search for.' req='true'/><output desc='Returns 1 if character_expression starts with character_prefix; otherwise, 0.' xs:type='int'" +
                "/></rsb:info>";
    }

    @Override
    public String evaluate(String[] strArray) throws EngineException {
        // Any other count, including zero, is rejected before the array is indexed.
        if (strArray.length != 2) {
            throw FunctionErrors.create(StringUtils.getFunctionName(this), "Two parameters are required.", new Object[0]);
        }

        // For example, ("abc", "ab") passes "abc" with {"ab", "1", "0"}.
        return helper.format(strArray[0], new String[]{strArray[1], "1", "0"});
    }

}
