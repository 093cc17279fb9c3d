package IxriRo;

/** A ComponentException passed on unchecked by a component's public methods. */
public class ComponentRuntimeException extends RuntimeException {
  public ComponentRuntimeException(ComponentException cause) {
    super(cause.getMessage(), cause);
  }
}
