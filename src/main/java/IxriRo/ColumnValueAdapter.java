package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorRecord;

/**
 * The value adapter of an aggregate or window column (AggregateContext): it keeps one accumulator
 * per group or frame slot in the evaluator's rows, adds each input value to it and gives the
 * column's result and result type. Subclasses choose the accumulator (getAccumulator), how a value
 * is added (accumulate) and the final value (getResult); the default keeps the last value.
 */
public abstract class ColumnValueAdapter {
  private final AggregateContext context;
  private final ColumnInfo columnInfo;
  private final EvaluatorContext options;

  protected ColumnValueAdapter(AggregateContext context, ColumnInfo columnInfo, EvaluatorContext options) {
    this.context = context;
    this.columnInfo = columnInfo;
    this.options = options;
  }

  public AggregateContext getContext() {
    return context;
  }

  public ColumnInfo getColumnInfo() {
    return columnInfo;
  }

  public EvaluatorContext getOptions() {
    return options;
  }

  /** The accumulator in the row's cell at index; past the row's end or in an empty cell a new one. */
  protected AggregateAccumulator getAccumulator(EvaluatorRow state, int index, boolean create) {
    return state.size() <= index || state.valueAt(index) == null ? new AggregateAccumulator() : (AggregateAccumulator) state.valueAt(index);
  }

  /** Adds value to the accumulator and returns the running value. */
  protected EvaluatorValue accumulate(AggregateAccumulator accumulator, EvaluatorValue value) throws Exception {
    accumulator.setValue(value.getValue());
    accumulator.update();
    return accumulator;
  }

  /** The column's value from the running value. */
  protected Object getResult(EvaluatorValue value) {
    return value.getValue();
  }

  /**
   * Adds value to the accumulator in the row's cell at index (created when the row has none yet)
   * and keeps the running value in that cell.
   */
  public EvaluatorValue add(EvaluatorRow state, int index, EvaluatorValue value) throws Exception {
    AggregateAccumulator accumulator = getAccumulator(state, index, true);
    EvaluatorValue result = accumulate(accumulator, value);
    state.set(index, result);
    return result;
  }

  /** The column's value from the running value in the row's cell at index; NULL when there is none. */
  public Object getResult(EvaluatorRow state, int index) {
    if (state.size() <= index || state.valueAt(index) == null || state.valueAt(index).isNull()) {
      return null;
    }
    EvaluatorValue value = state.valueAt(index);
    if (value instanceof VarianceAccumulator) {
      // VARP and STDEVP take the population variance, VAR and STDEV the sample variance.
      String name = context.getFunctionName();
      value = ((VarianceAccumulator) value).getVariance(name != null && name.toUpperCase().endsWith("P"));
    }
    return getResult(value);
  }

  /** Checks the call: name, its argument, FILTER, the OVER ORDER BY, DISTINCT. Any call is valid by default. */
  public void validateArguments(String name, ConditionHolder argument, ConditionHolder filter, ConditionHolder orderBy, boolean distinct) throws Exception {
  }

  protected void reportMissingOrderBy(String name) throws Exception {
    requireOrderBy(name);
  }

  protected void reportDistinctNotAllowed(String name) throws Exception {
    throw DriverErrors.toDriverException(new ErrorRecord(393217, "DISTINCT is not allowed in the function '" + name + "'"));
  }

  protected void reportWindowFrameNotAllowed(String name) throws Exception {
    throw DriverErrors.toDriverException(new ErrorRecord(393217, "A window frame is not allowed in the function '" + name + "'"));
  }

  /** The error of a window function or frame that needs an ORDER BY in its OVER clause. */
  public static void requireOrderBy(String name) throws Exception {
    throw DriverErrors.toDriverException(new ErrorRecord(393217, "The function '" + name + "' must have an OVER clause with ORDER BY."));
  }

  /** The row count of the partition that the window column's current row is in. */
  protected int getPartitionRowCount() throws Exception {
    return ((WindowAggregateNode) context).getRowLimit();
  }

  /** The JDBC type of the argument's values; NULL when the call has no argument column (COUNT(*)). */
  public int getDataType() {
    return columnInfo == null ? java.sql.Types.NULL : columnInfo.getDataType();
  }

  /** The JDBC type the running values are combined in. */
  protected int getTargetType() {
    return getDataType();
  }

  /** The type's default precision on the connection when useDefault, else the argument's. */
  public int getPrecision(int type, boolean useDefault) {
    return useDefault || columnInfo == null ? defaultSizes(type)[1] : columnInfo.getPrecision();
  }

  /** The type's default column size on the connection when useDefault, else size. */
  public int getColumnSize(int type, int size, boolean useDefault) {
    return useDefault ? defaultSizes(type)[0] : size;
  }

  public boolean isSigned() {
    return DataTypes.isNumeric(getDataType());
  }

  private int[] defaultSizes(int type) {
    return DataTypes.getDefaultSizes(options == null ? null : options.getEnvironment(), type, null, null, null, false);
  }
}
