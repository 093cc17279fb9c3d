package IxriRo;

/**
 * A check of a connection property's value against its definition, as PropertyValidator applies
 * it.
 */
public interface PropertyRule {
  ValidationResult validate(PropertyDefinition property, Object value, ValueConverter2 valueConverter) throws CodedException;
}
