package IxriRo;

/** Thread helpers of the connection components: the current thread, and waiting on and waking a lock. */
public class ThreadSync {
  public static Thread currentThread() {
    return Thread.currentThread();
  }

  /** Wakes every thread waiting on lock. */
  public static void signal(Object lock) {
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  /** Waits on lock for at most millis milliseconds. */
  public static void waitOn(Object lock, long millis) {
    synchronized (lock) {
      try {
        lock.wait(millis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
