package IxriRo;

/**
 * A data access layer that hands the connection the listener which should hear its metadata,
 * instead of being that listener itself.
 */
public interface ListenerSource {
  MetadataCacheListener getMetadataListener();
}
