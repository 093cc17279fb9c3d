package IxriRo;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * One schema of a JSON Schema document as JsonSchemaReader reads it: its keywords, with child
 * schemas for properties, items, combinations and definitions.
 */
public class JsonSchemaNode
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
  public final Vector<JsonSchemaNode> properties = new Vector<JsonSchemaNode>();
  public final Vector<JsonSchemaNode> allOf = new Vector<JsonSchemaNode>();
  public final Vector<JsonSchemaNode> anyOf = new Vector<JsonSchemaNode>();
  public final Vector<JsonSchemaNode> oneOf = new Vector<JsonSchemaNode>();
  public final Vector<JsonSchemaNode> items = new Vector<JsonSchemaNode>();
  public final Vector<JsonSchemaNode> dependentSchemas = new Vector<JsonSchemaNode>();
  public final Vector<JsonSchemaNode> contains = new Vector<JsonSchemaNode>();
  public final HashMap<String, JsonSchemaNode> definitions = new HashMap<String, JsonSchemaNode>();
  public final Hashtable<String, Vector<String>> dependentRequired = new Hashtable<String, Vector<String>>();
  /** Validation keywords (maximum, pattern, format ...) with their values. */
  public final LinkedHashMap<String, String> annotations = new LinkedHashMap<String, String>();
  /** Any other keyword, arrays written as "[a, b]". */
  public final LinkedHashMap<String, String> otherProperties = new LinkedHashMap<String, String>();
}
