package IxriRo;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Flattens an XML document: the text of the nodes an XPath selects, joined by a separator (a
 * comma by default).
 */
class XmlFlattener {
  /** params: the XPath, then the optional separator. */
  String flatten(String xml, String[] params) throws CodedException {
    if (xml == null) return null;
    String separator = params.length > 1 && params[1] != null ? params[1] : ",";
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setExpandEntityReferences(false);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Node doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
      NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(params[0], doc, XPathConstants.NODESET);
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < nodes.getLength(); i++) {
        if (i > 0) sb.append(separator);
        sb.append(nodes.item(i).getTextContent());
      }
      return sb.toString();
    } catch (Exception e) {
      throw new CodedException("FLATTENXML", StringUtils.format("{0}  For xpath = {1}.", e.getMessage(), params[0]));
    }
  }
}
