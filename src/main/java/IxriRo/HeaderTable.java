package IxriRo;

import java.util.LinkedList;

/**
 * The HPACK header table (RFC 7541): indexes 1 to 61 are the static table, the dynamic table
 * follows with its newest entry first.
 */
class HeaderTable {
  static final String[] STATIC_TABLE = {
      ":authority", "", ":method", "GET", ":method", "POST", ":path", "/", ":path", "/index.html",
      ":scheme", "http", ":scheme", "https", ":status", "200", ":status", "204", ":status", "206",
      ":status", "304", ":status", "400", ":status", "404", ":status", "500", "accept-charset", "",
      "accept-encoding", "gzip, deflate", "accept-language", "", "accept-ranges", "", "accept", "",
      "access-control-allow-origin", "", "age", "", "allow", "", "authorization", "",
      "cache-control", "", "content-disposition", "", "content-encoding", "",
      "content-language", "", "content-length", "", "content-location", "", "content-range", "",
      "content-type", "", "cookie", "", "date", "", "etag", "", "expect", "", "expires", "",
      "from", "", "host", "", "if-match", "", "if-modified-since", "", "if-none-match", "",
      "if-range", "", "if-unmodified-since", "", "last-modified", "", "link", "", "location", "",
      "max-forwards", "", "proxy-authenticate", "", "proxy-authorization", "", "range", "",
      "referer", "", "refresh", "", "retry-after", "", "server", "", "set-cookie", "",
      "strict-transport-security", "", "transfer-encoding", "", "user-agent", "", "vary", "",
      "via", "", "www-authenticate", "",
  };
  private static final int STATIC_COUNT = STATIC_TABLE.length / 2;

  private final LinkedList<HeaderField> dynamic = new LinkedList<HeaderField>();
  private int size = 0;
  private int maxSize = 4096;

  public HeaderField get(int index) {
    if (index >= 1 && index <= STATIC_COUNT)
      return new HeaderField(STATIC_TABLE[2 * index - 2], STATIC_TABLE[2 * index - 1]);
    if (index > STATIC_COUNT && index <= STATIC_COUNT + dynamic.size())
      return dynamic.get(index - STATIC_COUNT - 1);
    throw new ProtocolException(9, "COMPRESSION_ERROR: header table index " + index + " is out of range");
  }

  /** The index of the entry with this name and value, or -1. */
  public int indexOf(HeaderField field) {
    for (int i = 1; i <= STATIC_COUNT + dynamic.size(); i++)
      if (get(i).equals(field)) return i;
    return -1;
  }

  /** The index of the first entry with this name, or -1. */
  public int indexOfName(String name) {
    for (int i = 1; i <= STATIC_COUNT + dynamic.size(); i++)
      if (get(i).getName().equals(name)) return i;
    return -1;
  }

  public void add(String name, String value) {
    HeaderField field = new HeaderField(name, value);
    dynamic.addFirst(field);
    size += field.getSize();
    evict();
  }

  public int getSize() {
    return size;
  }

  public void setMaxSize(int maxSize) {
    this.maxSize = maxSize;
    evict();
  }

  private void evict() {
    while (size > maxSize && !dynamic.isEmpty())
      size -= dynamic.removeLast().getSize();
  }
}
