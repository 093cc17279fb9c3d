package IxriRo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Static helpers over the components' Hashtables and locks: null-safe get/put, key and value
 * cursors that walk a snapshot, and waking the threads that wait on a lock.
 */
public class MapSupport {

  /** The value for key, or null (also for a null key). */
  public static Object get(Map map, Object key) {
    return key == null ? null : map.get(key);
  }

  /** Stores value under key; a null value removes the key. */
  @SuppressWarnings("unchecked")
  public static void put(Map map, Object key, Object value) {
    if (value == null) map.remove(key);
    else map.put(key, value);
  }

  public static void put(Map map, Object key, long value) {
    put(map, key, Long.valueOf(value));
  }

  public static void put(Map map, Object key, int value) {
    put(map, key, Integer.valueOf(value));
  }

  public static int size(Map map) {
    return map.size();
  }

  /** The keys of map, as they stand now: the map may change while they are walked. */
  public static ValueSource keys(Map map) {
    synchronized (map) {
      return new IteratorCursor(new ArrayList<Object>(map.keySet()).iterator());
    }
  }

  public static ValueSource iterate(Collection values) {
    synchronized (values) {
      return new IteratorCursor(new ArrayList<Object>(values).iterator());
    }
  }

  /** A path joined to a base directory. */
  public static String combine(String base, String path) {
    return StringUtils.combinePath(base, path);
  }

  public static void notifyWaiters(Object lock) {
    StringUtils.unlock(lock);
  }

  public static void wakeAll(Object lock) {
    notifyWaiters(lock);
  }

  public static void signalAll(Object lock) {
    notifyWaiters(lock);
  }

  /** Waits on lock for up to millis milliseconds (or until notified). */
  public static void await(Object lock, long millis) {
    synchronized (lock) {
      try {
        lock.wait(Math.max(1, millis));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
