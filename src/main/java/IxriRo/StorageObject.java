package IxriRo;

/**
 * One entry of an object storage listing: an object, or (with a delimiter) a common prefix whose
 * name ends in "/".
 */
public class StorageObject {
  private final String name;
  private final long size;
  private final String lastModified;

  public StorageObject(String name, long size, String lastModified) {
    this.name = name;
    this.size = size;
    this.lastModified = lastModified;
  }

  public String getName() {
    return name;
  }

  public long getSize() {
    return size;
  }

  public String getLastModified() {
    return lastModified;
  }
}
