package IxriRo;

/** A formatter of a whole feed, registered under ExtensionLoader.FEED_FORMATTER_PREFIX. */
public interface FeedFormatter {
}
