package IxriRo;

/**
 * An error of a script (code, message), with the script node it arose at when one is known.
 */
public class ScriptException extends CodedException {
  private static final long serialVersionUID = 1L;
  private final transient Object node;

  public ScriptException(String code, String message) {
    this(code, message, null);
  }

  public ScriptException(String code, String message, Object node) {
    super(code, message);
    this.node = node;
  }

  /** The script node (an XmlNode) the error arose at, or null. */
  public Object getNode() {
    return node;
  }
}
