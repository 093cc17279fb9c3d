package IxriRo;

import java.util.Vector;

/**
 * Selects values of a JSON document (args[0]) by a JSONPath (args[1]; all elements of the root
 * when absent) for the JSON_ functions: members by name ($.a.b or a.b), elements by 0-based index
 * ([2]), every element ([x]) or an inclusive range ([2..], [..8], [1..12]). Strings come back
 * unescaped, JSON null as null, objects and arrays as their JSON text.
 */
class JsonPathSelector {
  static Vector selectValues(String[] args) throws EngineException {
    JsonPathDocument doc = new JsonPathDocument();
    try {
      doc.setInput(args[0]);
      doc.parse();
    } catch (IllegalArgumentException e) {
      throw new EngineException("JSON", e.getMessage());
    }
    String path = args.length > 1 && args[1] != null && args[1].trim().length() > 0 ? args[1] : "[x]";
    Vector values = new Vector();
    select(doc, "/json", split(path), 0, values);
    return values;
  }

  /** The tree path of a JSONPath without ranges: $.a[2].b gives /json/a/[3]/b; [x] stays. */
  static String normalize(String jsonPath) {
    StringBuilder sb = new StringBuilder("/json");
    for (String s : split(jsonPath)) {
      sb.append('/');
      if (s.startsWith("[") && !s.equals("[x]") && s.indexOf("..") < 0) {
        sb.append('[').append(Integer.parseInt(s.substring(1, s.length() - 1).trim()) + 1).append(']');
      } else {
        sb.append(s);
      }
    }
    return sb.toString();
  }

  private static String[] split(String path) {
    String p = path.trim();
    if (p.startsWith("$")) p = p.substring(1);
    Vector<String> parts = new Vector<String>();
    int i = 0;
    while (i < p.length()) {
      char c = p.charAt(i);
      if (c == '.' || c == '/') {
        i++;
      } else if (c == '[') {
        int end = p.indexOf(']', i);
        if (end < 0) end = p.length() - 1;
        parts.add(p.substring(i, end + 1).replace(" ", ""));
        i = end + 1;
      } else {
        int end = i;
        while (end < p.length() && ".[/".indexOf(p.charAt(end)) < 0) end++;
        parts.add(p.substring(i, end));
        i = end;
      }
    }
    return parts.toArray(new String[0]);
  }

  private static void select(JsonPathDocument doc, String at, String[] steps, int k, Vector values) {
    if (!doc.tryXPath(at)) return;
    if (k == steps.length) {
      int type = doc.getNodeType();
      values.add(type == 5 ? null : doc.getValue());
      return;
    }
    String s = steps[k];
    if (!s.startsWith("[")) {
      select(doc, at + "/" + s, steps, k + 1, values);
      return;
    }
    int count = doc.getChildCount();
    String inner = s.substring(1, s.length() - 1);
    int from;
    int to;
    if (inner.equals("x") || inner.equals("*")) {
      from = 0;
      to = count - 1;
    } else if (inner.indexOf("..") >= 0) {
      String a = inner.substring(0, inner.indexOf(".."));
      String b = inner.substring(inner.indexOf("..") + 2);
      from = a.isEmpty() ? 0 : Integer.parseInt(a);
      to = b.isEmpty() ? count - 1 : Math.min(Integer.parseInt(b), count - 1);
    } else {
      from = to = Integer.parseInt(inner);
    }
    for (int i = from; i <= to; i++) {
      select(doc, at + "/[" + (i + 1) + "]", steps, k + 1, values);
    }
  }
}
