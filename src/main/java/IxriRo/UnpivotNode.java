package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The UNPIVOT marker column (_@@@UNPIVOT@@@_(value name, pivot name, IN columns...)) of a table
 * with an UNPIVOT clause; its children are the IN columns. It stands for two result columns, the
 * pivot column (an IN column's name) and the value column (its value), and a row gives one result
 * row for each IN column whose value isn't NULL.
 */
public class UnpivotNode extends BaseNode {
  private final List<String> names = new ArrayList<String>();

  public UnpivotNode(SqlFormulaColumn column, ConditionHolder parent) {
    super(column.getColumnName(), parent);
    for (SqlExpression parameter : column.getParameters()) {
      names.add(((cdata.sql.SqlColumn) parameter).getColumnName());
    }
  }

  /** The (IN column name, value) pairs of the row whose value isn't NULL. */
  @Override
  public EvaluatorValue evaluate(EvaluatorRow row) throws Exception {
    List<Object[]> cells = new ArrayList<Object[]>();
    for (int i = 0; i < getOperands().size(); i++) {
      Object value = getOperands().get(i).getValue(row).getValue();
      if (value != null) {
        cells.add(new Object[] {names.get(i + 2), value});
      }
    }
    return new PlainEvaluatorValue(cells, java.sql.Types.JAVA_OBJECT);
  }

  /** The result columns, the UNPIVOT marker's in place of its two columns. */
  public static ColumnInfo[] columns(List<ExpressionNode> outputs, ColumnInfo[] metadata) throws Exception {
    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    for (int i = 0; i < outputs.size(); i++) {
      if (outputs.get(i) instanceof UnpivotNode) {
        UnpivotNode node = (UnpivotNode) outputs.get(i);
        MetaInfo value = node.getOperands().get(0).getMetaInfo(-1, 0);
        columns.add(new MetaInfo(columns.size(), "", "", value.getTableName(), value.getTableAlias(), node.names.get(1), node.names.get(1), java.sql.Types.VARCHAR, 0, 128, 0, 0,
            false, false, false, false, true, false, false, null, null, null));
        columns.add(new MetaInfo(columns.size(), "", "", value.getTableName(), value.getTableAlias(), node.names.get(0), node.names.get(0), value.getDataType(), 0,
            value.getColumnSize(), value.getPrecision(), value.getScale(), false, false, false, false, true, false, false, null, null, null));
      } else {
        columns.add(metadata[i]);
      }
    }
    return columns.toArray(new ColumnInfo[0]);
  }

  /** The result rows of a row's values: one for each pair of the UNPIVOT marker's value. */
  @SuppressWarnings("unchecked")
  public static List<Object[]> rows(List<ExpressionNode> outputs, Object[] values) {
    for (int k = 0; k < outputs.size(); k++) {
      if (outputs.get(k) instanceof UnpivotNode) {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Object[] cell : (List<Object[]>) values[k]) {
          Object[] row = new Object[values.length + 1];
          System.arraycopy(values, 0, row, 0, k);
          System.arraycopy(cell, 0, row, k, 2);
          System.arraycopy(values, k + 1, row, k + 2, values.length - k - 1);
          rows.add(row);
        }
        return rows;
      }
    }
    return Collections.singletonList(values);
  }
}
