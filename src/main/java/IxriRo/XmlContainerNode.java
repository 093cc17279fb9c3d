package IxriRo;

/**
 * Marks a script element that holds other elements (XmlNode.kind).
 */
public class XmlContainerNode {
  private final XmlNode node;

  public XmlContainerNode(XmlNode node) {
    this.node = node;
  }

  public XmlNode getNode() {
    return node;
  }
}
