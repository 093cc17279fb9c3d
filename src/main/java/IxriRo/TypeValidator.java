package IxriRo;

/**
 * Checks that a property's value reads as the property's type (boolean or a whole number; other
 * types take any text).
 */
public class TypeValidator implements PropertyRule {
  private static final TypeValidator INSTANCE = new TypeValidator();

  private TypeValidator() {
  }

  public static TypeValidator instance() {
    return INSTANCE;
  }

  @Override
  public ValidationResult validate(PropertyDefinition property, Object value, LocaleTypeConverter valueConverter) {
    String type = property.type == null ? "" : property.type.toLowerCase();
    String text = String.valueOf(value).trim();
    if (type.equals("boolean") || type.equals("bool")) {
      if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false"))
        return ValidationResult.invalid(StringUtils.format("The value '{0}' is not a valid boolean. Use true or false.", text));
    } else if (type.equals("int") || type.equals("integer") || type.equals("long") || type.equals("numeric")) {
      try {
        Long.parseLong(text);
      } catch (NumberFormatException e) {
        return ValidationResult.invalid(StringUtils.format("The value '{0}' is not a valid number.", text));
      }
    }
    return ValidationResult.valid();
  }
}
