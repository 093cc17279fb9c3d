package IxriRo;

/**
 * A function the engine evaluates itself rather than pushing it to a source (the aggregates):
 * the names of the engine's window functions.
 */
public interface LocalAggregateFunction {
  String COUNT = "COUNT";
  String NTILE = "NTILE";
  /** ROW_NUMBER: the row's number in its partition. */
  String ROW_NUMBER = "ROW_NUMBER";
  /** RANK: the row's rank, with gaps after peers. */
  String RANK = "RANK";
  /** DENSE_RANK: the row's rank without gaps. */
  String DENSE_RANK = "DENSE_RANK";
  /** LAG: a value of an earlier row of the partition. */
  String LAG = "LAG";
  /** LEAD: a value of a later row of the partition. */
  String LEAD = "LEAD";
}
