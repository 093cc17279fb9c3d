package IxriRo;

/**
 * One connection property as the driver describes it (a row of the connection property table):
 * name, category, display name, type, default, description, eligible values, whether it is
 * required, and the length bounds of its value.
 */
public class PropertyDefinition implements Comparable<PropertyDefinition> {
  public final String name;
  public final String category;
  public final String displayName;
  public final String type;
  public final String defaultValue;
  public final String description;
  /** Eligible values, comma separated; empty when any value of the type goes. */
  public final String values;
  public final String extra1;
  public final String extra2;
  public final String extra3;
  public final boolean required;
  public final Integer minLength;
  public final Integer maxLength;

  public PropertyDefinition(String name, String category, String displayName, String type, String defaultValue,
      String description, String values, String extra1, String extra2, String extra3, boolean required,
      Integer minLength, Integer maxLength) {
    this.name = name;
    this.category = category;
    this.displayName = displayName;
    this.type = type;
    this.defaultValue = defaultValue;
    this.description = description;
    this.values = values;
    this.extra1 = extra1;
    this.extra2 = extra2;
    this.extra3 = extra3;
    this.required = required;
    this.minLength = minLength;
    this.maxLength = maxLength;
  }

  /** Ordered by name, ignoring case. */
  @Override
  public int compareTo(PropertyDefinition other) {
    return String.CASE_INSENSITIVE_ORDER.compare(name == null ? "" : name, other.name == null ? "" : other.name);
  }
}
