package IxriRo;

import cdata.sql.MetaInfo;
import cdata.sql.SqlFormulaColumn;

import java.util.Map;

/**
 * One column of a PIVOT (_@@@PIVOT@@@_(aggregate, IN value) AS alias): the value that the group's
 * pivot aggregate holds for the IN value; NULL when it holds none, 0 when the PIVOT counts.
 */
public class PivotNode extends BaseNode {
  private final String alias;

  public PivotNode(SqlFormulaColumn column, ConditionHolder parent) {
    super(column.getColumnName(), parent);
    this.alias = column.getAlias();
  }

  @Override
  public String getAlias() {
    return alias;
  }

  @Override
  public EvaluatorValue evaluate(EvaluatorRow row) throws Exception {
    Object cells = getLeft().getValue(row).getValue();
    Object key = getRight().getValue(row).getValue();
    if (cells instanceof Map) {
      for (Map.Entry<?, ?> cell : ((Map<?, ?>) cells).entrySet()) {
        if (cell.getKey() != null && NumericOps.compare(cell.getKey(), key, false) == 0) {
          return new PlainEvaluatorValue(cell.getValue(), getMetaInfo(-1, 0).getDataType());
        }
      }
    }
    boolean counts = getLeft() instanceof ColumnReference && StringUtil.equalsIgnoreCase(((ColumnReference) getLeft()).getColumnName(), PivotAggregateNode.COUNT_NAME);
    return counts ? new PlainEvaluatorValue(0, java.sql.Types.INTEGER) : ConstantValues.NULL_VALUE;
  }

  @Override
  public MetaInfo getMetaInfo(int index, int flags) throws Exception {
    MetaInfo m = getLeft().getMetaInfo(-1, 0);
    return new MetaInfo(index, "", "", null, null, alias, alias, m.getDataType(), 0, m.getColumnSize(), m.getPrecision(), m.getScale(), false, false, false, true, true, false, false, null, null, null);
  }
}
