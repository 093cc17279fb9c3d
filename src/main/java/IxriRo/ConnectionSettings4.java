/*
 * Settings type that adds nothing to ConnectionSettingsBase except constructors that forward to it
 * and a clone built field by field.
 */
package IxriRo;

import java.io.InputStream;

public class ConnectionSettings4 extends ConnectionSettingsBase {
  public ConnectionSettings4() {
    super();
  }

  public ConnectionSettings4(String name) {
    super(name);
  }

  public ConnectionSettings4(String name, String value) {
    super(name, value);
  }

  public ConnectionSettings4(String name, InputStream is) {
    super(name, is);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Builds the copy through the no-argument constructor and the setters rather than through
    // super.clone, so any field without a setter call below is left at its default in the clone.
    ConnectionSettings4 clone = new ConnectionSettings4();
    clone.setName(getName());
    clone.setKind(getKind());
    clone.setFlags(getFlags());
    clone.setTitle(getTitle());
    clone.setHeaders(getHeaders());
    clone.setEncoding(getEncoding());
    clone.setCharset(getCharset());
    clone.setOptions(getOptions());
    // Only the data passes through ByteCodec.copy; every other value is handed over just as its
    // getter returns it.
    clone.setData(ByteCodec.copy(getData()));
    clone.setFileName(getFileName());
    clone.setValue(getValue());
    clone.setDescription(getDescription());
    clone.setLength(getLength());
    clone.setFormat(getFormat());
    clone.setSource(getSource());
    clone.setTarget(getTarget());
    clone.setAttributes(getAttributes());
    return clone;
  }
}
