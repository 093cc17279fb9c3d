package IxriRo;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * One schema of a JSON Schema document as JsonSchemaReader reads it: its keywords, with child
 * schemas for properties, items, combinations and definitions.
 */
public class QueryState
{
  /** The schema's path in the document, by member names ("/json/properties/a"). */
  public String path;
  /** The property or definition name it stands under, if any. */
  public String name;
  public String title;
  public String description;
  public String id;
  public String schemaUri;
  /** A resolved $ref: the path of the schema referred to. */
  public String ref;
  public final Vector<String> types = new Vector<String>();
  public final Vector<String> required = new Vector<String>();
  public final Vector<QueryState> properties = new Vector<QueryState>();
  public final Vector<QueryState> allOf = new Vector<QueryState>();
  public final Vector<QueryState> anyOf = new Vector<QueryState>();
  public final Vector<QueryState> oneOf = new Vector<QueryState>();
  public final Vector<QueryState> items = new Vector<QueryState>();
  public final Vector<QueryState> dependentSchemas = new Vector<QueryState>();
  public final Vector<QueryState> contains = new Vector<QueryState>();
  public final HashMap<String, QueryState> definitions = new HashMap<String, QueryState>();
  public final Hashtable<String, Vector<String>> dependentRequired = new Hashtable<String, Vector<String>>();
  /** Validation keywords (maximum, pattern, format ...) with their values. */
  public final LinkedHashMap<String, String> annotations = new LinkedHashMap<String, String>();
  /** Any other keyword, arrays written as "[a, b]". */
  public final LinkedHashMap<String, String> otherProperties = new LinkedHashMap<String, String>();
}
