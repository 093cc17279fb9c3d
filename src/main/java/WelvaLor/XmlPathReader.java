package WelvaLor;

import java.util.Vector;

/**
 * Reads an XML document into XmlNodeInfo elements addressed by paths of element names such as
 * /Root/Child/Name (the first match at each step). With retained source, the text of any element
 * can be cut out of the original document.
 */
class XmlPathReader {
  private String source = "";
  private boolean retainSource = false;
  private XmlNodeInfo document;
  private XmlNodeInfo selected;
  private int pos;

  public XmlPathReader(Object owner, Object lock) {
  }

  public void setRetainSource(boolean retain) {
    retainSource = retain;
  }

  /** Parses the document; malformed XML gives an empty document. */
  public void load(String xml) {
    source = xml;
    pos = 0;
    document = new XmlNodeInfo("", 0);
    try {
      while (true) {
        skipMisc();
        if (pos >= source.length()) break;
        document.children.add(parseElement());
      }
    } catch (RuntimeException e) {
      document.children.clear();
    }
    document.end = source.length();
    selected = document;
    if (!retainSource) source = "";
  }

  private void skipMisc() {
    while (pos < source.length()) {
      if (Character.isWhitespace(source.charAt(pos))) pos++;
      else if (source.startsWith("<?", pos)) pos = after("?>");
      else if (source.startsWith("<!--", pos)) pos = after("-->");
      else if (source.startsWith("<!", pos)) pos = after(">");
      else break;
    }
  }

  /** The position just past the next occurrence of end. */
  private int after(String end) {
    int i = source.indexOf(end, pos);
    if (i < 0) throw new IllegalArgumentException("unterminated markup at " + pos);
    return i + end.length();
  }

  private XmlNodeInfo parseElement() {
    if (source.charAt(pos) != '<') throw new IllegalArgumentException("element expected at " + pos);
    int start = pos++;
    int nameEnd = pos;
    while (nameEnd < source.length() && " \t\r\n/>".indexOf(source.charAt(nameEnd)) < 0) nameEnd++;
    XmlNodeInfo node = new XmlNodeInfo(source.substring(pos, nameEnd), start);
    pos = nameEnd;
    while (true) {
      while (Character.isWhitespace(source.charAt(pos))) pos++;
      char c = source.charAt(pos);
      if (c == '/') {
        pos = after(">");
        node.end = pos;
        return node;
      }
      if (c == '>') {
        pos++;
        break;
      }
      int eq = source.indexOf('=', pos);
      String attr = source.substring(pos, eq).trim();
      int q = eq + 1;
      while (Character.isWhitespace(source.charAt(q))) q++;
      char quote = source.charAt(q);
      int close = source.indexOf(quote, q + 1);
      node.attributeNames.add(attr);
      node.attributeValues.add(unescape(source.substring(q + 1, close)));
      pos = close + 1;
    }
    while (true) {
      if (source.startsWith("</", pos)) {
        pos = after(">");
        node.end = pos;
        return node;
      } else if (source.startsWith("<![CDATA[", pos)) {
        int close = source.indexOf("]]>", pos);
        node.text.append(source, pos + 9, close);
        pos = close + 3;
      } else if (source.startsWith("<!--", pos) || source.startsWith("<?", pos)) {
        skipMisc();
      } else if (source.charAt(pos) == '<') {
        node.children.add(parseElement());
      } else {
        int next = source.indexOf('<', pos);
        node.text.append(unescape(source.substring(pos, next)));
        pos = next;
      }
    }
  }

  private static String unescape(String s) {
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
  }

  private XmlNodeInfo find(String path) {
    XmlNodeInfo node = document;
    String[] steps = path.split("/");
    for (int i = 0; i < steps.length && node != null; i++) {
      if (steps[i].length() == 0) continue;
      XmlNodeInfo next = null;
      for (int j = 0; j < node.children.size() && next == null; j++)
        if (((XmlNodeInfo) node.children.get(j)).name.equals(steps[i])) next = (XmlNodeInfo) node.children.get(j);
      node = next;
    }
    return node;
  }

  public boolean hasPath(String path) {
    return find(path) != null;
  }

  public void selectPath(String path) {
    XmlNodeInfo node = find(path);
    if (node == null) throw new IllegalArgumentException("No XML element at " + path);
    selected = node;
  }

  public int getChildCount() {
    return selected.children.size();
  }

  /** The XmlNodeInfo children of the selected element. */
  public Vector getChildren() {
    return selected.children;
  }

  /** Sets out to the trimmed text of the element, when there is one. */
  public void readText(String path, TextBuffer out) {
    XmlNodeInfo node = find(path);
    if (node != null) out.setText(node.getText().trim());
  }

  /** Sets out to the attribute's value, when the element has it. */
  public void readAttribute(String path, String attr, TextBuffer out) {
    XmlNodeInfo node = find(path);
    if (node != null && node.getAttribute(attr) != null) out.setText(node.getAttribute(attr));
  }

  /** The source text from start to end; empty unless the source is retained. */
  public String getSourceText(int start, int end) {
    return source.length() == 0 ? "" : source.substring(start, end);
  }
}
