package IxriRo;

/**
 * The type of an arithmetic result of two JDBC types: a text type makes VARCHAR; else the wider
 * of the two numeric types (DOUBLE, REAL/FLOAT, DECIMAL/NUMERIC, BIGINT, INTEGER, SMALLINT,
 * TINYINT); any other pair keeps the left type.
 */
class DataTypePromoter {
  private static final int[] ORDER = {-6, 5, 4, -5, 2, 3, 7, 6, 8};

  static int promote(int left, int right) {
    if (isText(left) || isText(right)) return 12;
    int l = rank(left);
    int r = rank(right);
    if (l < 0 || r < 0) return left;
    return r > l ? right : left;
  }

  private static boolean isText(int type) {
    return type == 1 || type == 12 || type == -1 || type == -9 || type == -15 || type == -16;
  }

  private static int rank(int type) {
    for (int i = 0; i < ORDER.length; i++) {
      if (ORDER[i] == type) return i;
    }
    return -1;
  }
}
