package IxriRo;

/** One entry of a blob listing: a blob, or (with a delimiter) a virtual folder ending in "/". */
public class BlobEntry {
  private final String name;
  private final long size;

  public BlobEntry(String name, long size) {
    this.name = name;
    this.size = size;
  }

  public String getName() {
    return name;
  }

  public long getSize() {
    return size;
  }
}
