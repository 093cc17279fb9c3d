package IxriRo;

/**
 * The query cache kept in a file (cachelocation/cache.db) so that it outlives the connection: a
 * LocalCache whose SQLite database is that file.
 */
public class PersistentQueryCache extends LocalCache {
  private String path;

  public PersistentQueryCache(String path) {
    this.path = path;
  }

  /** Points the cache at its file; options are not used by the SQLite file cache. */
  public void configure(Object options, String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }
}
