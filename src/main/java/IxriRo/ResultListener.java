package IxriRo;

public class ResultListener {

  /**
   * Does nothing here; a subclass can override it to handle a connection.
   */
  public void visit(JdbcConnection c) {
  }

  /**
   * Does nothing here; a subclass can override it to receive the flags that a ResultCollector
   * forwards.
   */
  public void notifyFlags(int intent, int kind, boolean[] ex) {
  }

  /**
   * Does nothing here; a subclass can override it to receive the events that a ResultCollector
   * forwards.
   */
  public void notifyEvent(int currentNode, String errorMessage, String errorType, long scope, String jobId, String timestamp, String scriptId) {
  }

}
