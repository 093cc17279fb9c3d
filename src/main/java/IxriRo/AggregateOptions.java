package IxriRo;

import cdata.sql.IDataConnection;

/**
 * The options and state of one SELECT evaluation that the evaluator's nodes consult (implemented
 * by QueryEngineContext).
 */
public interface AggregateOptions {
  IDataConnection getEnvironment();

  int getFetchMode();

  boolean isCaseInsensitive();

  /** Whether comparisons currently treat DATE operands as dates (null-safe date comparison). */
  boolean isDateComparison();

  void setDateComparison(boolean dateComparison);
}
