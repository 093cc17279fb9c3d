package IxriRo;

import java.util.Vector;

/**
 * Writes JSON text piece by piece (objects, arrays, keys and typed values), and parses JSON text
 * into JsonEntry elements that are selected by paths such as /json/name/[2] (children from 1).
 * Value types: 1 raw composite, 2 string, 3 number, 4 boolean, 5 null, 6 raw JSON.
 */
public class JsonCursor {
  private final StringBuilder out = new StringBuilder();
  /** One entry per open object or array of the writer: true until its first member. */
  private final Vector firstInLevel = new Vector();
  private boolean afterKey = false;

  private String input = "";
  private int pos;
  private boolean jsonMode = true;
  private boolean showComplexText = false;
  private JsonEntry root;
  private JsonEntry current;

  public JsonCursor(Object owner, Object lock) {
  }

  // ---------------------------------------------------------------- writing

  private void separate() {
    if (afterKey) {
      afterKey = false;
    } else if (!firstInLevel.isEmpty()) {
      if (Boolean.TRUE.equals(firstInLevel.lastElement())) firstInLevel.set(firstInLevel.size() - 1, Boolean.FALSE);
      else out.append(',');
    }
  }

  public void startObject() {
    separate();
    out.append('{');
    firstInLevel.add(Boolean.TRUE);
  }

  public void endObject() {
    out.append('}');
    firstInLevel.remove(firstInLevel.size() - 1);
  }

  public void startArray() {
    separate();
    out.append('[');
    firstInLevel.add(Boolean.TRUE);
  }

  public void endArray() {
    out.append(']');
    firstInLevel.remove(firstInLevel.size() - 1);
  }

  public void addKey(String name) {
    separate();
    out.append(quote(name)).append(':');
    afterKey = true;
  }

  public void addValue(String value, int type) {
    separate();
    if (value == null || type == 5) out.append("null");
    else if (type == 2) out.append(quote(value));
    else out.append(value);
  }

  public void addField(String name, String value, int type) {
    addKey(name);
    addValue(value, type);
  }

  public void addJson(String json) {
    addValue(json, 6);
  }

  /** The text written so far, or after parse the text that was parsed. */
  public String getText() {
    return root != null && out.length() == 0 ? input : out.toString();
  }

  static String quote(String s) {
    return StringUtils.toJsonString(s, true);
  }

  /** The string that a quoted JSON string literal holds. */
  static String unquote(String s) {
    return StringUtils.unescapeJson(s.substring(1, s.length() - 1));
  }

  // ---------------------------------------------------------------- parsing

  /** Options as name=value; ShowXTextForComplexElement=true makes getValue return the JSON text of objects and arrays. */
  public void setOption(String option) {
    int eq = option.indexOf('=');
    if (eq > 0 && option.substring(0, eq).trim().equalsIgnoreCase("ShowXTextForComplexElement"))
      showComplexText = option.substring(eq + 1).trim().equalsIgnoreCase("true");
  }

  public void setJsonMode(boolean json) {
    jsonMode = json;
  }

  public void setText(String text) {
    input = text;
    root = null;
    current = null;
  }

  public void parse() {
    if (!jsonMode) throw new IllegalStateException("Only JSON input is supported.");
    pos = 0;
    root = parseElement("json");
    skipSpace();
    if (pos < input.length()) throw error("unexpected text after the document");
    current = root;
  }

  private IllegalArgumentException error(String what) {
    return new IllegalArgumentException("Invalid JSON at position " + pos + ": " + what);
  }

  private void skipSpace() {
    while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) pos++;
  }

  private JsonEntry parseElement(String name) {
    skipSpace();
    if (pos >= input.length()) throw error("value expected");
    JsonEntry e = new JsonEntry(name);
    int start = pos;
    char c = input.charAt(pos);
    if (c == '{' || c == '[') {
      char close = c == '{' ? '}' : ']';
      e.dataType = 1;
      pos++;
      skipSpace();
      if (pos < input.length() && input.charAt(pos) == close) {
        pos++;
      } else {
        while (true) {
          String childName = null;
          if (close == '}') {
            skipSpace();
            if (pos >= input.length() || input.charAt(pos) != '"') throw error("member name expected");
            int s = pos;
            skipString();
            childName = unquote(input.substring(s, pos));
            skipSpace();
            if (pos >= input.length() || input.charAt(pos) != ':') throw error("':' expected");
            pos++;
          }
          e.children.add(parseElement(childName));
          skipSpace();
          if (pos < input.length() && input.charAt(pos) == ',') {
            pos++;
          } else if (pos < input.length() && input.charAt(pos) == close) {
            pos++;
            break;
          } else {
            throw error("',' or '" + close + "' expected");
          }
        }
      }
    } else if (c == '"') {
      e.dataType = 2;
      skipString();
    } else if (input.startsWith("true", pos) || input.startsWith("false", pos)) {
      e.dataType = 4;
      pos += input.startsWith("true", pos) ? 4 : 5;
    } else if (input.startsWith("null", pos)) {
      e.dataType = 5;
      pos += 4;
    } else {
      e.dataType = 3;
      while (pos < input.length() && "+-0123456789.eE".indexOf(input.charAt(pos)) >= 0) pos++;
      if (pos == start) throw error("value expected");
      try {
        Double.parseDouble(input.substring(start, pos));
      } catch (NumberFormatException ex) {
        throw error("invalid number");
      }
    }
    e.text = input.substring(start, pos);
    return e;
  }

  private void skipString() {
    pos++;
    while (pos < input.length() && input.charAt(pos) != '"') {
      if (input.charAt(pos) == '\\') pos++;
      pos++;
    }
    if (pos >= input.length()) throw error("unterminated string");
    pos++;
  }

  private JsonEntry find(String path) {
    if (root == null) return null;
    JsonEntry e = root;
    String[] parts = path.split("/");
    int i = 1;
    if (parts.length > 1 && parts[1].equals("json")) i = 2;
    for (; i < parts.length && e != null; i++) {
      String part = parts[i];
      JsonEntry next = null;
      if (part.startsWith("[") && part.endsWith("]")) {
        int n = Integer.parseInt(part.substring(1, part.length() - 1));
        if (n >= 1 && n <= e.children.size()) next = (JsonEntry) e.children.get(n - 1);
      } else {
        for (int j = 0; j < e.children.size() && next == null; j++)
          if (part.equals(((JsonEntry) e.children.get(j)).name)) next = (JsonEntry) e.children.get(j);
      }
      e = next;
    }
    return e;
  }

  public boolean exists(String path) {
    return find(path) != null;
  }

  public void select(String path) {
    JsonEntry e = find(path);
    if (e == null) throw new IllegalArgumentException("No JSON element at " + path);
    current = e;
  }

  /** The JSON text of the selected element (strings keep their quotes; objects and arrays only with ShowXTextForComplexElement). */
  public String getValue() {
    return current.dataType == 1 && !showComplexText ? "" : current.text;
  }

  public int getDataType() {
    return current.dataType;
  }

  /** The JsonEntry children of the selected element. */
  public Vector getChildren() {
    return (Vector) current.children.clone();
  }
}
