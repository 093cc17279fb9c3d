package IxriRo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

/**
 * Converts between Java values, parsed JSON text and JsonNode trees, and finds, creates or removes
 * nodes by lists of path segments.
 */
public class JsonNodes {
  /**
   * Maps a Java value to a node named str1. Scalars become KIND_VALUE nodes holding their
   * toString() text. Null or any type not listed here gives null.
   */
  public static JsonNode toNode(String str1, Object paramObject)
    throws JsonWriteException {
    // Only these four boxed types count as numbers. Short, Byte and BigDecimal are not matched
    // here.
    if (paramObject instanceof Integer || paramObject instanceof Long || paramObject instanceof Float || paramObject instanceof Double) {
      return new JsonNode(JsonNode.KIND_VALUE, str1, paramObject.toString(), JsonNode.TYPE_NUMBER);
    }
    if (paramObject instanceof Boolean) {
      return new JsonNode(JsonNode.KIND_VALUE, str1, paramObject.toString(), JsonNode.TYPE_BOOLEAN);
    }
    if (paramObject instanceof Character || paramObject instanceof String || paramObject instanceof StringBuilder) {
      return new JsonNode(JsonNode.KIND_VALUE, str1, paramObject.toString(), JsonNode.TYPE_STRING);
    }
    if (isArray(paramObject)) {
      JsonNode jsonnode = new JsonNode(JsonNode.KIND_ARRAY, str1);
      jsonnode.addChild(toArrayNode(str1, paramObject));
      return jsonnode;
    }
    // List elements become unnamed children, in list order.
    if (paramObject instanceof List) {
      JsonNode jsonnode = new JsonNode(JsonNode.KIND_OBJECT, str1);
      for (int b = 0; b < ((List)paramObject).size(); b++)
        jsonnode.addChild(toNode(null, ((List)paramObject).get(b)));
        return jsonnode;
    }
    // maps become an array of objects, each holding a "key" and a "val" child
    if (paramObject instanceof Map || paramObject instanceof Hashtable) {
      JsonNode jsonnode = new JsonNode(JsonNode.KIND_ARRAY, str1);
      Collection collection = (paramObject instanceof Hashtable) ? ((Hashtable)paramObject).keySet() : ((Map)paramObject).keySet();
      for (Object object : collection) {
        JsonNode jsonnode1 = new JsonNode(JsonNode.KIND_OBJECT, null);
        jsonnode1.addChild(toNode("key", object));
        jsonnode1.addChild(toNode("val", (paramObject instanceof Hashtable) ? ((Hashtable)paramObject).get(object) : ((Map)paramObject).get(object)));
        jsonnode.addChild(jsonnode1);
      }
      return jsonnode;
    }
    return null;
  }
  
  public static JsonNode toArrayNode(String paramString, Object paramObject)
    throws JsonWriteException {
    if (paramObject instanceof int[]);
    return null;
  }
  
  private static boolean isArray(Object paramObject) { return (paramObject instanceof Object[] || paramObject instanceof boolean[] || paramObject instanceof byte[] || paramObject instanceof short[] || paramObject instanceof char[] || paramObject instanceof int[] || paramObject instanceof long[] || paramObject instanceof float[] || paramObject instanceof double[]); }
  
  /**
   * Builds a childless node from the reader's current position. Codes 0 and 1 set object and array
   * kinds, and 2 to 5 set value types. Any other code leaves a KIND_VALUE node with TYPE_NONE and
   * no value.
   */
  private static JsonNode nodeFromReader(ConfigurableBase paramConfigurableBase)
    throws JsonWriteException
  {
    JsonNode jsonnode = new JsonNode();
    int i = JsonNode.KIND_VALUE;
    int j = JsonNode.TYPE_NONE;
    switch (paramConfigurableBase.getNodeType()) {
      case 0:
        i = JsonNode.KIND_OBJECT;
        break;
      case 1:
        i = JsonNode.KIND_ARRAY;
        break;
      case 2:
        j = JsonNode.TYPE_STRING;
        break;
      case 3:
        j = JsonNode.TYPE_NUMBER;
        break;
      case 4:
        j = JsonNode.TYPE_BOOLEAN;
        break;
      case 5:
        j = JsonNode.TYPE_NULL;
        break;
    } 
    jsonnode.setKind(i);
    jsonnode.setDataType(j);
    // Only strings are decoded. Numbers and booleans keep the raw text, and null or untyped nodes
    // get no value.
    if (j == JsonNode.TYPE_STRING) {
      jsonnode.setValue(StringUtils.unescapeJson(paramConfigurableBase.getText()));
    } else if (j != JsonNode.TYPE_NONE && j != JsonNode.TYPE_NULL) {
      jsonnode.setValue(paramConfigurableBase.getText());
    } 
    return jsonnode;
  }
  
  /**
   * Turns the node at the path into a value, creating missing path nodes. Its existing children
   * are not cleared here.
   */
  public static void setNodeValue(JsonNode paramJsonNode, ArrayList<Object> paramArrayList, int paramInt, String paramString)
    throws JsonWriteException
  {
    JsonNode jsonnode = resolvePath(paramJsonNode, paramArrayList);
    jsonnode.setKind(JsonNode.KIND_VALUE);
    jsonnode.setDataType(paramInt);
    jsonnode.setValue(paramString);
  }
  
  /**
   * Replaces the content of the node at the path with the parsed JSON. Null or empty text yields
   * an empty array.
   */
  public static void setNodeFromJson(JsonNode paramJsonNode, ArrayList<Object> paramArrayList, String paramString)
    throws JsonWriteException
  {
    JsonNode jsonnode1;
    if (StringUtils.isNullOrEmpty(paramString)) {
      jsonnode1 = new JsonNode();
      jsonnode1.setKind(JsonNode.KIND_ARRAY);
      jsonnode1.setDataType(JsonNode.TYPE_NONE);
    } else {
      jsonnode1 = parseJson(paramString);
    } 
    JsonNode jsonnode2 = resolvePath(paramJsonNode, paramArrayList);
    jsonnode2.setKind(jsonnode1.getKind());
    // The old type, value and children are cleared first, so only the parsed root's kind and
    // children remain.
    jsonnode2.setDataType(JsonNode.TYPE_NONE);
    jsonnode2.setValue((String)null);
    jsonnode2.clearChildren();
    // Children are moved under the target and re-parented. The parsed root node itself is not
    // attached.
    for (JsonNode jsonnode : jsonnode1.getChildren()) {
      jsonnode2.addChild(jsonnode);
      jsonnode.setParent(jsonnode2);
    } 
  }
  
  /**
   * Walks the segments from the root and creates what is missing. A missing last segment becomes a
   * bare named node. A missing middle segment becomes an object node. Every element must be a
   * String, or the cast throws.
   */
  public static JsonNode resolvePath(JsonNode paramJsonNode, ArrayList<Object> paramArrayList) throws JsonWriteException {
    JsonNode jsonnode = paramJsonNode;
    for (int b = 0; b < paramArrayList.size(); b++) {
      String str = (String)paramArrayList.get(b);
      JsonNode jsonnode1 = childAt(jsonnode, str);
      if (jsonnode1 == null)
        if (b == paramArrayList.size() - 1) {
          jsonnode1 = new JsonNode();
          jsonnode1.setName(str);
          jsonnode1.setParent(jsonnode);
          jsonnode.addChild(jsonnode1);
        } else {
          jsonnode1 = createChild(str, jsonnode);
        }  
      jsonnode = jsonnode1;
    } 
    return jsonnode;
  }
  
  /**
   * A null name leaves the new object child unnamed.
   */
  public static JsonNode createChild(String paramString, JsonNode paramJsonNode) throws JsonWriteException {
    JsonNode jsonnode = new JsonNode();
    if (paramString != null)
      jsonnode.setName(paramString); 
    jsonnode.setKind(JsonNode.KIND_OBJECT);
    jsonnode.setDataType(JsonNode.TYPE_NONE);
    jsonnode.setParent(paramJsonNode);
    paramJsonNode.addChild(jsonnode);
    return jsonnode;
  }
  
  /**
   * Detaches node 1 from its parent, then climbs and removes each parent left empty. It stops when
   * the node is not under its parent, when a parent still has children, or on reaching node 2,
   * which is kept. With node 2 null, only node 1 is removed.
   */
  public static void pruneEmptyParents(JsonNode paramJsonNode1, JsonNode paramJsonNode2) throws JsonWriteException {
    JsonNode jsonnode1 = paramJsonNode1;
    for (;;) {
      JsonNode jsonnode = jsonnode1.getParent();
      Vector vector = jsonnode.getChildren();
      boolean bool = false;
      for (int b = 0; b < vector.size(); b++) {
        if (vector.get(b) == jsonnode1) {
          jsonnode.removeChild(b);
          bool = true;
          break;
        } 
      } 
      if (!bool)
        break; 
      if (jsonnode.getChildren().size() > 0)
        break; 
      jsonnode1 = jsonnode;
      if (paramJsonNode2 == null || jsonnode1 == paramJsonNode2)
        break; 
    } 
  }
  
  /**
   * Searches direct children only. It returns the first one whose first "id" child has a value
   * equal to paramString.
   */
  public static JsonNode findById(JsonNode paramJsonNode, String paramString) {
    Vector vector = paramJsonNode.getChildren();
    for (int b = 0; b < vector.size(); b++) {
      JsonNode jsonnode = (JsonNode)vector.get(b);
      for (JsonNode jsonnode1 : jsonnode.getChildren()) {
        if ("id".equals(jsonnode1.getName())) {
          if (paramString.equals(jsonnode1.getValue()))
            return jsonnode; 
          break;
        } 
      } 
    } 
    return null;
  }
  
  /**
   * At each level keeps only the children named by the segment and removes all their siblings. It
   * stops at the first level with no match. If several children share a name, all are kept and the
   * walk follows the last one.
   */
  public static void prunePath(JsonNode paramJsonNode, ArrayList<Object> paramArrayList) {
    JsonNode jsonnode1 = paramJsonNode;
    for (String str : (ArrayList<String>)(ArrayList)paramArrayList) {
      Vector vector = jsonnode1.getChildren();
      JsonNode jsonnode = null;
      // b advances only past a kept child, because remove shifts the later children down.
      for (int b = 0; b < vector.size(); ) {
        JsonNode jsonnode2 = (JsonNode)vector.get(b);
        if (str.equals(jsonnode2.getName())) {
          jsonnode = jsonnode2;
          b++;
          continue;
        } 
        vector.remove(b);
      } 
      if (jsonnode == null)
        break; 
      jsonnode1 = jsonnode;
    } 
  }
  
  /**
   * Read-only counterpart of resolvePath. It returns null at the first missing segment, and an
   * empty path returns the root.
   */
  public static JsonNode findNode(JsonNode paramJsonNode, ArrayList<Object> paramArrayList) {
    JsonNode jsonnode = paramJsonNode;
    for (Object object : paramArrayList) {
      JsonNode jsonnode1 = childAt(jsonnode, object);
      if (jsonnode1 == null)
        return null; 
      jsonnode = jsonnode1;
    } 
    return jsonnode;
  }
  
  /**
   * String keys match the first child with that name. Any other key must be an Integer, used as a
   * zero-based index. An index out of range gives null.
   */
  public static JsonNode childAt(JsonNode paramJsonNode, Object paramObject) {
    Vector vector = paramJsonNode.getChildren();
    if (paramObject instanceof String) {
      for (JsonNode jsonnode : (Vector<JsonNode>)vector) {
        if (paramObject.equals(jsonnode.getName()))
          return jsonnode; 
      } 
    } else {
      int i = ((Integer)paramObject).intValue();
      if (i >= 0 && i < vector.size())
        return (JsonNode)vector.get(i); 
    } 
    return null;
  }
  
  /**
   * Parses the text in JSON mode and rebuilds it as a JsonNode tree. The first node dequeued, at
   * "/json", becomes the root.
   */
  public static JsonNode parseJson(String paramString) throws JsonWriteException {
    ConfigurableBase configurablebase = new ConfigurableBase();
    configurablebase.setJsonMode(true);
    configurablebase.setInput(paramString);
    configurablebase.parse();
    JsonNode jsonnode1 = null;
    // breadth-first walk: pending paths, child names and parent nodes
    Queue queue1 = new LinkedList();
    Queue queue2 = new LinkedList();
    Queue queue3 = new LinkedList();
    queue1.add("/json");
    queue2.add((java.lang.String)null);
    queue3.add((JsonNode)null);
    // The three queues are always added to and taken from together, so matching entries describe
    // the same pending node.
    while (queue1.size() > 0) {
      String str1 = (String)queue1.remove();
      String str2 = (String)queue2.remove();
      JsonNode jsonnode2 = (JsonNode)queue3.remove();
      configurablebase.selectPath(str1);
      JsonNode jsonnode = nodeFromReader(configurablebase);
      if (jsonnode2 == null) {
        jsonnode1 = jsonnode;
      } else {
        jsonnode.setParent(jsonnode2);
        jsonnode2.addChild(jsonnode);
      } 
      // Only object members get a name. Array elements and the root keep a null name.
      if (str2 != null)
        jsonnode.setName(str2); 
      int i = jsonnode.getKind();
      if (i == JsonNode.KIND_ARRAY || i == JsonNode.KIND_OBJECT) {
        int j = configurablebase.getChildCount();
        for (int b = 0; b < j; b++) {
          String str3 = null;
          if (i == JsonNode.KIND_OBJECT) {
            str3 = configurablebase.getChildName(b);
            // Object members are addressed by name and array elements by a one-based index. For
            // example, the second element of "/json/a" is "/json/a/[2]".
            str2 = str1 + "/" + str3;
          } else {
            str2 = str1 + "/[" + (b + 1) + "]";
          } 
          queue1.add(str2);
          queue2.add(str3);
          queue3.add(jsonnode);
        } 
      } 
    } 
    return jsonnode1;
  }
  
  /**
   * Splits a path on '/' and drops a leading "/json" and any empty segments. For example,
   * "/json/a//b/" gives ["a", "b"]. Segments stay strings, so "[2]" is kept as text, not as an
   * index.
   */
  public static ArrayList<Object> splitPath(String paramString) {
    ArrayList arrayList = new ArrayList();
    StringBuilder stringBuilder = new StringBuilder();
    int b = 0;
    if (paramString.startsWith("/json"))
      b += 5; 
    while (b < paramString.length()) {
      char c = paramString.charAt(b);
      if (c == '/') {
        if (stringBuilder.length() > 0)
          arrayList.add(stringBuilder.toString()); 
        stringBuilder.setLength(0);
      } else {
        stringBuilder.append(c);
      } 
      b++;
    } 
    if (stringBuilder.length() > 0)
      arrayList.add(stringBuilder.toString()); 
    return arrayList;
  }
}
