package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.SqlFormulaColumn;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An aggregate column of the SELECT evaluator (SUM, AVG, COUNT ... over a group; the window
 * functions extend it as WindowAggregateNode). Its children are the function's arguments (and, for a
 * window, its PARTITION BY and ORDER BY nodes). The running value of a group lives in the group
 * row's cell at the column's index, where the value adapter adds each input row's argument.
 */
public class AggregateContext extends BaseNode implements StatefulTarget {
  private final SqlFormulaColumn column;
  private ColumnValueAdapter adapter;
  private int index = -1;
  private EvaluatorRow boundRow;
  private boolean outer;
  private ConditionHolder partitionClause;
  private ConditionHolder orderClause;
  private boolean rowsFrame;
  private EvaluatorRow attached;
  private boolean open;
  private boolean dirty;
  private boolean countsRows;

  public AggregateContext(SqlFormulaColumn column, ConditionHolder parent) {
    super(column == null ? null : column.getColumnName(), parent);
    this.column = column;
  }

  public AggregateContext(ConditionHolder parent) {
    this(null, parent);
  }

  public SqlFormulaColumn getColumn() {
    return column;
  }

  public String getFunctionName() {
    return column == null || column.getColumnName() == null ? "" : column.getColumnName();
  }

  @Override
  public String getAlias() {
    return column == null || column.getAlias() == null ? getFunctionName() : column.getAlias();
  }

  public ColumnValueAdapter getAdapter() {
    return adapter;
  }

  // ---- arguments ----

  public List<ConditionNode> getArguments() {
    return getChildren();
  }

  /** Replaces an argument; a null old argument adds, a null replacement removes. */
  protected void replaceArgument(ConditionNode old, ConditionNode replacement) throws Exception {
    if (old == null) {
      addChild(null, replacement);
    } else if (replacement == null) {
      removeChild(old);
    } else {
      replaceChild(old, replacement);
    }
  }

  /** COUNT(*): the star becomes the table's columns, and the aggregate counts rows. */
  @Override
  public void expandChild(ConditionNode child, ColumnReference replacement) throws Exception {
    countsRows = true;
    super.expandChild(child, replacement);
  }

  /** This node and its arguments, the window clauses left out. */
  public List<ConditionHolder> collectNodes(List<ConditionHolder> nodes) {
    if (nodes == null) nodes = new ArrayList<ConditionHolder>();
    nodes.add(this);
    if (getChildren() != null) {
      for (ConditionNode c : getChildren()) {
        if (!c.isOrderClause() && !c.isPartitionClause()) nodes.add(c);
      }
    }
    return nodes;
  }

  // ---- kind ----

  @Override
  public boolean isAggregate() {
    return true;
  }

  @Override
  public boolean isDistinct() {
    return column != null && column.isDistinct();
  }

  /** One value per group. */
  public boolean isScalar() {
    return true;
  }

  public boolean isPushable() {
    return true;
  }

  public boolean isWindowed() {
    return false;
  }

  /** The function ranks rows, so its OVER clause needs its ORDER BY. */
  public boolean requiresOrder() {
    String n = getFunctionName();
    return StringUtil.equalsIgnoreCase(n, FunctionNames.ROW_NUMBER) || StringUtil.equalsIgnoreCase(n, FunctionNames.RANK)
        || StringUtil.equalsIgnoreCase(n, FunctionNames.DENSE_RANK) || StringUtil.equalsIgnoreCase(n, FunctionNames.NTILE)
        || StringUtil.equalsIgnoreCase(n, FunctionNames.LAG) || StringUtil.equalsIgnoreCase(n, FunctionNames.LEAD);
  }

  public boolean hasWindowFrame() {
    return column != null && column.getOverClause() != null && column.getOverClause().getFrameClause() != null;
  }

  /** The value options the adapters format with. */
  public EvaluatorContext getFormatSettings() {
    return getEvaluatorContext();
  }

  // ---- preparation ----

  @Override
  public void initialize(EvaluatorContext o) throws Exception {
    super.initialize(o);
    ConditionNode argument = null;
    if (getArguments() != null) {
      for (ConditionNode a : getArguments()) {
        if (!a.isOrderClause() && !a.isPartitionClause()) {
          argument = a;
          break;
        }
      }
    }
    adapter = createAdapter(argument, o);
    adapter.validateArguments(getFunctionName(), argument, null, orderClauseOf(), isDistinct());
  }

  private ConditionHolder orderClauseOf() {
    if (orderClause != null) return orderClause;
    if (getChildren() != null) {
      for (ConditionNode c : getChildren()) {
        if (c.isOrderClause()) return c;
      }
    }
    return null;
  }

  /** The window's PARTITION BY and ORDER BY nodes, and whether its frame counts rows. */
  protected void setWindow(ConditionHolder partition, ConditionHolder order, boolean rows) {
    this.partitionClause = partition;
    this.orderClause = order;
    this.rowsFrame = rows;
  }

  protected void complete() {
    open = true;
  }

  /** The adapter that adds the argument values of the function. */
  protected ColumnValueAdapter createAdapter(ConditionNode node, EvaluatorContext o) throws Exception {
    MetaInfo meta = node == null ? null : node.getMetaInfo(-1, 0);
    String n = getFunctionName().toUpperCase();
    switch (n) {
      case FunctionNames.SUM:
        return new SumAdapter(this, meta, o);
      case FunctionNames.GROUP_CONCAT:
        return new GroupConcatAdapter(this, meta, o);
      case FunctionNames.VAR:
      case FunctionNames.VARP:
        return new VarianceAdapter(this, meta, o);
      case FunctionNames.STDEV:
      case FunctionNames.STDEVP:
        return new StandardDeviationAdapter(this, meta, o);
      case FunctionNames.COUNT:
      case FunctionNames.COUNT_BIG:
        return new CountAdapter(this, meta, o, n.equals(FunctionNames.COUNT) ? Types.INTEGER : Types.BIGINT);
      case FunctionNames.MIN:
        return new ExtremeAdapter(this, meta, o, -1);
      case FunctionNames.MAX:
        return new ExtremeAdapter(this, meta, o, 1);
      case FunctionNames.AVG:
        return new AverageAdapter(this, meta, o);
      case FunctionNames.MEDIAN:
        return new MedianAdapter(this, meta, o);
      default:
        return new PassthroughColumn(this, meta, o);
    }
  }

  // ---- evaluation ----

  protected void setIndex(int index) {
    this.index = index;
  }

  /** The cell of the bound row that holds the running value. */
  protected int getIndex() {
    return index >= 0 ? index : getResultIndex();
  }

  /** The cell of a result row that holds this column. */
  public int getResultIndex() {
    return getPosition();
  }

  /** The row whose cell holds the running value that computeResult adds to. */
  protected void bindRow(EvaluatorRow row, boolean outer) {
    this.boundRow = row;
    this.outer = outer;
  }

  protected EvaluatorRow getBoundRow() {
    return boundRow;
  }

  /** Whether each row must get its own copy of the running value. */
  public boolean needsCopy() {
    return false;
  }

  public boolean isBatched() {
    return false;
  }

  /** Called before the rows of a pass are added. */
  protected void prepare() throws Exception {
  }

  public void setRowOffset(int offset) {
  }

  /** The argument's value in the input row. */
  protected EvaluatorValue argumentValue(EvaluatorRow input) throws Exception {
    List<ConditionNode> args = getArguments();
    if (countsRows) return TriState.TRUE;
    if (args == null) return ConstantValues.NULL_VALUE;
    for (ConditionNode a : args) {
      if (a.isOrderClause() || a.isPartitionClause()) continue;
      // COUNT(*) counts rows: the star stands for a value that is never NULL.
      if (a instanceof ColumnReference && "*".equals(((ColumnReference) a).getColumnName())) return TriState.TRUE;
      return a.getValue(input);
    }
    return ConstantValues.NULL_VALUE;
  }

  protected List<EvaluatorValue> argumentValues(EvaluatorRow input) throws Exception {
    List<EvaluatorValue> values = new ArrayList<EvaluatorValue>();
    if (getArguments() != null) {
      for (ConditionNode a : getArguments()) {
        if (!a.isOrderClause() && !a.isPartitionClause()) values.add(a.getValue(input));
      }
    }
    return values;
  }

  /**
   * Adds the argument's value in input (null: the value the window stored) to the bound row's
   * running value. Aggregates skip NULL arguments, as SQL does.
   */
  protected EvaluatorValue computeResult(EvaluatorRow input) throws Exception {
    EvaluatorValue value = argumentValue(input);
    if ((value == null || value.isNull()) && !requiresOrder()) {
      return boundRow.size() > getIndex() ? boundRow.valueAt(getIndex()) : ConstantValues.NULL_VALUE;
    }
    if (isDistinct() && isSeen(value)) {
      return boundRow.valueAt(getIndex());
    }
    return adapter.add(boundRow, getIndex(), value);
  }

  /** DISTINCT: the values already added for the bound row, kept beside its running value. */
  private final java.util.IdentityHashMap<EvaluatorRow, java.util.HashSet<EvaluatorValue>> distinctValues = new java.util.IdentityHashMap<EvaluatorRow, java.util.HashSet<EvaluatorValue>>();

  private boolean isSeen(EvaluatorValue value) {
    java.util.HashSet<EvaluatorValue> seen = distinctValues.get(boundRow);
    if (seen == null) {
      seen = new java.util.HashSet<EvaluatorValue>();
      distinctValues.put(boundRow, seen);
    }
    return !seen.add(new PlainEvaluatorValue(value.getValue()));
  }

  /** Adds row's argument value into the running value of the group row at cell index. */
  public EvaluatorValue evaluateAt(EvaluatorRow groupRow, EvaluatorRow row, int index) throws Exception {
    setIndex(index);
    bindRow(groupRow, true);
    return computeResult(row);
  }

  /** The column's value in a result row: the adapter's result from the running value there. */
  @Override
  public EvaluatorValue evaluate(EvaluatorRow row) throws Exception {
    if (row == null || adapter == null) return ConstantValues.NULL_VALUE;
    Object v = adapter.getResult(row, getResultIndex());
    if (v == null && adapter instanceof CountAdapter) {
      // COUNT over no rows is 0, not NULL.
      v = ((CountAdapter) adapter).getResult(new PlainEvaluatorValue(0L));
    }
    return v == null ? ConstantValues.NULL_VALUE : new PlainEvaluatorValue(v, getMetaInfo(-1, 0).getDataType());
  }

  @Override
  public MetaInfo getMetaInfo(int index, int flags) throws Exception {
    String name = getAlias();
    int type;
    String n = getFunctionName().toUpperCase();
    if (n.equals(FunctionNames.COUNT)) type = Types.INTEGER;
    else if (n.equals(FunctionNames.COUNT_BIG) || requiresOrder() && !n.equals(FunctionNames.LAG) && !n.equals(FunctionNames.LEAD)) type = Types.BIGINT;
    else if (n.startsWith("VAR") || n.startsWith("STDEV")) type = Types.DOUBLE;
    else if (n.equals(FunctionNames.GROUP_CONCAT)) type = Types.VARCHAR;
    else if (adapter != null && adapter.getColumnInfo() != null) type = adapter.getDataType();
    else type = Types.VARCHAR;
    if (n.equals(FunctionNames.AVG) && DataTypes.isNumeric(type) && type != Types.DOUBLE && type != Types.FLOAT && type != Types.REAL) type = Types.DECIMAL;
    return new MetaInfo(index, "", "", null, null, name, name, type, 0, 38, 38, type == Types.DECIMAL ? 10 : 0, false, false, false, true, true, false, false, null, null, null);
  }

  // ---- StatefulTarget ----

  @Override
  public void setAttached(EvaluatorRow state, boolean on) {
    this.attached = on ? state : null;
    this.dirty = on;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  /** COUNT(*) reads a star: the aggregate takes whole rows. */
  @Override
  public boolean isDirty() {
    return dirty || StringUtil.equalsIgnoreCase(getFunctionName(), FunctionNames.COUNT) || StringUtil.equalsIgnoreCase(getFunctionName(), FunctionNames.COUNT_BIG);
  }

  // ---- the adapters of the plain aggregates ----

  /** COUNT and COUNT_BIG: the number of non-NULL arguments. */
  static class CountAdapter extends ColumnValueAdapter {
    private final int type;

    CountAdapter(AggregateContext context, ColumnInfo info, EvaluatorContext options, int type) {
      super(context, info, options);
      this.type = type;
    }

    @Override
    protected EvaluatorValue accumulate(AggregateAccumulator accumulator, EvaluatorValue value) {
      accumulator.update();
      accumulator.setValue(accumulator.getCount());
      return accumulator;
    }

    @Override
    protected Object getResult(EvaluatorValue value) {
      long n = ((Number) value.getValue()).longValue();
      return type == Types.INTEGER ? (Object) (int) n : (Object) n;
    }

    @Override
    public int getDataType() {
      return type;
    }
  }

  /** MIN (sign -1) and MAX (sign 1). */
  static class ExtremeAdapter extends ColumnValueAdapter {
    private final int sign;

    ExtremeAdapter(AggregateContext context, ColumnInfo info, EvaluatorContext options, int sign) {
      super(context, info, options);
      this.sign = sign;
    }

    @Override
    protected EvaluatorValue accumulate(AggregateAccumulator accumulator, EvaluatorValue value) throws Exception {
      if (accumulator.isEmpty() || sign * value.compareTo(accumulator, getOptions()) > 0) {
        accumulator.setValue(value.getValue());
      }
      accumulator.update();
      return accumulator;
    }
  }

  /** AVG: the running sum over the count. */
  static class AverageAdapter extends ColumnValueAdapter {
    AverageAdapter(AggregateContext context, ColumnInfo info, EvaluatorContext options) {
      super(context, info, options);
    }

    @Override
    protected EvaluatorValue accumulate(AggregateAccumulator accumulator, EvaluatorValue value) throws Exception {
      accumulator.setValue(accumulator.isEmpty() ? value.getValue() : NumericOps.add(accumulator, value, getOptions()).getValue());
      accumulator.update();
      return accumulator;
    }

    @Override
    protected Object getResult(EvaluatorValue value) {
      return NumericOps.divide(value, ((AggregateAccumulator) value).getCount()).getValue();
    }
  }

  /** MEDIAN: the middle of the sorted values, or the mean of the two middle ones. */
  static class MedianAdapter extends ColumnValueAdapter {
    MedianAdapter(AggregateContext context, ColumnInfo info, EvaluatorContext options) {
      super(context, info, options);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected EvaluatorValue accumulate(AggregateAccumulator accumulator, EvaluatorValue value) {
      if (accumulator.getValue() == null) accumulator.setValue(new ArrayList<Object>());
      ((List<Object>) accumulator.getValue()).add(value.getValue());
      accumulator.update();
      return accumulator;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object getResult(EvaluatorValue value) {
      List<Object> values = new ArrayList<Object>((List<Object>) value.getValue());
      Collections.sort(values, (a, b) -> NumericOps.compare(a, b, false));
      int n = values.size();
      if (n % 2 == 1) return values.get(n / 2);
      return NumericOps.divide(NumericOps.add(new PlainEvaluatorValue(values.get(n / 2 - 1)), new PlainEvaluatorValue(values.get(n / 2)), null), 2).getValue();
    }
  }
}
