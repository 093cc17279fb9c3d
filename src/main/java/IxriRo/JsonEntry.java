package IxriRo;

import java.util.Vector;

/**
 * One element of a parsed JSON document: its member name (null in arrays), data type (1 object or
 * array, 2 string, 3 number, 4 boolean, 5 null), its JSON text and its children.
 */
public class JsonEntry {
  String name;
  int dataType;
  String text;
  final Vector children = new Vector();

  JsonEntry(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public int getDataType() {
    return dataType;
  }

  /** The JSON text of the element, strings with their quotes and escapes. */
  public String getText() {
    return text;
  }

  /** The value: a string unescaped, anything else as its JSON text. */
  public String getValue() {
    return dataType == 2 ? JsonCursor.unquote(text) : text;
  }

  public Vector getChildren() {
    return children;
  }
}
