package IxriRo;

import java.sql.Types;

/** Shared constant values of the evaluator. */
public final class ConstantValues {
  private ConstantValues() {
  }

  public static final EvaluatorValue NULL_VALUE = new PlainEvaluatorValue(null, Types.NULL);
}
