/*
 * Singleton property rule that rejects a missing value. A null or zero-length string fails with a
 * fixed message; any other value passes.
 */
package IxriRo;

public class RequiredValueValidator implements PropertyRule {
    private static final RequiredValueValidator INSTANCE = new RequiredValueValidator();

    private RequiredValueValidator() {}

    /**
     * Returns the shared instance.
     */
    public static RequiredValueValidator getInstance() {
        return INSTANCE;
    }

    @Override
    public ValidationResult validate(
            PropertyDefinition property, Object value, LocaleTypeConverter valueConverter) throws CodedException {
        // A string of spaces such as " " has nonzero length and therefore passes. The converter
        // argument is not consulted.
        if (value == null || value instanceof String && ((String) value).length() == 0) {
            return ValidationResult.invalid("Property is required to have a value to establish a connection.");
        }

        return ValidationResult.valid();
    }
}
