package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorRecord;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSubQueryExpression;

import java.util.List;

/**
 * A sub-query in the SELECT evaluator (IN (SELECT ...), EXISTS, a scalar sub-query). It runs its
 * query through the engine's data access and keeps what readValues made of the rows. A correlated
 * sub-query (one that reads columns of the enclosing row, its path) runs again for each outer row,
 * with that row handed to it through its SubQueryBinding.
 */
public abstract class SubQueryFilter extends TableColumnReference implements GroupExemptNode {
  private final SqlSubQueryExpression query;
  private final List<SubQueryParameter> path;
  private final boolean having;
  private final boolean multiRow;
  private final ExtendedDataAccess source;
  private final EvaluatorContext options;
  private EvaluatorValue values;
  private boolean fetched;
  private EvaluatorRow fetchedFor;
  private ColumnInfo resultColumn;

  protected SubQueryFilter(SqlSubQueryExpression query, String name, ConditionHolder parent, boolean having, boolean multiRow,
      ExtendedDataAccess source, EvaluatorContext options) {
    this(null, query, name, parent, having, multiRow, source, options);
  }

  protected SubQueryFilter(List<SubQueryParameter> path, SqlSubQueryExpression query, String name, ConditionHolder parent, boolean having,
      ExtendedDataAccess source, EvaluatorContext options) {
    this(path, query, name, parent, having, false, source, options);
  }

  private SubQueryFilter(List<SubQueryParameter> path, SqlSubQueryExpression query, String name, ConditionHolder parent, boolean having,
      boolean multiRow, ExtendedDataAccess source, EvaluatorContext options) {
    super(query, name != null ? name : textOf(query), parent, defaultTable());
    this.path = path;
    this.query = query;
    // The outer columns the sub-query reads are its children: the enclosing plan binds them, and
    // each outer row's values of them go to the sub-query's run.
    if (path != null) {
      for (SubQueryParameter parameter : path) {
        try {
          addChild(null, parameter.getColumn());
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    }
    this.having = having;
    this.multiRow = multiRow;
    this.source = source;
    this.options = options;
  }

  /** The sub-query's text: the name of a sub-query the statement gives no alias. */
  private static String textOf(SqlSubQueryExpression query) {
    try {
      return SqlBuilder.createBuilder().buildExpr(query);
    } catch (Exception e) {
      return "(SELECT ...)";
    }
  }

  public List<SubQueryParameter> getPath() {
    return path;
  }

  public SqlSubQueryExpression getQueryExpression() {
    return query;
  }

  public ExtendedDataAccess getSource() {
    return source;
  }

  /** The node the sub-query is an operand of (the IN comparison). */
  public ConditionHolder getCondition() {
    return getParent();
  }

  @Override
  public EvaluatorContext getEvaluatorContext() {
    return options;
  }

  public boolean isCorrelated() {
    return readsOuterRow();
  }

  /** The sub-query reads columns of the enclosing row, so it runs again for each row. */
  protected boolean readsOuterRow() {
    return path != null && !path.isEmpty();
  }

  @Override
  public boolean isConstant() {
    return false;
  }

  @Override
  public boolean requiresData() {
    return false;
  }

  @Override
  public boolean isInHaving() {
    return having || super.isInHaving();
  }

  /** A copy of this sub-query node for another place of the tree. */
  protected abstract TableColumnReference createSubQuery(SqlSubQueryExpression query, String name, ConditionHolder parent, boolean having,
      ExtendedDataAccess source, EvaluatorContext options) throws Exception;

  @Override
  protected TableColumnReference copyNode() throws Exception {
    return createSubQuery(query, getColumnName(), getParent(), having, source, options);
  }

  /** Forgets the rows read so far, so the next use runs the query again. */
  public void prepare(EvaluatorContext options) throws Exception {
    release();
  }

  protected boolean hasExpectedColumns(IResultSet rs) throws Exception {
    return multiRow || rs.getColumnCount() == 1;
  }

  protected boolean needsFetch(boolean fetch) {
    return fetch && !fetched;
  }

  /** Prepares the sub-query's statement under the enclosing one. */
  protected DataStore buildQuery(SqlQueryStatement statement, SubQueryBinding callback) throws Exception {
    return source.prepareStatement(options.getStatement(), new SqlParser(statement), null, callback);
  }

  protected IResultSet openResultSet(boolean having, int fetchMode) throws Exception {
    SubQueryBinding callback = null;
    if (readsOuterRow()) {
      callback = new SubQueryBinding(path);
      callback.setValues(fetchedFor);
      callback.setContext(options);
    }
    DataStore ds = buildQuery(query.getQuery(), callback);
    return source.executeQuery(ds, ds.getQueryParameters(), fetchMode);
  }

  /** What the rows give: by default the first column of the only row (NULL with no row). */
  protected EvaluatorValue readValues(IResultSet rs) throws Exception {
    ColumnInfo meta = rs.getMetadata()[0];
    EvaluatorValue value = rs.next() ? new PlainEvaluatorValue(rs.getValue(0), meta.getDataType()) : ConstantValues.NULL_VALUE;
    if (rs.next()) {
      throw DriverErrors.toDriverException(new ErrorRecord("Sub-query result cannot be a set of rows"));
    }
    return value;
  }

  /** Runs the query unless its rows are read already, and keeps what readValues made of them. */
  public void fetch(boolean keep) throws Exception {
    if (!needsFetch(true)) return;
    IResultSet rs = openResultSet(having, options == null ? 0 : options.getFetchMode());
    try {
      if (resultColumn == null && rs.getMetadata() != null && rs.getMetadata().length > 0) {
        resultColumn = rs.getMetadata()[0];
      }
      if (!hasExpectedColumns(rs)) {
        throw DriverErrors.toDriverException(new ErrorRecord(393217, "The sub-query selects more columns than its place allows"));
      }
      values = readValues(rs);
      fetched = true;
    } finally {
      if (!hasPendingResult()) rs.close();
    }
  }

  public EvaluatorValue getValues(boolean keep) throws Exception {
    fetch(keep);
    return values;
  }

  public boolean hasPendingResult() {
    return false;
  }

  public boolean references(Object o) {
    return query == o || query.getQuery() == o;
  }

  public void release() throws Exception {
    fetched = false;
    values = null;
  }

  /** The sub-query's value for a row: a correlated one runs again when the outer row changes. */
  @Override
  public EvaluatorValue evaluate(EvaluatorRow row) throws Exception {
    if (readsOuterRow() && row != fetchedFor) {
      release();
      fetchedFor = row;
    }
    EvaluatorValue v = getValues(true);
    return v == null ? ConstantValues.NULL_VALUE : v;
  }

  protected MetaInfo toColumnMeta(int position, ColumnInfo info) {
    String name = getColumnName() == null ? info.getColumnName() : getColumnName();
    return new MetaInfo(position, "", "", null, null, name, name, info.getDataType(), info.getBinaryDataType(), info.getColumnSize(),
        info.getPrecision(), info.getScale(), false, false, false, true, true, false, false, null, null, null);
  }

  /** The result column's metadata, from the sub-query's first result. */
  protected MetaInfo getColumnMeta(int position, int column) throws Exception {
    if (resultColumn == null) fetch(true);
    return toColumnMeta(position, resultColumn);
  }

  @Override
  public MetaInfo getMetaInfo(int index, int flags) throws Exception {
    return getColumnMeta(index, 0);
  }
}
