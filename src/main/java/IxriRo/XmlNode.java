package IxriRo;

import java.util.Vector;

/**
 * An element of a script file: its qualified name, attributes, text and child elements. kind
 * tells what the element holds: an XmlContainerNode (it has child elements) or an XmlValueNode
 * (a leaf such as api:set attr="..." value="...").
 */
public class XmlNode {
  public Vector<XmlAttribute> attributes = new Vector<XmlAttribute>();
  public Object kind;
  private final String name;
  private final XmlNode parent;
  private final Vector<XmlNode> children = new Vector<XmlNode>();
  private String text = "";

  public XmlNode(String name, XmlNode parent) {
    this.name = name;
    this.parent = parent;
    if (parent != null) {
      parent.children.add(this);
    }
  }

  public String getName() {
    return name;
  }

  /** The name without its namespace prefix: "api:info" gives "info". */
  public String getKeyword() {
    int i = name.indexOf(':');
    return i < 0 ? name : name.substring(i + 1);
  }

  public XmlNode getParent() {
    return parent;
  }

  public int getChildCount() {
    return children.size();
  }

  public XmlNode getChild(int index) {
    return children.get(index);
  }

  /** The value of the attribute with this qualified name (case ignored), or null. */
  public String getAttribute(String attributeName) {
    for (XmlAttribute a : attributes) {
      if (a.getName().equalsIgnoreCase(attributeName)) {
        return a.getValue();
      }
    }
    return null;
  }

  public String getText() {
    return text;
  }

  void appendText(String more) {
    text += more;
  }
}
