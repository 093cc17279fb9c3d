package IxriRo;

import java.util.Hashtable;

/**
 * The entry of a KeyedLockPool: a reference-counted handler whose requests answer the object to
 * synchronize on for the scope they name, the same object each time for the same scope.
 */
class RefCountedLock extends RefCountedHandler {
  private final Hashtable<String, Object> monitors = new Hashtable<String, Object>();

  @Override
  public Object sendRequest(String method, String endpoint, String query, String body) {
    return monitors.computeIfAbsent(method + "\u0000" + endpoint + "\u0000" + query + "\u0000" + body, k -> new Object());
  }

  @Override
  public Object sendRequestRaw(String method, String endpoint, String query, String body) {
    return sendRequest(method, endpoint, query, body);
  }
}
