/*
 * Parses JSON Schema text into JsonSchemaNode trees using a JsonPathDocument that is built as a
 * tree and navigated by path. parseSchemas finds the root schemas, either at a given path or by a
 * breadth-first search, and creates one reader per root, or one per element when the root is an
 * array. Each reader keeps a queue: parseSchema takes one pending schema, moves the shared
 * document cursor to it and reads its keywords. Nested schemas are only created and queued there,
 * so the tree is filled in breadth-first order. Every helper repositions the cursor first, because
 * any earlier call may have moved it.
 */
package IxriRo;

import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

// Node types reported by the reader: 0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null
public class JsonSchemaReader {
  /**
   * Pairs the positional path, used to move the cursor, with a name-based path that is stored on
   * nodes and shown in errors.
   */
  static class SchemaPath {
    public final String jsonPath;
    public final String xpath;

    public SchemaPath(String jsonPath, String xpath) {
      this.jsonPath = jsonPath;
      this.xpath = xpath;
    }

    /**
     * Positions are one-based: childPath("title", 2) on ("/json/[1]", "/json/schema") gives
     * ("/json/[1]/[2]", "/json/schema/title").
     */
    public SchemaPath childPath(String name, int i) {
      return new SchemaPath(jsonPath + "/[" + i + "]", xpath + "/" + name);
    }

    /**
     * For ("/a", "/x"), index 1 gives ("/a/[1]", "/x") and index 3 gives ("/a/[3]", "/x[2]").
     */
    public SchemaPath indexPath(int i) {
      return i == 1 ? new SchemaPath(jsonPath + "/[" + i + "]", xpath) :
          new SchemaPath(jsonPath + "/[" + i + "]", xpath + "[" + (i - 1) + "]");
    }
  }

  /**
   * A node already linked into the tree, together with the path where its content still has to be
   * read.
   */
  static class PendingSchema {
    public final JsonSchemaNode schema;
    public final SchemaPath path;

    public PendingSchema(JsonSchemaNode schema, SchemaPath path) {
      this.schema = schema;
      this.path = path;
    }
  }

  /**
   * Node names that mark a root schema during the search in collectRootPaths; a match there is not
   * searched any deeper.
   */
  private static final String[] rootKeys = new String[] {"$jsonSchema", "schema", "jsonSchema", "root"};
  /**
   * These keywords keep only scalar values, in annotations. Unknown keywords go to
   * otherProperties, where arrays are kept as well.
   */
  private static final String[] annotationKeywords = new String[] {
      "maximum", "minimum", "exclusiveMaximum", "exclusiveMinimum", "multipleOf", "maxLength", "minLength", "pattern",
      "format", "maxItems", "minItems", "uniqueItems", "maxProperties", "minProperties", "$comment",
      "additionalProperties", "unevaluatedItems"};

  private JsonPathDocument reader;
  private JsonSchemaNode rootSchema;
  private SchemaPath rootPath;
  private WorkQueue<PendingSchema> pending;

  private JsonSchemaReader(JsonPathDocument reader, SchemaPath rootPath) {
    this.reader = reader;
    this.rootPath = rootPath;

    // The root node is queued before parsing starts, so parseSchema always processes it first and
    // returns it at the end.
    this.rootSchema = new JsonSchemaNode();
    rootSchema.path = rootPath.xpath;

    this.pending = new WorkQueue<>();
    pending.enqueue(new PendingSchema(rootSchema, this.rootPath));
  }

  /**
   * Every error here carries the METADATA source and the same code; args fill the {0} and {1}
   * placeholders of the message.
   */
  private static ErrorRecord.Builder errorBuilder(String format, Object... args) {
    return new ErrorRecord.Builder().withSource(ErrorSource.METADATA).withCode(327685)
        .withMessage(format, args);
  }

  public static Vector<JsonSchemaNode> parseSchemas(String json, String rootPathString) throws EngineException {
    JsonPathDocument reader = new JsonPathDocument();

    // Enable the necessary options
    reader.config("StringProcessingOptions=3");
    // Tree building lets the parsed document be navigated with setXPath and tryXPath after parse.
    reader.setBuildTree(true);
    reader.setInput(json);

    try {
      reader.parse();
    } catch (Exception ex) {
      throw ErrorFactory.refineDriverException(ex, errorBuilder("Unable to parse JSON Schema").build());
    }

    ArrayList<SchemaPath> rootPaths = new ArrayList<>();
    // With no explicit root the document is searched. An explicit root serves as both the cursor
    // path and the reported path.
    if (StringUtils.isNullOrEmpty(rootPathString)) {
      rootPaths = collectRootPaths(reader);
    } else {
      rootPaths.add(new SchemaPath(rootPathString, rootPathString));
    }

    Vector<JsonSchemaNode> result = new Vector<>();
    for (SchemaPath rootPath : rootPaths) {
      // Validate the path before trying to read it
      if (reader.tryXPath(rootPath.jsonPath)) {
        // An array root yields one schema per element, read at indexPath 1..count; three elements
        // give three results.
        if (reader.getNodeType() == 1) {
          int count = reader.getChildCount();
          // Each element of the array is read as a separate schema
          for (int i = 1; i <= count; i++) {
            SchemaPath indexPath = rootPath.indexPath(i);
            JsonSchemaReader schemaReader = new JsonSchemaReader(reader, indexPath);
            JsonSchemaNode schema = schemaReader.parseSchema();
            result.add(schema);
          }
        } else {
          JsonSchemaReader schemaReader = new JsonSchemaReader(reader, rootPath);
          JsonSchemaNode schema = schemaReader.parseSchema();
          result.add(schema);
        }
      } else {
        // One unresolvable root path fails the whole call, and schemas already read are discarded.
        // If the search found no roots, the result is empty.
        throw ErrorFactory.toDriverException(errorBuilder("Invalid root XPath: {0}", rootPath.xpath).build());
      }
    }

    return result;
  }

  /**
   * Breadth-first search from "/json". An object or array whose own name is one of rootKeys is
   * recorded. Other objects and arrays queue their children, and scalar nodes are dropped.
   */
  private static ArrayList<SchemaPath> collectRootPaths(JsonPathDocument reader) {
    ArrayList<SchemaPath> result = new ArrayList<>();
    WorkQueue<SchemaPath> queue = new WorkQueue<>();

    queue.enqueue(new SchemaPath("/json", "/json"));
    while (queue.size() > 0) {
      SchemaPath path = queue.dequeue();
      reader.setXPath(path.jsonPath);

      if (reader.getNodeType() == 1) {
        if (StringUtils.arrayContains(rootKeys, reader.getNodeName())) {
          result.add(path);
        } else {
          // Iterate over each element
          int count = reader.getChildCount();
          for (int i = 1; i <= count; i++) {
            queue.enqueue(path.indexPath(i));
          }
        }
      } else if (reader.getNodeType() == 0) {
        if (StringUtils.arrayContains(rootKeys, reader.getNodeName())) {
          result.add(path);
        } else {
          int count = reader.getChildCount();
          for (int i = 1; i <= count; i++) {
            // getChildName is zero-based while the paths use one-based positions, hence i - 1.
            queue.enqueue(path.childPath(reader.getChildName(i - 1), i));
          }
        }
      }
    }

    return result;
  }

  /**
   * Runs until the queue is empty. Keywords such as properties or items only queue empty child
   * nodes, and later iterations of this loop fill them in.
   */
  private JsonSchemaNode parseSchema() throws EngineException {
    while (pending.size() > 0) {
      PendingSchema pendingSchema = pending.dequeue();

      reader.setXPath(pendingSchema.path.jsonPath);

      // A true schema leaves its node empty; false is rejected because no value could satisfy it.
      if (reader.getNodeType() == 4) {
        if (reader.getValue().equals("true")) {
          // A 'true' schema places no constraints
          continue;
        } else if (reader.getValue().equals("false")) {
          // The 'false' schema forbids any value at this place in the schema
          throw ErrorFactory.toDriverException(errorBuilder("At {0}: 'false' schema is not supported", pendingSchema.path.xpath).build());
        }
      } else if (reader.getNodeType() != 0) {
        // Only objects get past this point; strings, numbers, null and arrays are errors.
        throw ErrorFactory.toDriverException(errorBuilder("At {0}: schema can only be an object or 'true'", pendingSchema.path.xpath).build());
      }

      // Iterate over attributes in this schema
      int count = reader.getChildCount();
      for (int i = 1; i <= count; i++) {
        // The cursor is reset to the schema on each pass because reading the previous keyword
        // moved it.
        reader.setXPath(pendingSchema.path.jsonPath);
        String name = reader.getChildName(i - 1);
        SchemaPath childPath = pendingSchema.path.childPath(name, i);

        switch (name) {
        case "title":
          pendingSchema.schema.title = readPlainString(childPath);
          break;

        case "description":
          pendingSchema.schema.description = readPlainString(childPath);
          break;

        case "id":
        case "$id":
          pendingSchema.schema.id = readPlainString(childPath);
          break;

        case "$schema":
          pendingSchema.schema.schemaUri = readPlainString(childPath);
          break;

        case "$ref":
        case "$recursiveRef":
        case "$dynamicRef": {
          String ref = readPlainString(childPath);
          // The reference is stored as an absolute name-based path, the same form used as keys in
          // the definitions map.
          pendingSchema.schema.ref = resolveReference(childPath, ref);
          break;
        }

        case "type":
        case "bsonType":
          // A single type name or an array of names is appended to the same list.
          readStringOrArray(childPath, pendingSchema.schema.types);
          break;

        case "required":
          readStringOrArray(childPath, pendingSchema.schema.required);
          break;

        case "properties":
          readPropertySchemas(childPath, pendingSchema.schema.properties);
          break;

        case "allOf":
          readSchemaArray(childPath, pendingSchema.schema.allOf);
          break;

        case "anyOf":
          readSchemaArray(childPath, pendingSchema.schema.anyOf);
          break;

        case "oneOf":
          readSchemaArray(childPath, pendingSchema.schema.oneOf);
          break;

        case "prefixItems":
          // prefixItems and items append to the same list, so when both are present their schemas
          // appear in key order.
          readSchemaArray(childPath, pendingSchema.schema.items);
          break;

        case "items":
          readSchemaOrArray(childPath, pendingSchema.schema.items);
          break;

        case "dependentSchemas":
          readPropertySchemas(childPath, pendingSchema.schema.dependentSchemas);
          break;

        case "$defs":
        case "definitions":
          readSchemaMap(childPath, pendingSchema.schema.definitions);
          break;

        case "dependentRequired":
          readDependentRequired(childPath, pendingSchema.schema.dependentRequired);
          break;

        case "contains":
          pendingSchema.schema.contains.add(createChildSchema(childPath));
          break;

        default: {
          // Add the value to the schema's annotations if we recognize it, or else add it to other properties
          if (StringUtils.arrayContains(annotationKeywords, name)) {
            // Objects, arrays and null make readScalar return null, so such annotation values are
            // dropped.
            String value = readScalar(childPath);
            if (value != null) {
              pendingSchema.schema.annotations.put(name, value);
            }
          } else {
            // Objects are dropped here, while null is kept as an empty string and arrays are
            // flattened to text.
            String value = readValueOrArray(childPath);
            if (value != null) {
              pendingSchema.schema.otherProperties.put(name, value);
            }
          }
        }
        }
      }
    }

    return rootSchema;
  }

  /**
   * Only fragment references are accepted. For example, "#/$defs/a" resolves to rootPath.xpath +
   * "/$defs/a", which matches the key readSchemaMap stores for a at the root. A bare "#" yields
   * the root path itself.
   */
  private String resolveReference(SchemaPath path, String reference) throws EngineException {
    if (!reference.startsWith("#")) {
      throw ErrorFactory.toDriverException(errorBuilder("At {0}: only fragment references are supported, but reference '{1}' is a URI", path.xpath, reference).build());
    }
    // Convert the reference from a JSON Pointer to an XPath
    String pointer = StringUtils.urlDecode(reference.substring(1));
    // ~1 is replaced before ~0, so "~01" becomes "~1" rather than "/".
    String xpath = StringUtils.replace(StringUtils.replace(pointer, "~1", "/"), "~0", "~");

    // Build the absolute path to the schema node
    return rootPath.xpath + xpath;
  }

  private String readScalar(SchemaPath path) {
    reader.setXPath(path.jsonPath);
    // Only strings, numbers and booleans give a value; objects, arrays and null give null.
    switch (reader.getNodeType()) {
    case 2:
    case 3:
    case 4:
      return reader.getValue();
    default:
      return null;
    }
  }

  private String readValueOrArray(SchemaPath path) {
    reader.setXPath(path.jsonPath);
    switch (reader.getNodeType()) {
    case 2:
    case 3:
    case 4:
      return reader.getValue();
    case 5:
      return "";
    case 1: {
      // An array holding 1, an object and true becomes "[1, null, true]"; the count is read before
      // the loop moves the cursor.
      StringBuilder sb = new StringBuilder("[");
      int count = reader.getChildCount();
      for (int i = 1; i <= count; i++) {
        String value = readScalar(path.indexPath(i));
        // Elements that are not simple values are written as null
        if (value == null) {
          value = "null";
        }
        if (i > 1) {
          sb.append(", ");
        }
        sb.append(value);
      }
      sb.append("]");
      return sb.toString();
    }
    default:
      return null;
    }
  }

  private String readPlainString(SchemaPath path) throws EngineException {
    reader.setXPath(path.jsonPath);
    // Objects and arrays are rejected; any other node returns its value as-is.
    if (reader.getNodeType() == 1 || reader.getNodeType() == 0) {
      throw ErrorFactory.toDriverException(errorBuilder("At {0}: must be a simple value", path.xpath)
          .build());
    }
    return reader.getValue();
  }

  private void readStringArray(SchemaPath path, Vector<String> keys) throws EngineException {
    reader.setXPath(path.jsonPath);
    if (reader.getNodeType() != 1) {
      throw ErrorFactory.toDriverException(errorBuilder("At {0}: must be an array", path.xpath).build());
    }

    int count = reader.getChildCount();
    for (int i = 1; i <= count; i++) {
      SchemaPath indexPath = path.indexPath(i);
      // Each element must be a simple value, or readPlainString throws.
      keys.add(readPlainString(indexPath));
    }
  }

  private void readStringOrArray(SchemaPath path, Vector<String> keys) throws EngineException {
    reader.setXPath(path.jsonPath);
    if (reader.getNodeType() == 1) {
      readStringArray(path, keys);
    } else if (reader.getNodeType() == 0) {
      // Objects are rejected; any other single value is appended as one entry.
      throw ErrorFactory.toDriverException(errorBuilder("At {0}: must be an array or a simple value", path.xpath).build());
    } else {
      keys.add(readPlainString(path));
    }
  }

  // Creates a new schema and adds it to the queue
  private JsonSchemaNode createChildSchema(SchemaPath path) {
    // The node is returned empty and linked by the caller at once; its content is read later, when
    // parseSchema dequeues it.
    PendingSchema pending = new PendingSchema(new JsonSchemaNode(), path);
    pending.schema.path = path.xpath;
    this.pending.enqueue(pending);

    return pending.schema;
  }

  // Creates a new pending schema from each array value
  private void readSchemaArray(SchemaPath path, Vector<JsonSchemaNode> schemas) throws EngineException {
    reader.setXPath(path.jsonPath);
    if (reader.getNodeType() != 1) {
      throw ErrorFactory.toDriverException(errorBuilder("At {0}: must be an array", path.xpath).build());
    }

    int count = reader.getChildCount();
    for (int i = 1; i <= count; i++) {
      reader.setXPath(path.jsonPath);
      JsonSchemaNode itemsSchema = createChildSchema(path.indexPath(i));
      schemas.add(itemsSchema);
    }
  }

  // Creates either a new pending schema or multiple pending schemas
  private void readSchemaOrArray(SchemaPath path, Vector<JsonSchemaNode> schemas) throws EngineException {
    reader.setXPath(path.jsonPath);
    if (reader.getNodeType() == 1) {
      readSchemaArray(path, schemas);
    } else {
      JsonSchemaNode itemsSchema = createChildSchema(path);
      schemas.add(itemsSchema);
    }
  }

  // Creates a new schema for each child
  private void readPropertySchemas(SchemaPath path, Vector<JsonSchemaNode> properties)
      throws EngineException {
    reader.setXPath(path.jsonPath);
    if (reader.getNodeType() != 0) {
      throw ErrorFactory.toDriverException(errorBuilder("At {0}: must be an object", path.xpath).build());
    }

    // Parse each of the child schemas of the object
    int count = reader.getChildCount();
    for (int i = 1; i <= count; i++) {
      reader.setXPath(path.jsonPath);
      String name = reader.getChildName(i - 1);
      JsonSchemaNode property = createChildSchema(path.childPath(name, i));
      // Properties keep their key as name and stay in document order in the list.
      property.name = name;
      properties.add(property);
    }
  }

  private void readSchemaMap(SchemaPath path, HashMap<String, JsonSchemaNode> defs) throws EngineException {
    reader.setXPath(path.jsonPath);
    if (reader.getNodeType() != 0) {
      throw ErrorFactory.toDriverException(errorBuilder("At {0}: must be an object", path.xpath).build());
    }

    // Parse each of the definitions as a separate child schema
    int count = reader.getChildCount();
    for (int i = 1; i <= count; i++) {
      reader.setXPath(path.jsonPath);
      String name = reader.getChildName(i - 1);
      SchemaPath childPath = path.childPath(name, i);

      JsonSchemaNode defsSchema = createChildSchema(childPath);
      defsSchema.name = name;

      // Use the absolute XPath as a key so we can reference the schema parsed here in other parts of the schema
      defs.put(childPath.xpath, defsSchema);
    }
  }

  // We store the 'dependentRequired' dictionary as a table of strings to arrays.
  private void readDependentRequired(SchemaPath path, Hashtable<String, Vector<String>> map) throws EngineException {
    reader.setXPath(path.jsonPath);
    if (reader.getNodeType() != 0) {
      throw ErrorFactory.toDriverException(errorBuilder("At {0}: must be an object", path.xpath)
          .build());
    }

    int count = reader.getChildCount();
    for (int i = 1; i <= count; i++) {
      reader.setXPath(path.jsonPath);
      String name = reader.getChildName(i - 1);
      SchemaPath childPath = path.childPath(name, i);

      reader.setXPath(childPath.jsonPath);
      if (reader.getNodeType() != 1) {
        throw ErrorFactory.toDriverException(errorBuilder("At {0}: must be an array", childPath.xpath)
            .build());
      }

      Vector<String> dependents = new Vector<>();
      int count2 = reader.getChildCount();
      for (int j = 1; j <= count2; j++) {
        reader.setXPath(childPath.jsonPath);
        SchemaPath valuePath = childPath.indexPath(j);

        reader.setXPath(valuePath.jsonPath);
        if (reader.getNodeType() != 2) {
          throw ErrorFactory.toDriverException(errorBuilder("At {0}: must be an array", valuePath.xpath)
              .build());
        }

        dependents.add(reader.getValue());
      }

      map.put(name, dependents);
    }
  }
}
