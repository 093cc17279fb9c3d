package IxriRo;

/**
 * A free-standing evaluator row, used as a window frame's template slot.
 */
class SimpleAggregateState extends EvaluatorRow {
  SimpleAggregateState(int capacity) {
    super(capacity);
  }
}
