/*
 * A cache service whose behaviour all comes from CacheBase.
 */
package IxriRo;

class TableCache extends CacheBase<CacheKey, CacheValue, CacheEntry> implements CacheService {

  public TableCache(DriveListener listener) {
    super(listener);
  }
}
