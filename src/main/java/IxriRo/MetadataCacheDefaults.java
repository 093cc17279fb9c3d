package IxriRo;

/**
 * Defaults of the metadata cache kept in a database.
 */
final class MetadataCacheDefaults {
  /** Cached metadata does not expire unless DbCacheExpireTime is set. */
  public static final long EXPIRE_TIME = 0L;

  private MetadataCacheDefaults() {
  }
}
