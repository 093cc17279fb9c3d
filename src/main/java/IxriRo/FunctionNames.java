package IxriRo;

/** Names of the aggregate and window functions the engine evaluates itself. */
public final class FunctionNames {
  private FunctionNames() {
  }

  public static final String COUNT = "COUNT";
  public static final String COUNT_BIG = "COUNT_BIG";
  public static final String SUM = "SUM";
  public static final String AVG = "AVG";
  public static final String MIN = "MIN";
  public static final String MAX = "MAX";
  public static final String VAR = "VAR";
  public static final String VARP = "VARP";
  public static final String STDEV = "STDEV";
  public static final String STDEVP = "STDEVP";
  public static final String MEDIAN = "MEDIAN";
  public static final String GROUP_CONCAT = "GROUP_CONCAT";
  public static final String ROW_NUMBER = "ROW_NUMBER";
  public static final String RANK = "RANK";
  public static final String DENSE_RANK = "DENSE_RANK";
  public static final String NTILE = "NTILE";
  public static final String LAG = "LAG";
  public static final String LEAD = "LEAD";
  /** The value of a PIVOT cell: PIVOT_VALUE(pivot column, value column). */
  public static final String PIVOT_VALUE = "_@@@PIVOT_VALUE@@@_";
}
