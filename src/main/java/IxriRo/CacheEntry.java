package IxriRo;

/** A cached SFTP handle: when it expires and how many requests use it. */
class CacheEntry {
    final byte[] handle;
    long expiresAt;
    int useCount;

    CacheEntry(byte[] handle) {
        this.handle = handle;
    }
}
