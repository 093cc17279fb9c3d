package IxriRo;

/**
 * A check of a connection property's value against its definition, as PropertyValidator applies
 * it.
 */
public interface PropertyRule {
  ValidationResult validate(PropertyDefinition property, Object value, LocaleTypeConverter valueConverter) throws CodedException;
}
