package IxriRo;

/**
 * A page held by a PageCache; release frees what it holds when the cache evicts it.
 */
interface CachePage {
  void release();
}
