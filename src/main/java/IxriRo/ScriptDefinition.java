package IxriRo;

import java.util.Hashtable;

/**
 * The header of a script file, from its api:info element: title, desc, the methods its
 * api:script blocks answer ("GET, POST"), properties, and the other:* attributes (otherInfo, keyed
 * without the prefix: catalog, schema, isinternal, version, ...).
 */
public class ScriptDefinition {
  public String title;
  public String description;
  public String methods;
  public String properties;
  public String opName;
  public Hashtable<String, String> otherInfo = new Hashtable<String, String>();
}
