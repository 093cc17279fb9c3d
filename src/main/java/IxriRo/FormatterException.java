package IxriRo;

/**
 * The error of a formatter or of a SQL-style function used as one; the code is the function name.
 */
public class FormatterException extends EngineException {
  private static final long serialVersionUID = 1L;

  public FormatterException(String code, String message) {
    super(code, message);
  }
}
