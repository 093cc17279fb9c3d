package IxriRo;

/**
 * How far a clause of a table type's query has been filled; every clause starts Empty.
 */
enum FillState {
  Empty
}
