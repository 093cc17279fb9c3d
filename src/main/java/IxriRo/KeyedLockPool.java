/*
 * Hands out one reference-counted handler per string key, creating it on first acquire and
 * dropping it when its count returns to zero, so the next acquire for that key gets a new one.
 * Both operations run under the map's lock.
 */
package IxriRo;

import java.util.Hashtable;

class KeyedLockPool
{
    private Hashtable<String, RefCountedHandler> entries;

    public KeyedLockPool() {
        this.entries = new Hashtable<String, RefCountedHandler>();
    }

    public RefCountedHandler acquire(final String key) {
        synchronized (this.entries) {
            if (!this.entries.containsKey(key)) {
                this.entries.put(key, new RefCountedLock());
            }
            final RefCountedHandler handler = this.entries.get(key);
            handler.acquire();
            return handler;
        }
    }

    public void release(final String key) {
        synchronized (this.entries) {
            final RefCountedHandler handler = this.entries.get(key);
            // Releasing an unknown key does nothing.
            if (handler != null && handler.release() == 0) {
                this.entries.remove(key);
            }
        }
    }
}
