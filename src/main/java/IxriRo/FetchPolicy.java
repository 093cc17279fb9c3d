package IxriRo;

/**
 * The fetch policy that a statement hands down the data access chain as the mode of
 * IDataAccess.executeQuery: 0 fetches every row; the bits ask for less or mark how the query came.
 */
final class FetchPolicy {
  /** Only the result's columns are wanted (describe, prepare); no rows are read. */
  public static final int SCHEMA_ONLY = 1;
  /** One row is enough. */
  public static final int SINGLE_ROW = 2;
  /** The SQL is handed to the source as it is. */
  public static final int PASSTHROUGH = 4;
  /** The rows are fetched ahead, before the parameters are known. */
  public static final int PREFETCH = 8;

  private FetchPolicy() {
  }

  public static boolean isSchemaOnly(int policy) {
    return (policy & SCHEMA_ONLY) != 0;
  }

  public static boolean isMetadataOnly(int policy) {
    return isSchemaOnly(policy);
  }

  /** A discovery fetch only learns the result's shape. */
  public static boolean isDiscovery(int policy) {
    return isSchemaOnly(policy);
  }

  public static boolean isSingleRow(int policy) {
    return (policy & SINGLE_ROW) != 0;
  }

  public static boolean isPassthrough(int policy) {
    return (policy & PASSTHROUGH) != 0;
  }

  public static boolean isPrefetchable(int policy) {
    return (policy & PREFETCH) != 0;
  }
}
