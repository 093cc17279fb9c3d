package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A leaf of the SELECT evaluator that reads one column of a FROM table (or a value standing in
 * for one): the table it belongs to, the name it is looked up by, and, once the plan is built,
 * its ordinal in the evaluated row and the column's metadata.
 */
public abstract class ColumnReference extends BaseNode {
  private final SqlExpression expression;
  private final String columnName;
  private SqlTable table;
  private ColumnInfo info;
  private int columnIndex = -1;
  private ColumnRefGroup group;
  private int groupKey;
  private boolean auxiliary;
  private EvaluatorContext context;
  /** References of an enclosing statement that stand for this column (a star or a name). */
  private final List<ColumnReference> references = new ArrayList<ColumnReference>();

  protected ColumnReference(SqlExpression expression, String columnName, ConditionHolder parent, SqlTable table) {
    super(columnName, parent);
    this.expression = expression;
    this.columnName = columnName;
    this.table = table;
  }

  /** A copy standing in the same place, unbound. */
  protected ColumnReference copy() throws Exception {
    return copyNode();
  }

  protected abstract ColumnReference copyNode() throws Exception;

  public SqlExpression getExpression() {
    return expression;
  }

  /** The column as the SQL model names it. */
  public SqlColumn getColumn() {
    if (expression instanceof SqlColumn) return (SqlColumn) expression;
    return new SqlGeneralColumn(table, columnName);
  }

  public String getColumnName() {
    return columnName;
  }

  public String getName() {
    return columnName;
  }

  /** The name this reference is matched by in a select list. */
  public String getLookupName() {
    return columnName;
  }

  /** The column's name in its source ("*" for a star). */
  public String getSourceName() {
    return columnName;
  }

  /** The source names the column otherwise than the statement does. */
  public boolean hasSourceName() {
    String source = getSourceName();
    return source != null && !source.equalsIgnoreCase(columnName);
  }

  public SqlTable getTable() {
    return table;
  }

  public void setTable(SqlTable table) {
    this.table = table;
  }

  /** The table's alias, or its name when it has none. */
  public String getQualifier() {
    if (table == null) return "";
    return table.getAlias() != null ? table.getAlias() : table.getName();
  }

  public String getTableKey() {
    return getQualifier().toUpperCase();
  }

  public String getColumnKey() {
    return columnName;
  }

  @Override
  public String getTableAlias() {
    return table == null ? null : table.getAlias();
  }

  @Override
  public String getAlias() {
    return columnName;
  }

  @Override
  public String getDisplayName() {
    return columnName;
  }

  // ---- binding to the evaluated row ----

  /** Binds the reference to ordinal of the evaluated row and to the column's metadata. */
  public void bind(int ordinal, ColumnInfo info) {
    this.columnIndex = ordinal;
    this.info = info;
    setPosition(ordinal);
  }

  public void setColumnIndex(int index) {
    this.columnIndex = index;
  }

  public int getColumnIndex() {
    return columnIndex;
  }

  public ColumnInfo getColumnInfo() {
    return info;
  }

  @Override
  public MetaInfo getMetaInfo(int index, int flags) throws Exception {
    if (info instanceof MetaInfo && index < 0) return (MetaInfo) info;
    if (info != null) {
      return new MetaInfo(index, info.getCatalogName(), info.getSchemaName(), info.getTableName(), getTableAlias(), info.getColumnName(),
          info.getColumnAlias(), info.getDataType(), info.getBinaryDataType(), info.getColumnSize(), info.getPrecision(), info.getScale(),
          info.getIsDbGenerated(), info.getIsOwnedByDB(), info.getIsHidden(), info.getIsNullable(), info.getIsReadonly(), info.getIsKey(),
          info.getIsAutoIncrement(), info.getDescription(), info.getReference(), null);
    }
    return super.getMetaInfo(index, flags);
  }

  // ---- the node map of the resolver ----

  public ColumnRefGroup getGroup() {
    return group;
  }

  void setGroup(ColumnRefGroup group, int groupKey) {
    this.group = group;
    this.groupKey = groupKey;
  }

  public int getGroupKey() {
    return groupKey;
  }

  public void addReference(ColumnReference reference) {
    references.add(reference);
  }

  public List<ColumnReference> getReferences() {
    return references;
  }

  // ---- kinds ----

  /** The column is a grouping aggregate's argument (SUM(x), COUNT(*)); a window function's is not. */
  @Override
  public boolean isAggregate() {
    ConditionHolder p = getParent();
    return p != null && p.isAggregate() && !(p instanceof AggregateContext && ((AggregateContext) p).isWindowed());
  }

  /** An unqualified reference takes the first FROM table instead of being ambiguous: the star of COUNT(*). */
  public boolean useFirstTable() {
    return "*".equals(columnName) && isAggregate();
  }

  public boolean isExpression() {
    return !(expression instanceof SqlColumn);
  }

  public boolean isIgnored() {
    return auxiliary;
  }

  public void setAuxiliary(boolean auxiliary) {
    this.auxiliary = auxiliary;
  }

  /** A value the source gives only through the query (a server function, a pseudo column). */
  public boolean isContextBased() {
    return isServerFunction() || isPseudoColumn();
  }

  public boolean isServerFunction() {
    return false;
  }

  public boolean isPseudoColumn() {
    return false;
  }

  public boolean needsContext() {
    return isContextBased();
  }

  public void attachContext(EvaluatorContext context) {
    this.context = context;
  }

  public EvaluatorContext getContext() {
    return context;
  }

  /** Whether the column's table must be read for this reference. */
  public boolean requiresData() {
    return !isConstant();
  }

  public ColumnReference toOperand() {
    return this;
  }

  /** Appends the column as a select-list item of the SQL pushed to its table. */
  public StringBuilder appendTo(StringBuilder sb) throws Exception {
    if (expression instanceof SqlColumn && !(expression instanceof SqlGeneralColumn && "*".equals(columnName))) {
      return sb.append(SqlBuilder.createBuilder().buildExpr(getColumn()));
    }
    return sb.append(SqlBuilder.createBuilder().buildExpr(new SqlGeneralColumn(table, columnName)));
  }

  @Override
  public boolean isEquivalent(ConditionNode other, EvaluatorContext options) throws Exception {
    if (!(other instanceof ColumnReference)) return false;
    ColumnReference o = (ColumnReference) other;
    return StringUtil.equalsIgnoreCase(columnName, o.columnName) && StringUtil.equalsIgnoreCase(getQualifier(), o.getQualifier());
  }
}
