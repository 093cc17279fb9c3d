package IxriRo;

import java.sql.Types;

/** Shared constant values of the evaluator. */
public final class ConstantValues {
  private ConstantValues() {
  }

  public static final NumericValue NULL_VALUE = new NumericResult(null, Types.NULL);
}
