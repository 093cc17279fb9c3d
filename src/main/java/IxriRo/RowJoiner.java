package IxriRo;

/**
 * Walks the rows of a joined table for a row of the tables before it.
 */
public interface RowJoiner {
  /** The next row of current joined with the table's next row, or null when the table has no more. */
  EvaluatorRow visit(EvaluatorRow current) throws Exception;
}
