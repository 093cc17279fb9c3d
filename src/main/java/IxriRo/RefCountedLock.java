package IxriRo;

/**
 * The entry of a KeyedLockPool: a reference-counted object to synchronize on. It sends no
 * requests.
 */
class RefCountedLock extends RefCountedHandler {
  @Override
  public Object sendRequest(String method, String endpoint, String query, String body) {
    throw new UnsupportedOperationException("A lock sends no requests.");
  }

  @Override
  public Object sendRequestRaw(String method, String endpoint, String query, String body) {
    throw new UnsupportedOperationException("A lock sends no requests.");
  }
}
