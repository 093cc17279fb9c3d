package IxriRo;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an XML document by paths such as "/a/b[2]/c": each step names an element by its local
 * name (any prefix ignored), with an optional 1-based position among the siblings of that name.
 * setXPath selects the element that getXText, getAttribute and getXSubTree read.
 */
public class XmlNavigator {
  private final Object owner;
  private final Object context;
  private boolean buildTree = true;
  private Document document;
  private Element current;

  public XmlNavigator(Object owner, Object context) {
    this.owner = owner;
    this.context = context;
  }

  public void setBuildTree(boolean value) {
    buildTree = value;
  }

  public void parse(String xml) {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      document = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
      current = document.getDocumentElement();
    } catch (Exception e) {
      throw new ProtocolException(e);
    }
  }

  private static String localName(Node n) {
    return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().replaceFirst(".*:", "");
  }

  private Element find(String path) {
    Element at = null;
    for (String step : path.substring(1).split("/")) {
      String name = step;
      int position = 1;
      int bracket = step.indexOf('[');
      if (bracket > 0) {
        name = step.substring(0, bracket);
        position = Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
      }
      if (at == null) {
        Element root = document.getDocumentElement();
        if (!localName(root).equals(name) || position != 1) {
          return null;
        }
        at = root;
        continue;
      }
      Element next = null;
      for (Node n = at.getFirstChild(); n != null && next == null; n = n.getNextSibling()) {
        if (n instanceof Element && localName(n).equals(name) && --position == 0) {
          next = (Element) n;
        }
      }
      if (next == null) {
        return null;
      }
      at = next;
    }
    return at;
  }

  public boolean hasXPath(String path) {
    return find(path) != null;
  }

  public void setXPath(String path) {
    Element e = find(path);
    if (e == null) {
      throw new ProtocolException(602, "XPath not found: " + path + ".");
    }
    current = e;
  }

  public String getXText() {
    return current.getTextContent();
  }

  /** The attribute of the current element by its local name; "" when absent. */
  public String getAttribute(String name, boolean ignorePrefix) {
    for (int i = 0; i < current.getAttributes().getLength(); i++) {
      Node a = current.getAttributes().item(i);
      if (ignorePrefix ? localName(a).equals(name) : a.getNodeName().equals(name)) {
        return a.getNodeValue();
      }
    }
    return "";
  }

  /** The current element as XML text. */
  public String getXSubTree() {
    try {
      javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter w = new StringWriter();
      t.transform(new DOMSource(current), new StreamResult(w));
      return w.toString();
    } catch (Exception e) {
      throw new ProtocolException(e);
    }
  }
}
