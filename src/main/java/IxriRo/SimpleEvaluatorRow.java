package IxriRo;

/**
 * A free-standing evaluator row, used as a window frame's template slot.
 */
class SimpleEvaluatorRow extends EvaluatorRow {
  SimpleEvaluatorRow(int capacity) {
    super(capacity);
  }
}
