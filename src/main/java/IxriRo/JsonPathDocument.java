package IxriRo;

import java.util.Vector;

/**
 * A JSON document parsed into a tree and walked by XPath-like paths ("/json/a/[2]", children
 * counted from 1), over the JsonCursor parser. Node types: 0 object, 1 array, 2 string, 3 number,
 * 4 boolean, 5 null.
 */
public class JsonPathDocument
{
  private final JsonCursor cursor = new JsonCursor(null, null);
  private final Object parent;
  private String input = "";
  private String path = "/json";
  private boolean buildTree = true;

  public JsonPathDocument()
  {
    this(null);
  }

  public JsonPathDocument(Object parent)
  {
    this.parent = parent;
    cursor.setOption("ShowXTextForComplexElement=true");
  }

  /** Takes a "Name=Value" setting; the parser needs none, so they are kept by no one. */
  public String config(String setting)
  {
    return "";
  }

  public void setBuildTree(boolean buildTree)
  {
    this.buildTree = buildTree;
  }

  public void setJsonMode(boolean json)
  {
    cursor.setJsonMode(json);
  }

  public void setInput(String text)
  {
    input = text == null ? "" : text;
    cursor.setText(input);
  }

  public void assign(String text)
  {
    setInput(text);
  }

  /** Parses the input again. */
  public void refresh()
  {
    parse();
  }

  public void parse()
  {
    cursor.parse();
    path = "/json";
  }

  public boolean tryXPath(String xpath)
  {
    if(!cursor.exists(xpath))
      return false;
    setXPath(xpath);
    return true;
  }

  public void setXPath(String xpath)
  {
    cursor.select(xpath);
    path = xpath;
  }

  public void selectPath(String xpath)
  {
    setXPath(xpath);
  }

  public String getXPath()
  {
    return path;
  }

  public int getNodeType()
  {
    int type = cursor.getDataType();
    if(type == 1)
      return cursor.getValue().startsWith("{") ? 0 : 1;
    return type;
  }

  public int getChildCount()
  {
    return cursor.getChildren().size();
  }

  /** The member name of the child at index (from 0); null for array elements. */
  public String getChildName(int index)
  {
    return ((JsonEntry)cursor.getChildren().get(index)).getName();
  }

  /** The member name of the selected node ("json" for the root, null for an array element). */
  public String getNodeName()
  {
    int slash = path.lastIndexOf('/');
    String last = path.substring(slash + 1);
    if(!last.startsWith("[") || slash <= 0)
      return last;
    // a position: the name is the one the parent gives that child
    cursor.select(path.substring(0, slash));
    String name = getChildName(Integer.parseInt(last.substring(1, last.length() - 1)) - 1);
    cursor.select(path);
    return name;
  }

  /** The value of the selected node: a string unescaped, anything else as its JSON text. */
  public String getValue()
  {
    String text = cursor.getValue();
    return cursor.getDataType() == 2 ? JsonCursor.unquote(text) : text;
  }

  /** The text of the selected node as written: a string without its quotes, escapes kept. */
  public String getText()
  {
    String text = cursor.getValue();
    return cursor.getDataType() == 2 ? text.substring(1, text.length() - 1) : text;
  }

  public Vector getChildren()
  {
    return cursor.getChildren();
  }
}
