package WelvaLor;

import java.util.Vector;

/**
 * One element read by XmlPathReader: its name, attributes, text, children, and where it starts
 * and ends in the source (start at its '<', end after its closing tag).
 */
class XmlNodeInfo {
  String name;
  final Vector attributeNames = new Vector();
  final Vector attributeValues = new Vector();
  final StringBuilder text = new StringBuilder();
  final Vector children = new Vector();
  public int start;
  public int end;

  XmlNodeInfo(String name, int start) {
    this.name = name;
    this.start = start;
  }

  public String getName() {
    return name;
  }

  /** The value of an attribute, or null. */
  public String getAttribute(String attr) {
    int i = attributeNames.indexOf(attr);
    return i < 0 ? null : (String) attributeValues.get(i);
  }

  public String getText() {
    return text.toString();
  }
}
