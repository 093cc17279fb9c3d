package IxriRo;

/**
 * A result set that can move other than forward: it says which scroll type and concurrency it
 * supports and fetches rows in a given direction.
 */
public interface ScrollableResultSet {
  /** Where a fetch moves the cursor to before reading rows. */
  enum FetchOption { NEXT, PRIOR, FIRST, LAST, ABSOLUTE, RELATIVE }

  boolean isScrollable(int scrollType, int concurrency);

  boolean fetchWithOption(int rows, FetchOption option) throws Exception;
}
