package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlFormulaColumn;

/**
 * The aggregate of a PIVOT's grouped sub-query (_@@@PIVOT_AGGREGATION@@@_): it counts the pivoted
 * values when the PIVOT counts (the column named _@@@PIVOT_COUNT_AGGREGATION@@@_), else keeps the
 * group's value.
 */
public class PivotAggregateNode extends AggregateContext {
  static final String COUNT_NAME = "_@@@PIVOT_COUNT_AGGREGATION@@@_";

  public PivotAggregateNode(SqlFormulaColumn column, ConditionHolder parent) {
    super(column, parent);
  }

  @Override
  protected ColumnValueAdapter createAdapter(ConditionNode node, AggregateOptions o) throws Exception {
    ColumnInfo meta = node == null ? null : node.getMetaInfo(-1, 0);
    if (StringUtil.equalsIgnoreCase(getAlias(), COUNT_NAME)) {
      return new CountAdapter(this, meta, o, java.sql.Types.INTEGER);
    }
    return new PassthroughColumn(this, meta, o) {
      @Override
      protected NumericValue accumulate(AggregateAccumulator accumulator, NumericValue value) {
        accumulator.setValue(value.getValue());
        accumulator.update();
        return accumulator;
      }
    };
  }
}
