package IxriRo;

/** The checked error of a component's engine. */
public class ComponentException extends Exception {
  public ComponentException(String message) {
    super(message);
  }
}
