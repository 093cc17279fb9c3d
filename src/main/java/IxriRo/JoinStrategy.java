package IxriRo;

/**
 * A nested-loop join: each row of the joined table (through its JoinHandler) is joined to the
 * current row.
 */
public class JoinStrategy implements RowJoiner {
  private final JoinHandler handler;

  public JoinStrategy(JoinHandler handler) {
    this.handler = handler;
  }

  protected JoinHandler getHandler() {
    return handler;
  }

  @Override
  public EvaluatorRow visit(EvaluatorRow current) throws Exception {
    EvaluatorRow next = handler.getLeftTable();
    return next == null ? null : handler.joinTables(next, current);
  }
}
