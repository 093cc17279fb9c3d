/*
 * Lowercases a single string argument, passing null through, and describes itself as LOWER through
 * getInfo.
 */
package IxriRo;

public class LowerFormatter extends FunctionBase implements Formatter {
    @Override
    public String getInfo() {

        return "<rsb:info title='LOWER ( character_expression )' desc='Returns the character expression with the uppercase character data converted to lowercase.'>" +
                "<ns prefix=SqlString " +
                "        name=http://www.formatters.example/formatters/string />" +

                "<input name='character_expression' desc='The character expression.' required='true' />" +

                "<output desc='The string in lowercase.'/>" +
                "</rsb:info>";
    }

    @Override
    public String evaluate(String[] input) throws CodedException {
        // Exactly one argument is accepted; zero or two raise a coded error.
        if (input.length != 1) {
            throw FunctionErrors.create("lower", "You must set one parameter.");
        }

        if (input[0] == null) {
            return null;
        }

        // Uses the default locale, so results depend on the platform's locale settings.
        return input[0].toLowerCase();
    }
}
