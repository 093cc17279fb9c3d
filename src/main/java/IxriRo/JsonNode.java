package IxriRo;

import java.util.Vector;

/**
 * A node of a JSON tree: an object, an array or a value, with its member name (null in arrays),
 * its value text and data type, its children and its parent. It writes itself as JSON text.
 */
public class JsonNode
{
  public static final int KIND_OBJECT = 0;
  public static final int KIND_ARRAY = 1;
  public static final int KIND_VALUE = 2;
  public static final int TYPE_NONE = 0;
  public static final int TYPE_STRING = 1;
  public static final int TYPE_NUMBER = 2;
  public static final int TYPE_BOOLEAN = 3;
  public static final int TYPE_NULL = 4;

  private int kind = KIND_VALUE;
  private int dataType = TYPE_NONE;
  private String name;
  private String value;
  private boolean hybrid;
  private JsonNode parent;
  private final Vector<JsonNode> children = new Vector<JsonNode>();

  public JsonNode()
  {
  }

  public JsonNode(int kind, String name)
  {
    this.kind = kind;
    this.name = name;
  }

  public JsonNode(int kind, String name, String value, int dataType)
  {
    this(kind, name);
    this.value = value;
    this.dataType = dataType;
  }

  public JsonNode(JsonNodeType type, String name)
  {
    this(kindOf(type), name);
  }

  public JsonNode(JsonNodeType type, String name, String value)
  {
    this(kindOf(type), name, value, TYPE_STRING);
  }

  /** A node made by JsonNodeBuilder; a hybrid array may also hold named members. */
  public JsonNode(JsonNodeType type, String name, String value, JsonNodeType valueType, Object extra, boolean hybrid)
  {
    this(kindOf(type), name, value, valueType == JsonNodeType.UNSPECIFIED ? TYPE_NONE : TYPE_STRING);
    this.hybrid = hybrid;
  }

  private static int kindOf(JsonNodeType type)
  {
    return type == JsonNodeType.OBJECT ? KIND_OBJECT : type == JsonNodeType.ARRAY ? KIND_ARRAY : KIND_VALUE;
  }

  public JsonNodeType getType()
  {
    return kind == KIND_OBJECT ? JsonNodeType.OBJECT : kind == KIND_ARRAY ? JsonNodeType.ARRAY : JsonNodeType.VALUE;
  }

  public int getKind() { return kind; }
  public void setKind(int kind) { this.kind = kind; }
  public int getDataType() { return dataType; }
  public void setDataType(int dataType) { this.dataType = dataType; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
  public boolean isHybrid() { return hybrid; }
  public JsonNode getParent() { return parent; }
  public void setParent(JsonNode parent) { this.parent = parent; }
  public Vector<JsonNode> getChildren() { return children; }
  public void addChild(JsonNode child) { children.add(child); }
  public void removeChild(int index) { children.remove(index); }
  public void clearChildren() { children.clear(); }

  /** Completes the tree before it is written: nothing is pending in this form of it. */
  public void finish() throws EngineException
  {
    for(JsonNode child : children)
      child.finish();
  }

  /** Writes the node as JSON; with pretty set, one member a line, indented by two spaces a level. */
  public void write(String indent, StringBuilder out, boolean pretty)
  {
    if(kind == KIND_VALUE)
    {
      if(dataType == TYPE_NUMBER || dataType == TYPE_BOOLEAN)
        out.append(value);
      else if(dataType == TYPE_NULL || value == null)
        out.append("null");
      else
        out.append(StringUtils.toJsonString(value, true));
      return;
    }
    boolean object = kind == KIND_OBJECT;
    out.append(object ? '{' : '[');
    String inner = indent + "  ";
    for(int i = 0; i < children.size(); i++)
    {
      JsonNode child = children.get(i);
      if(i > 0)
        out.append(',');
      if(pretty)
        out.append('\n').append(inner);
      if(object || (hybrid && child.name != null))
        out.append(StringUtils.toJsonString(child.name == null ? "" : child.name, true)).append(pretty ? ": " : ":");
      child.write(inner, out, pretty);
    }
    if(pretty && !children.isEmpty())
      out.append('\n').append(indent);
    out.append(object ? '}' : ']');
  }
}
