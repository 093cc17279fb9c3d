package IxriRo;

import cdata.sql.SqlFormulaColumn;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The aggregate of a PIVOT's grouped sub-query (_@@@PIVOT_AGGREGATION@@@_): its two children are
 * PIVOT_VALUE's pivot column and value, and a group's value maps each pivot value to its value. The
 * column is named _@@@PIVOT_COUNT_AGGREGATION@@@_ when the PIVOT counts.
 */
public class PivotAggregateNode extends AggregateContext {
  static final String COUNT_NAME = "_@@@PIVOT_COUNT_AGGREGATION@@@_";

  public PivotAggregateNode(SqlFormulaColumn column, ConditionHolder parent) {
    super(column, parent);
  }

  @Override
  protected EvaluatorValue argumentValue(EvaluatorRow input) throws Exception {
    return new PlainEvaluatorValue(new Object[] {getLeft().getValue(input).getValue(), getRight().getValue(input).getValue()}, java.sql.Types.JAVA_OBJECT);
  }

  @Override
  protected ColumnValueAdapter createAdapter(ConditionNode node, EvaluatorContext o) throws Exception {
    return new PassthroughColumn(this, getRight() == null ? null : getRight().getMetaInfo(-1, 0), o) {
      @Override
      @SuppressWarnings("unchecked")
      protected EvaluatorValue accumulate(AggregateAccumulator accumulator, EvaluatorValue value) {
        if (accumulator.getValue() == null) accumulator.setValue(new LinkedHashMap<Object, Object>());
        Object[] cell = (Object[]) value.getValue();
        ((Map<Object, Object>) accumulator.getValue()).put(cell[0], cell[1]);
        accumulator.update();
        return accumulator;
      }
    };
  }
}
