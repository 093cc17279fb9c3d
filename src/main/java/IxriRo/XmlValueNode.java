package IxriRo;

/**
 * Marks a script element without child elements, whose attributes carry its values
 * (XmlNode.kind).
 */
public class XmlValueNode {
  private final XmlNode node;

  public XmlValueNode(XmlNode node) {
    this.node = node;
  }

  public XmlNode getNode() {
    return node;
  }
}
