package IxriRo;

/**
 * A coded error of the engine and its scripts (code, message), as CodedException.
 */
public class EngineException extends CodedException {
  private static final long serialVersionUID = 1L;

  public EngineException(String code, String message) {
    super(code, message);
  }

  public EngineException(String code, String message, Throwable cause) {
    super(code, message, cause);
  }
}
