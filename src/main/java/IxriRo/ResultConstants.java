package IxriRo;

import java.sql.Types;

/** Constant results of sub-queries. */
final class ResultConstants {
  private ResultConstants() {
  }

  /** The value of a scalar sub-query that returned no row. */
  static final PlainEvaluatorValue NULL_RESULT = new PlainEvaluatorValue(null, Types.NULL);
}
