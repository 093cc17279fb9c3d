package IxriRo;

import java.util.ArrayList;

/**
 * A QPACK table (RFC 9204): the static table (99 entries, index from 0) or a dynamic table whose
 * entries are addressed by absolute index, the count of inserts before them.
 */
class QpackTable {
  static final String[] STATIC_TABLE = {
      ":authority", "", ":path", "/", "age", "0", "content-disposition", "", "content-length", "0",
      "cookie", "", "date", "", "etag", "", "if-modified-since", "", "if-none-match", "",
      "last-modified", "", "link", "", "location", "", "referer", "", "set-cookie", "",
      ":method", "CONNECT", ":method", "DELETE", ":method", "GET", ":method", "HEAD",
      ":method", "OPTIONS", ":method", "POST", ":method", "PUT", ":scheme", "http",
      ":scheme", "https", ":status", "103", ":status", "200", ":status", "304", ":status", "404",
      ":status", "503", "accept", "*/*", "accept", "application/dns-message",
      "accept-encoding", "gzip, deflate, br", "accept-ranges", "bytes",
      "access-control-allow-headers", "cache-control",
      "access-control-allow-headers", "content-type", "access-control-allow-origin", "*",
      "cache-control", "max-age=0", "cache-control", "max-age=2592000",
      "cache-control", "max-age=604800", "cache-control", "no-cache", "cache-control", "no-store",
      "cache-control", "public, max-age=31536000", "content-encoding", "br",
      "content-encoding", "gzip", "content-type", "application/dns-message",
      "content-type", "application/javascript", "content-type", "application/json",
      "content-type", "application/x-www-form-urlencoded", "content-type", "image/gif",
      "content-type", "image/jpeg", "content-type", "image/png", "content-type", "text/css",
      "content-type", "text/html;charset=utf-8", "content-type", "text/plain",
      "content-type", "text/plain;charset=utf-8", "range", "bytes=0-",
      "strict-transport-security", "max-age=31536000",
      "strict-transport-security", "max-age=31536000;includesubdomains",
      "strict-transport-security", "max-age=31536000;includesubdomains;preload",
      "vary", "accept-encoding", "vary", "origin", "x-content-type-options", "nosniff",
      "x-xss-protection", "1; mode=block", ":status", "100", ":status", "204", ":status", "206",
      ":status", "302", ":status", "400", ":status", "403", ":status", "421", ":status", "425",
      ":status", "500", "accept-language", "", "access-control-allow-credentials", "FALSE",
      "access-control-allow-credentials", "TRUE", "access-control-allow-headers", "*",
      "access-control-allow-methods", "get", "access-control-allow-methods", "get, post, options",
      "access-control-allow-methods", "options", "access-control-expose-headers", "content-length",
      "access-control-request-headers", "content-type", "access-control-request-method", "get",
      "access-control-request-method", "post", "alt-svc", "clear", "authorization", "",
      "content-security-policy", "script-src \'none\';object-src \'none\';base-uri \'none\'",
      "early-data", "1", "expect-ct", "", "forwarded", "", "if-range", "", "origin", "",
      "purpose", "prefetch", "server", "", "timing-allow-origin", "*",
      "upgrade-insecure-requests", "1", "user-agent", "", "x-forwarded-for", "",
      "x-frame-options", "deny", "x-frame-options", "sameorigin",
  };

  private final boolean dynamic;
  private final ArrayList<HeaderField> entries = new ArrayList<HeaderField>();
  /** Inserts ever made; entries.get(0) has absolute index totalInsertCount - entries.size(). */
  long totalInsertCount = 0;
  private long capacity = 0;
  private long size = 0;

  public QpackTable(boolean dynamic) {
    this.dynamic = dynamic;
    if (!dynamic)
      for (int i = 0; i < STATIC_TABLE.length; i += 2)
        entries.add(new HeaderField(STATIC_TABLE[i], STATIC_TABLE[i + 1]));
  }

  private long first() {
    return dynamic ? totalInsertCount - entries.size() : 0;
  }

  public HeaderField get(int index) {
    return entries.get((int) (index - first()));
  }

  public long getInsertCount() {
    return totalInsertCount;
  }

  public int indexOf(String name, String value) {
    for (int i = entries.size() - 1; i >= 0; i--)
      if (entries.get(i).getName().equals(name) && entries.get(i).getValue().equals(value))
        return (int) (i + first());
    return -1;
  }

  public int indexOfName(String name) {
    for (int i = entries.size() - 1; i >= 0; i--)
      if (entries.get(i).getName().equals(name))
        return (int) (i + first());
    return -1;
  }

  public long getCapacity() {
    return capacity;
  }

  public void setCapacity(long capacity) {
    this.capacity = capacity;
    evict(0);
  }

  public boolean canInsert(String name, String value) {
    return dynamic && new HeaderField(name, value).getSize() <= capacity;
  }

  /** Adds an entry, evicting the oldest ones to make room, and returns its absolute index. */
  public int insert(String name, String value) {
    HeaderField field = new HeaderField(name, value);
    if (!dynamic || field.getSize() > capacity)
      throw new ProtocolException(513, "Entry does not fit in the dynamic table: " + name);
    evict(field.getSize());
    entries.add(field);
    size += field.getSize();
    return (int) totalInsertCount++;
  }

  private void evict(long room) {
    while (size + room > capacity && !entries.isEmpty())
      size -= entries.remove(0).getSize();
  }
}
