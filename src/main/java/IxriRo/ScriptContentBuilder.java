package IxriRo;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the text of a script that calls one operation with the given inputs:
 * &lt;api:script&gt;&lt;api:call op="name"&gt;&lt;api:set attr="k" value="v"/&gt;...&lt;/api:call&gt;&lt;/api:script&gt;.
 */
public class ScriptContentBuilder {
  private ScriptContentBuilder() {
  }

  public static String build(String operation, Hashtable<String, String> inputs) {
    StringBuilder sb = new StringBuilder("<api:script xmlns:api=\"http://apiscript.com/ns?v1\">");
    sb.append("<api:call op=\"").append(escape(operation)).append("\">");
    for (Map.Entry<String, String> e : new TreeMap<String, String>(inputs).entrySet()) {
      sb.append("<api:set attr=\"").append(escape(e.getKey())).append("\" value=\"").append(escape(e.getValue())).append("\"/>");
    }
    return sb.append("</api:call></api:script>").toString();
  }

  private static String escape(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
