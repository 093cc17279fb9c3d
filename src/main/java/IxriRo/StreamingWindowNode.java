package IxriRo;

import cdata.sql.SqlFormulaColumn;

import java.sql.Timestamp;
import java.util.List;

/**
 * A stream window of GROUP BY: TumblingWindow(unit, size, time) or HoppingWindow(unit, size, hop,
 * time). A row's value is the start of the (latest) window its time falls in, counted from the
 * epoch in steps of the window's size (tumbling) or hop (hopping).
 */
public class StreamingWindowNode extends BaseNode {
  private final SqlFormulaColumn column;

  private StreamingWindowNode(SqlFormulaColumn column, ConditionHolder parent) {
    super(column.getColumnName(), parent);
    this.column = column;
  }

  public static ConditionNode create(SqlFormulaColumn column, ConditionHolder parent) {
    return new StreamingWindowNode(column, parent);
  }

  public SqlFormulaColumn getColumn() {
    return column;
  }

  private static long unitMillis(String unit) {
    switch (unit.toLowerCase()) {
      case "millisecond": case "ms": return 1L;
      case "second": case "ss": case "s": return 1000L;
      case "minute": case "mi": case "n": return 60_000L;
      case "hour": case "hh": return 3_600_000L;
      case "day": case "dd": case "d": return 86_400_000L;
      default: throw new IllegalArgumentException("Unknown window unit: " + unit);
    }
  }

  @Override
  public EvaluatorValue evaluate(EvaluatorRow row) throws Exception {
    List<ConditionNode> args = getChildren();
    boolean hopping = StringUtil.equalsIgnoreCase(column.getColumnName(), "HoppingWindow");
    int timeIndex = hopping ? 3 : 2;
    if (args == null || args.size() <= timeIndex) return ConstantValues.NULL_VALUE;
    Object time = args.get(timeIndex).getValue(row).getValue();
    if (time == null) return ConstantValues.NULL_VALUE;
    long millis = time instanceof java.util.Date ? ((java.util.Date) time).getTime()
        : time instanceof DateTimeValue ? ((DateTimeValue) time).toDate().getTime() : Timestamp.valueOf(time.toString()).getTime();
    long unit = unitMillis(String.valueOf(args.get(0).getValue(row).getValue()));
    long step = ((Number) args.get(hopping ? 2 : 1).getValue(row).getValue()).longValue() * unit;
    return new PlainEvaluatorValue(new Timestamp(Math.floorDiv(millis, step) * step), java.sql.Types.TIMESTAMP);
  }
}
