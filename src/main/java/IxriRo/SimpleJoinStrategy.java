package IxriRo;

/**
 * The nested-loop join without merge optimization (a table its own query references, or merge
 * joining turned off).
 */
public class SimpleJoinStrategy extends JoinStrategy {
  public SimpleJoinStrategy(JoinHandler handler) {
    super(handler);
  }
}
