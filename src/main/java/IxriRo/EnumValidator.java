package IxriRo;

/**
 * Checks that a property's value is one of the definition's eligible values (ignoring case).
 */
public class EnumValidator implements PropertyRule {
  private static final EnumValidator INSTANCE = new EnumValidator();

  private EnumValidator() {
  }

  public static EnumValidator instance() {
    return INSTANCE;
  }

  @Override
  public ValidationResult validate(PropertyDefinition property, Object value, LocaleTypeConverter valueConverter) {
    if (StringUtils.isBlank(property.values)) return ValidationResult.valid();
    String text = String.valueOf(value).trim();
    String[] eligible = StringUtils.split(property.values, true, ',');
    if (StringUtils.indexOfIgnoreCase(eligible, text) >= 0) return ValidationResult.valid();
    return ValidationResult.invalid(StringUtils.format("The value '{0}' is not valid. The eligible values are: {1}.", text,
        StringUtils.join(", ", eligible, true)));
  }
}
