/*
 * A session that sets its state to 0 when built and again after each reset.
 */
package IxriRo;

public class ZeroedSession extends BaseSession {

  public ZeroedSession(Object context, Object stream) {
    super(context, stream);
    setState(0);
  }

  @Override
  public void reset() {
    super.reset();
    setState(0);
  }

}
