package IxriRo;

import cdata.sql.MetaInfo;
import cdata.sql.SqlColumn;

import java.util.List;

/**
 * A node of the SELECT evaluator that computes its value from its argument nodes (a formula
 * column): its metadata is resolved when it is initialized (at a given index: a copy there), and its value in a row is
 * evaluate(row, meta), or evaluateRaw(row, meta) on the arguments' raw values.
 */
public abstract class ExpressionColumn extends BaseNode {
  private final SqlColumn column;
  private final String columnName;
  private MetaInfo metaInfo;

  protected ExpressionColumn(SqlColumn column, String columnName, ConditionHolder parent) {
    super(columnName, parent);
    this.column = column;
    this.columnName = columnName;
  }

  public SqlColumn getColumn() {
    return column;
  }

  public String getColumnName() {
    return columnName;
  }

  public String getName() {
    return columnName;
  }

  /** Adds an argument node; callers add them while they build the node, where nothing fails. */
  public void addArgument(String name, ConditionNode argument) {
    try {
      addChild(name, argument);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public List<ConditionNode> getArguments() {
    return getChildren();
  }

  protected abstract MetaInfo resolveMetaInfo(EvaluatorContext options) throws Exception;

  protected abstract EvaluatorValue evaluate(EvaluatorRow row, MetaInfo meta) throws Exception;

  protected abstract EvaluatorValue evaluateRaw(EvaluatorRow row, MetaInfo meta) throws Exception;

  @Override
  public void initialize(EvaluatorContext options) throws Exception {
    super.initialize(options);
    metaInfo = resolveMetaInfo(options);
  }

  @Override
  public MetaInfo getMetaInfo(int index, int flags) throws Exception {
    if (metaInfo == null) metaInfo = resolveMetaInfo(getEvaluatorContext());
    if (index < 0) return metaInfo;
    MetaInfo m = metaInfo;
    return new MetaInfo(index, m.getCatalogName(), m.getSchemaName(), m.getTableName(), getTableAlias(), m.getColumnName(), m.getColumnAlias(),
        m.getDataType(), m.getBinaryDataType(), m.getColumnSize(), m.getPrecision(), m.getScale(), m.getIsDbGenerated(), m.getIsOwnedByDB(),
        m.getIsHidden(), m.getIsNullable(), m.getIsReadonly(), m.getIsKey(), m.getIsAutoIncrement(), m.getDescription(), m.getReference(), null);
  }

  @Override
  public EvaluatorValue evaluate(EvaluatorRow row) throws Exception {
    return evaluate(row, getMetaInfo(-1, 0));
  }

  @Override
  public EvaluatorValue getRawValue(EvaluatorRow row) throws Exception {
    return isConstant() ? getConstantValue() : evaluateRaw(row, getMetaInfo(-1, 0));
  }

  @Override
  public String getAlias() {
    return column == null || column.getAlias() == null ? columnName : column.getAlias();
  }
}
