package IxriRo;

public class ResultListener {

  /**
   * Does nothing here; a subclass can override it to handle a connection.
   */
  public void visit(JdbcConnection c) {
  }

}
