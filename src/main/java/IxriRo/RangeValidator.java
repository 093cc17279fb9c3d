package IxriRo;

/**
 * Checks that a whole-number property lies within [min, max]; a null bound is open.
 */
public class RangeValidator implements PropertyRule {
  private final Integer min;
  private final Integer max;

  public RangeValidator(Integer min, Integer max) {
    this.min = min;
    this.max = max;
  }

  @Override
  public ValidationResult validate(PropertyDefinition property, Object value, LocaleTypeConverter valueConverter) {
    long v;
    try {
      v = Long.parseLong(String.valueOf(value).trim());
    } catch (NumberFormatException e) {
      // Not a number: that is TypeValidator's message to give.
      return ValidationResult.valid();
    }
    if ((min != null && v < min) || (max != null && v > max)) {
      String range = min != null && max != null ? "between " + min + " and " + max
          : min != null ? "at least " + min : "at most " + max;
      return ValidationResult.invalid(StringUtils.format("The value {0} is out of range. It must be {1}.", Long.toString(v), range));
    }
    return ValidationResult.valid();
  }
}
