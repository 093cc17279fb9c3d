/*
 * Implements a CONTAINS SQL function taking two or three arguments. It returns 1 when the text of
 * the first argument contains the text of the second and 0 otherwise, following the context's case
 * sensitivity.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class ContainsFunction extends BaseFunction {
  public ContainsFunction() {
    super("CONTAINS", Types.INTEGER, 2, 3);
  }

  @Override
  public Object evaluate(final FunctionEvaluationContext context, final Object[] args) throws Exception {
    checkArguments(args);
    // A null text yields 0, while a null search string is rejected with an error.
    if (isNull(args[0])) {
      return 0;
    }
    if (isNull(args[1])) {
      throw SqlErrors.formatError("Function", SqlErrors.format("The parameter is not a valid value."), new Object[0]);
    }
    String value = ValueConverter.getValueAsString(args[0], null);
    String substr = ValueConverter.getValueAsString(args[1], null);
    if (containsText(value, substr, context.isCaseSensitive())) {
      return 1;
    }
    return 0;
  }

  private static boolean containsText(final String text, final String section, final boolean caseSensitive) {
    if (text == null) {
      return false;
    }
    // Without case sensitivity, a match in either the lower-cased or the upper-cased forms counts.
    if (!caseSensitive) {
      boolean lowercase = text.toLowerCase().contains(section.toLowerCase());
      boolean uppercase = text.toUpperCase().contains(section.toUpperCase());
      return lowercase || uppercase;
    }
    return text.contains(section);
  }
}
