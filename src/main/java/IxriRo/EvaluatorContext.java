package IxriRo;

import cdata.sql.IDataConnection;

/**
 * The options and state of one SELECT evaluation that the evaluator's nodes consult (implemented
 * by QueryEngineContext).
 */
public interface EvaluatorContext {
  IDataConnection getEnvironment();

  int getFetchMode();

  boolean isCaseInsensitive();

  /** Whether comparisons currently treat DATE operands as dates (null-safe date comparison). */
  boolean isDateComparison();

  void setDateComparison(boolean dateComparison);

  ConnectionBase getConnection();

  LocaleTypeConverter getCache(boolean typeMapper);

  cdata.sql.IValueConverter getConverter(boolean typeMapper);

  boolean isUseRsbTime();

  boolean isInSubQuery();

  void setInSubQuery(boolean flag);

  java.util.Hashtable<String, Object> getAttributes();

  void addSubQuery(String name, cdata.sql.SqlSubQueryExpression expr, InSubQueryFilter filter);

  boolean tryAdvanceSubQuery(String name) throws Exception;

  boolean hasPendingSubQuery(String name);

  void releaseSubQuery(String name) throws Exception;

  RangeColumn.RangeOptions getRangeOptions();

  QueryPushdownAnalyzer getSession();

  cdata.sql.QueryParameterCollection getParameters();

  int getRowLimit();

  SubQueryBinding getTableInfo();

  cdata.sql.SqlTable getTable();

  PushdownPlannerContext getDbContext();

  ExecOptions getSessionOptions();

  DataStore getStatement();

  cdata.sql.QueryParameter findParameter(String name) throws Exception;

  boolean isSameJoin(ColumnReference reference, ColumnReference otherReference);

  int computeThreads(int count) throws Exception;

  void markTime();

  void recordElapsed(int averageBy);

  /** The known row bounds of the query's tables (TableRowBounds), which the resolver adds to WHERE. */
  TableStats getTableStats();

  /**
   * The batch size of an IN sub-query's values: a positive limit stays, otherwise the query's own
   * row limit when it has one.
   */
  default int adjustRowLimit(int rowLimit) {
    return rowLimit > 0 || getRowLimit() <= 0 ? rowLimit : getRowLimit();
  }
}
