package IxriRo;

import java.util.List;

/**
 * A node of the SELECT evaluator that gives a value for each row: a column, a constant, a
 * function, an aggregate or a condition.
 */
public interface ConditionNode extends ConditionHolder {
  void initialize(EvaluatorContext options) throws Exception;

  /** Folds the node to a constant where its children allow it, once they are prepared. */
  void evaluate(EvaluatorContext options) throws Exception;

  /** The node's value when it is the same in every row, else null. */
  EvaluatorValue getConstantValue();

  /** The node's value in the given row. */
  EvaluatorValue evaluateValue(EvaluatorRow row) throws Exception;

  EvaluatorValue getValue(EvaluatorRow row) throws Exception;

  EvaluatorValue getRawValue(EvaluatorRow row) throws Exception;

  /** The nodes this one reads: its children, or itself for a leaf. */
  List<ConditionHolder> getSources();

  boolean isInCondition();

  boolean isInsideAggregate();

  boolean isVisible();

  boolean isComputed();
}
