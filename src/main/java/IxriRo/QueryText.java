package IxriRo;

/** An operation that runs a query: getQueryText gives its SQL text, or null when it builds none. */
public interface QueryText extends FeedSource {
  default String getQueryText() {
    return null;
  }
}
