package IxriRo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of an XML document being built: a name, attributes, a text value and children. The
 * flag says whether the value is text to escape (true) or XML to write as it is (false).
 */
public class XmlElement
{
  private final String name;
  private String value;
  private final Map<String, String> attributes = new LinkedHashMap<String, String>();
  private final List<XmlElement> children = new ArrayList<XmlElement>();
  private XmlElement parent;
  private boolean flag;

  public XmlElement(String name, String value)
  {
    this(name, value, "", null, true);
  }

  /** With an attribute name, value becomes that attribute's value and the text stays empty. */
  public XmlElement(String name, String value, String attribute, XmlElement parent, boolean flag)
  {
    this.name = name;
    this.parent = parent;
    this.flag = flag;
    if(attribute != null && attribute.length() > 0)
    {
      setAttribute(attribute, value);
      this.value = "";
    }
    else
      this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public void setFlag(boolean flag)
  {
    this.flag = flag;
  }

  /** An empty attribute name sets nothing. */
  public void setAttribute(String attribute, String value)
  {
    if(attribute != null && attribute.length() > 0)
      attributes.put(attribute, value == null ? "" : value);
  }

  public List<XmlElement> getChildren()
  {
    return children;
  }

  public XmlElement getChild(int index)
  {
    return children.get(index);
  }

  public void addChild(XmlElement child)
  {
    child.parent = this;
    children.add(child);
  }

  public XmlElement getParent()
  {
    return parent;
  }

  /** Drops the children, recursively, so the tree can be collected. */
  public void release()
  {
    for(XmlElement child : children)
      child.release();
    children.clear();
    parent = null;
  }

  /** Writes the element and its children; indent is put before each tag. */
  public void appendTo(String indent, StringBuilder out)
  {
    out.append(indent).append('<').append(name);
    for(Map.Entry<String, String> a : attributes.entrySet())
      out.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue(), true)).append('"');
    boolean hasValue = value != null && value.length() > 0;
    if(!hasValue && children.isEmpty())
    {
      out.append("/>");
      return;
    }
    out.append('>');
    if(hasValue)
      out.append(flag ? escape(value, false) : value);
    for(XmlElement child : children)
      child.appendTo(indent, out);
    out.append("</").append(name).append('>');
  }

  private static String escape(String s, boolean attribute)
  {
    StringBuilder sb = new StringBuilder(s.length());
    for(char c : s.toCharArray())
    {
      switch(c)
      {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append(attribute ? "&quot;" : "\""); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
