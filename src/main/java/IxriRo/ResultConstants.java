package IxriRo;

import java.sql.Types;

/** Constant results of sub-queries. */
final class ResultConstants {
  private ResultConstants() {
  }

  /** The value of a scalar sub-query that returned no row. */
  static final NumericResult NULL_RESULT = new NumericResult(null, Types.NULL);
}
