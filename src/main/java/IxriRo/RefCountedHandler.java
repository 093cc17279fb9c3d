/*
 * Request handler base that keeps an atomic reference count: acquire increments it, and release
 * decrements it and returns the new value, so callers see the remaining count.
 */
package IxriRo;

import java.util.concurrent.atomic.AtomicInteger;

abstract class RefCountedHandler implements KeyedRequestHandler {
  private AtomicInteger refCount = new AtomicInteger(0);

  @Override
  public abstract Object sendRequest(String method, String endpoint, String query, String body) throws Exception;

  @Override
  public abstract Object sendRequestRaw(String method, String endpoint, String query, String body) throws Exception;

  public void acquire() {
    this.refCount.incrementAndGet();
  }

  public int release() {
    return this.refCount.decrementAndGet();
  }
}
