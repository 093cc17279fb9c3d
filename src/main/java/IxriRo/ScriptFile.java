package IxriRo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A parsed script file (.rsd table/view, .rsb procedure): the element tree under a document node
 * (root), the header read from api:info (methods as "GET, POST"), and the schema rows the callers read: first a SUMMARY
 * row (info:name = title, info:title, info:description, info:methods, other:*), then one row per
 * column or parameter element of api:info (attr and output give OUTPUT, input gives INPUT), each
 * attribute as info:&lt;name&gt; (xs:type as info:datatype, desc as info:description), prefixed
 * attributes such as other:* as written.
 */
public class ScriptFile {
  /** Gives the definition the header was read into. */
  public static class Header {
    private final ScriptDefinition definition;

    Header(ScriptDefinition definition) {
      this.definition = definition;
    }

    public ScriptDefinition getDefinition() {
      return definition;
    }
  }

  public final String name;
  public final XmlNode root;
  public final Header header;
  private final List<ResultRow> schemaRows = new ArrayList<ResultRow>();

  private ScriptFile(String name, XmlNode root, ScriptDefinition definition) {
    this.name = name;
    this.root = root;
    this.header = new Header(definition);
  }

  /** Parses the script text; a text that is no well-formed XML throws. */
  public static ScriptFile parse(String name, String content) throws CodedException {
    Element top;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setExpandEntityReferences(false);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      top = f.newDocumentBuilder().parse(new InputSource(new StringReader(content))).getDocumentElement();
    } catch (Exception e) {
      throw new ScriptException("rsb:parse", "The script " + name + " could not be parsed: " + e.getMessage());
    }
    XmlNode root = new XmlNode("#document", null);
    root.kind = new XmlContainerNode(root);
    XmlNode script = build(top, root);

    ScriptDefinition def = new ScriptDefinition();
    ScriptFile file = new ScriptFile(name, root, def);
    StringBuilder methods = new StringBuilder();
    XmlNode info = null;
    for (int i = 0; i < script.getChildCount(); i++) {
      XmlNode child = script.getChild(i);
      if (child.getKeyword().equalsIgnoreCase("info") && info == null) {
        info = child;
      } else if (child.getKeyword().equalsIgnoreCase("script") && child.getAttribute("method") != null) {
        if (methods.length() > 0) {
          methods.append(", ");
        }
        methods.append(child.getAttribute("method").toUpperCase());
      }
    }
    def.methods = methods.toString();
    Row summary = RowFactory.createRow();
    summary.setValue("info:type", "SUMMARY");
    summary.setValue("info:methods", def.methods);
    if (info != null) {
      for (XmlAttribute a : info.attributes) {
        String key = a.getName().toLowerCase();
        if (key.startsWith("xmlns")) {
          continue;
        }
        if (key.startsWith("other:")) {
          def.otherInfo.put(a.getName().substring(6), a.getValue());
          summary.setValue(key, a.getValue());
        } else {
          summary.setValue(rowKey(key), a.getValue());
        }
      }
      def.title = info.getAttribute("title");
      if (def.title == null) {
        // Without a title the script is named by its file name, less the extension.
        def.title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
      }
      def.description = info.getAttribute("desc");
      def.properties = info.getAttribute("properties");
      def.opName = def.title;
      summary.setValue("info:name", def.title);
    }
    file.schemaRows.add(summary);
    if (info != null) {
      for (int i = 0; i < info.getChildCount(); i++) {
        XmlNode column = info.getChild(i);
        String kind = column.getKeyword().toLowerCase();
        String type = kind.equals("input") ? "INPUT" : (kind.equals("attr") || kind.equals("output")) ? "OUTPUT" : null;
        if (type == null) {
          continue;
        }
        Row row = RowFactory.createRow();
        row.setValue("info:type", type);
        for (XmlAttribute a : column.attributes) {
          row.setValue(rowKey(a.getName().toLowerCase()), a.getValue());
        }
        file.schemaRows.add(row);
      }
    }
    return file;
  }

  /** The schema rows: the SUMMARY row first, then the columns and parameters. */
  public List<ResultRow> getSchemaRows() {
    return schemaRows;
  }

  private static String rowKey(String attribute) {
    if (attribute.equals("xs:type")) {
      return "info:datatype";
    }
    if (attribute.equals("desc")) {
      return "info:description";
    }
    return attribute.indexOf(':') < 0 ? "info:" + attribute : attribute;
  }

  private static XmlNode build(Element element, XmlNode parent) {
    XmlNode node = new XmlNode(element.getTagName(), parent);
    NamedNodeMap attrs = element.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Node a = attrs.item(i);
      node.attributes.add(new XmlAttribute(a.getNodeName(), a.getNodeValue()));
    }
    boolean container = false;
    for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element) {
        build((Element) c, node);
        container = true;
      } else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
        node.appendText(c.getNodeValue());
      }
    }
    node.kind = container ? new XmlContainerNode(node) : new XmlValueNode(node);
    return node;
  }
}
