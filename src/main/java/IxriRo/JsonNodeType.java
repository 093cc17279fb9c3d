package IxriRo;

/** The kinds of JsonNode a JsonNodeBuilder makes, and UNSPECIFIED for a value type left open. */
public enum JsonNodeType
{
  OBJECT, ARRAY, VALUE, UNSPECIFIED
}
