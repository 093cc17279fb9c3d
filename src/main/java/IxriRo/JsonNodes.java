/*
 * Converts between Java values, JSON text and a tree of JsonNode objects, and edits that tree by
 * path. parseJson drives a JsonPathDocument reader breadth-first and turns each element into a
 * node through nodeFromReader, while toNode builds nodes from Java scalars, lists and maps. Paths
 * are lists of segments, usually from splitPath: resolvePath creates missing nodes along the way,
 * findNode and childAt only look, and setNodeValue, setNodeFromJson, prunePath and
 * pruneEmptyParents change the tree in place.
 */
package IxriRo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

public class JsonNodes {
  /**
   * Maps a Java value to a node with the given name. Scalars become KIND_VALUE nodes holding their
   * toString() text. Null or any type not listed here gives null.
   */
  public static JsonNode toNode(String name, Object value)
    throws EngineException {
    if (value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double) {
      return new JsonNode(JsonNode.KIND_VALUE, name, value.toString(), JsonNode.TYPE_NUMBER);
    }
    if (value instanceof Boolean) {
      return new JsonNode(JsonNode.KIND_VALUE, name, value.toString(), JsonNode.TYPE_BOOLEAN);
    }
    if (value instanceof Character || value instanceof String || value instanceof StringBuilder) {
      return new JsonNode(JsonNode.KIND_VALUE, name, value.toString(), JsonNode.TYPE_STRING);
    }
    if (isArray(value)) {
      JsonNode node = new JsonNode(JsonNode.KIND_ARRAY, name);
      node.addChild(toArrayNode(name, value));
      return node;
    }
    // A List becomes an object node with one unnamed child per element, in list order, and each
    // element goes back through toNode.
    if (value instanceof List) {
      JsonNode node = new JsonNode(JsonNode.KIND_OBJECT, name);
      for (int i = 0; i < ((List)value).size(); i++)
        node.addChild(toNode(null, ((List)value).get(i)));
        return node;
    }
    // maps become an array of objects, each holding a "key" and a "val" child
    if (value instanceof Map || value instanceof Hashtable) {
      JsonNode node = new JsonNode(JsonNode.KIND_ARRAY, name);
      Collection keys = (value instanceof Hashtable) ? ((Hashtable)value).keySet() : ((Map)value).keySet();
      for (Object key : keys) {
        JsonNode entry = new JsonNode(JsonNode.KIND_OBJECT, null);
        entry.addChild(toNode("key", key));
        entry.addChild(toNode("val", (value instanceof Hashtable) ? ((Hashtable)value).get(key) : ((Map)value).get(key)));
        node.addChild(entry);
      }
      return node;
    }
    return null;
  }
  
  public static JsonNode toArrayNode(String name, Object value)
    throws EngineException {
    if (value instanceof int[]);
    return null;
  }
  
  private static boolean isArray(Object value) { return (value instanceof Object[] || value instanceof boolean[] || value instanceof byte[] || value instanceof short[] || value instanceof char[] || value instanceof int[] || value instanceof long[] || value instanceof float[] || value instanceof double[]); }
  
  /**
   * Builds one childless node from the reader's selected element. Reader types 0 and 1 give the
   * object and array kinds, and 2 to 5 give a value node typed string, number, boolean or null;
   * any other code leaves a value node with TYPE_NONE.
   */
  private static JsonNode nodeFromReader(JsonPathDocument reader)
    throws EngineException
  {
    JsonNode node = new JsonNode();
    int kind = JsonNode.KIND_VALUE;
    int type = JsonNode.TYPE_NONE;
    switch (reader.getNodeType()) {
      case 0:
        kind = JsonNode.KIND_OBJECT;
        break;
      case 1:
        kind = JsonNode.KIND_ARRAY;
        break;
      case 2:
        type = JsonNode.TYPE_STRING;
        break;
      case 3:
        type = JsonNode.TYPE_NUMBER;
        break;
      case 4:
        type = JsonNode.TYPE_BOOLEAN;
        break;
      case 5:
        type = JsonNode.TYPE_NULL;
        break;
    } 
    node.setKind(kind);
    node.setDataType(type);
    // String text is JSON-unescaped and number or boolean text is kept as read; null, object and
    // array nodes get no value.
    if (type == JsonNode.TYPE_STRING) {
      node.setValue(StringUtils.unescapeJson(reader.getText()));
    } else if (type != JsonNode.TYPE_NONE && type != JsonNode.TYPE_NULL) {
      node.setValue(reader.getText());
    } 
    return node;
  }
  
  /**
   * Finds the node at path, creating any missing ones through resolvePath, then turns it into a
   * scalar of the given type; its name, parent and children are left as they were.
   */
  public static void setNodeValue(JsonNode root, ArrayList<Object> path, int type, String value)
    throws EngineException
  {
    JsonNode node = resolvePath(root, path);
    node.setKind(JsonNode.KIND_VALUE);
    node.setDataType(type);
    node.setValue(value);
  }
  
  /**
   * Replaces the content of the node at path with json, keeping its name and place in the tree.
   * Null or empty json yields an empty array, so the target ends up as an array with no children.
   */
  public static void setNodeFromJson(JsonNode root, ArrayList<Object> path, String json)
    throws EngineException
  {
    JsonNode parsed;
    if (StringUtils.isNullOrEmpty(json)) {
      parsed = new JsonNode();
      parsed.setKind(JsonNode.KIND_ARRAY);
      parsed.setDataType(JsonNode.TYPE_NONE);
    } else {
      parsed = parseJson(json);
    } 
    JsonNode target = resolvePath(root, path);
    // Only the parsed root's kind and children carry over; its value is dropped and the target's
    // old children are discarded first.
    target.setKind(parsed.getKind());
    target.setDataType(JsonNode.TYPE_NONE);
    target.setValue((String)null);
    target.clearChildren();
    for (JsonNode child : parsed.getChildren()) {
      target.addChild(child);
      child.setParent(target);
    } 
  }
  
  /**
   * Walks path by name and creates whatever is missing, so the result is never null. Every segment
   * is cast to String. Example: on an empty root, ["a","b"] adds object node a through
   * createChild, then a bare node named b, and returns b.
   */
  public static JsonNode resolvePath(JsonNode root, ArrayList<Object> path) throws EngineException {
    JsonNode node = root;
    for (int i = 0; i < path.size(); i++) {
      String segment = (String)path.get(i);
      JsonNode child = childAt(node, segment);
      if (child == null)
        if (i == path.size() - 1) {
          child = new JsonNode();
          child.setName(segment);
          child.setParent(node);
          node.addChild(child);
        } else {
          child = createChild(segment, node);
        }  
      node = child;
    } 
    return node;
  }
  
  /**
   * Appends a new empty object node to parent and links it both ways; a null name leaves it
   * unnamed.
   */
  public static JsonNode createChild(String name, JsonNode parent) throws EngineException {
    JsonNode child = new JsonNode();
    if (name != null)
      child.setName(name); 
    child.setKind(JsonNode.KIND_OBJECT);
    child.setDataType(JsonNode.TYPE_NONE);
    child.setParent(parent);
    parent.addChild(child);
    return child;
  }
  
  /**
   * Detaches node from its parent and keeps climbing while each parent is left childless. Example
   * with root > a > b > c and stopAt = root: c, b and a are removed in turn, and the loop ends on
   * reaching root, which is never removed. With stopAt null only node is removed. node must have a
   * parent.
   */
  public static void pruneEmptyParents(JsonNode node, JsonNode stopAt) throws EngineException {
    JsonNode current = node;
    for (;;) {
      JsonNode parent = current.getParent();
      Vector siblings = parent.getChildren();
      boolean removed = false;
      for (int i = 0; i < siblings.size(); i++) {
        if (siblings.get(i) == current) {
          parent.removeChild(i);
          removed = true;
          break;
        } 
      } 
      if (!removed)
        break; 
      if (parent.getChildren().size() > 0)
        break; 
      current = parent;
      if (stopAt == null || current == stopAt)
        break; 
    } 
  }
  
  /**
   * Searches direct children only. It returns the first one whose first "id" child has a value
   * equal to id.
   */
  public static JsonNode findById(JsonNode parent, String id) {
    Vector children = parent.getChildren();
    for (int i = 0; i < children.size(); i++) {
      JsonNode child = (JsonNode)children.get(i);
      for (JsonNode field : child.getChildren()) {
        if ("id".equals(field.getName())) {
          if (id.equals(field.getValue()))
            return child; 
          break;
        } 
      } 
    } 
    return null;
  }
  
  /**
   * Trims the tree to path: at each level every child whose name differs from the segment is
   * removed, all matches stay, and the walk descends into the last match. It stops at the first
   * level with no match, after emptying that level.
   */
  public static void prunePath(JsonNode root, ArrayList<Object> path) {
    JsonNode node = root;
    for (String segment : (ArrayList<String>)(ArrayList)path) {
      Vector children = node.getChildren();
      JsonNode match = null;
      // i advances only past a kept child, because remove shifts the later children down.
      for (int i = 0; i < children.size(); ) {
        JsonNode child = (JsonNode)children.get(i);
        if (segment.equals(child.getName())) {
          match = child;
          i++;
          continue;
        } 
        children.remove(i);
      } 
      if (match == null)
        break; 
      node = match;
    } 
  }
  
  /**
   * Read-only: returns null at the first missing segment, and root itself for an empty path.
   */
  public static JsonNode findNode(JsonNode root, ArrayList<Object> path) {
    JsonNode node = root;
    for (Object segment : path) {
      JsonNode child = childAt(node, segment);
      if (child == null)
        return null; 
      node = child;
    } 
    return node;
  }
  
  /**
   * A String key returns the first child with that name; any other key is cast to Integer and used
   * as a zero-based index, with out-of-range values giving null.
   */
  public static JsonNode childAt(JsonNode parent, Object key) {
    Vector children = parent.getChildren();
    if (key instanceof String) {
      for (JsonNode child : (Vector<JsonNode>)children) {
        if (key.equals(child.getName()))
          return child; 
      } 
    } else {
      int index = ((Integer)key).intValue();
      if (index >= 0 && index < children.size())
        return (JsonNode)children.get(index); 
    } 
    return null;
  }
  
  /**
   * Parses json in JSON mode, then rebuilds it as a JsonNode tree by selecting each element by
   * path and converting it with nodeFromReader. The three queues move together, one entry per
   * pending element, and the first element dequeued has no parent and becomes the root.
   */
  public static JsonNode parseJson(String json) throws EngineException {
    JsonPathDocument reader = new JsonPathDocument();
    reader.setJsonMode(true);
    reader.setInput(json);
    reader.parse();
    JsonNode root = null;
    // breadth-first walk: pending paths, child names and parent nodes
    Queue paths = new LinkedList();
    Queue names = new LinkedList();
    Queue parents = new LinkedList();
    paths.add("/json");
    names.add(null);
    parents.add(null);
    while (paths.size() > 0) {
      String path = (String)paths.remove();
      String str2 = (String)names.remove();
      JsonNode parent = (JsonNode)parents.remove();
      reader.selectPath(path);
      JsonNode node = nodeFromReader(reader);
      if (parent == null) {
        root = node;
      } else {
        node.setParent(parent);
        parent.addChild(node);
      } 
      if (str2 != null)
        node.setName(str2); 
      int kind = node.getKind();
      if (kind == JsonNode.KIND_ARRAY || kind == JsonNode.KIND_OBJECT) {
        int childCount = reader.getChildCount();
        for (int i = 0; i < childCount; i++) {
          String childName = null;
          // Object children are addressed by name and array children by a 1-based bracket index:
          // for {"a":[5]} the queued paths are /json/a and then /json/a/[1], and array elements
          // get no name.
          if (kind == JsonNode.KIND_OBJECT) {
            childName = reader.getChildName(i);
            str2 = path + "/" + childName;
          } else {
            str2 = path + "/[" + (i + 1) + "]";
          } 
          paths.add(str2);
          names.add(childName);
          parents.add(node);
        } 
      } 
    } 
    return root;
  }
  
  /**
   * Strips a leading "/json" and splits the rest on '/', skipping empty segments, so "/json/a//b/"
   * gives ["a", "b"]. Bracketed indexes such as "[1]" stay as text.
   */
  public static ArrayList<Object> splitPath(String path) {
    ArrayList segments = new ArrayList();
    StringBuilder segment = new StringBuilder();
    int i = 0;
    if (path.startsWith("/json"))
      i += 5; 
    while (i < path.length()) {
      char c = path.charAt(i);
      if (c == '/') {
        if (segment.length() > 0)
          segments.add(segment.toString()); 
        segment.setLength(0);
      } else {
        segment.append(c);
      } 
      i++;
    } 
    if (segment.length() > 0)
      segments.add(segment.toString()); 
    return segments;
  }
}
