package IxriRo;

/**
 * Errors of the SQL-style functions: the message is a text of the function message catalog,
 * with its {0}.. placeholders filled; the code is the function's name.
 */
public class FunctionErrors {
  public static FormatterException create(String function, String message, Object... args) {
    return new FormatterException(function, StringUtils.format(message, args == null ? new Object[0] : args));
  }
}
