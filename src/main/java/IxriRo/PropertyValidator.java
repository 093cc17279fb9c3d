/*
 * Checks connection property values against per-property rules and collects the failures as
 * formatted text. The constructor indexes definitions by lowercased name. validateAll runs each
 * ruled property's rules through validateProperty, and appendErrors adds one block per failing
 * property to a shared buffer. Collected failures surface only when getErrors is called
 * afterwards, which turns the buffer into a thrown CodedException.
 */
package IxriRo;

import cdata.sql.ErrorCodes;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class PropertyValidator {

    private final Hashtable<String, Object> properties;
    private final LocaleTypeConverter context;
    private final HashMap<String, PropertyDefinition> validatorsByName;
    /**
     * The buffer grows across every validateAll call on this instance and is never cleared, so
     * getErrors reports all failures so far.
     */
    private final StringBuilder errorBuffer;
    /**
     * Taken from the isunittest property; when true, validateAll lists names through allKeys
     * instead of keys.
     */
    private final boolean unitTest;

    public PropertyValidator(Hashtable<String, Object> properties, List<PropertyDefinition> definitions, LocaleTypeConverter context) {
        this.properties = properties;
        this.context = context;
        errorBuffer = new StringBuilder();

        unitTest = StringUtils.toBoolean(((String) this.properties.get("isunittest")), false);

        validatorsByName = new HashMap<>();
        if (definitions != null) {
            for (int i = 0;i < definitions.size();i++) {
                PropertyDefinition validator = definitions.get(i);
                // Names are lowercased to match the lowercased names validateProperty receives,
                // and a later definition with the same name replaces an earlier one.
                validatorsByName.put(validator.name.toLowerCase(), validator);
            }
        }
    }

    public void validateAll(HashMap<String, PropertyRule[]> rules) throws CodedException {
        if (rules == null || rules.size() == 0) return;

        String[] propertyNames;
        if (unitTest) {
            propertyNames = StringUtils.allKeys(rules);
        } else {
            propertyNames = StringUtils.keys(rules);
        }

        for (String name : propertyNames) {
            String loweredName = name.toLowerCase();

            // Values are looked up by the lowercased name, but rules by the original key.
            Object value = properties.get(loweredName);

            if (value == null) {
                // Properties without a value are skipped
                continue;
            }

            validateProperty(loweredName, value, rules.get(name));
        }
    }

    public CodedException getErrors() throws CodedException {
        if (this.errorBuffer.length() > 0) {
            throw ErrorFactory.toDriverException(new ErrorRecord.Builder()
                    .withMessage(this.errorBuffer.toString())
                    .withSource(ErrorSource.CORE)
                    .withCode(ErrorCodes.CORE_CONNECTION_CONFIG)
                    .buildDefaults());
        }

        // Returns null when nothing was recorded; otherwise this throws instead of returning.
        return null;
    }

    private void validateProperty(String name, Object value, PropertyRule[] rules) throws CodedException {
        if (rules == null || rules.length == 0) {
            return;
        }

        List<String> messageBuffer = new ArrayList<>();

        PropertyDefinition propertyValidator = this.validatorsByName.get(name);
        // A property that has rules but no definition is skipped.
        if (propertyValidator == null) {
            return;
        }

        String propertyName = propertyValidator.displayName;

        for (PropertyRule rule : rules) {
            ValidationResult result = rule.validate(propertyValidator, value, context);
            if (!result.isValid()) {
                messageBuffer.add(result.getMessage());

                // Stop validating the property immediately if the rule stops the execution flow
                if (result.stopsValidation()) {
                    // The messages so far, this one included, are reported, and the remaining
                    // rules for this property are skipped.
                    appendErrors(propertyName, messageBuffer.size(), messageBuffer);
                    return;
                }
            }
        }

        int errorCount = messageBuffer.size();
        if (errorCount > 0) {
            appendErrors(propertyName, errorCount, messageBuffer);
        }
    }

    private void appendErrors(String propertyName, int errorCount, List<String> messageBuffer) {
        // Every block starts on a fresh line, including the first one in the buffer.
        this.errorBuffer.append("\r\n");

        StringBuilder errors = new StringBuilder();
        errors.append("------------------------------------------------").append("\r\n");
        // Two or more messages give "Validation errors"; exactly one gives "Validation error".
        errors.append("Validation error" + (errorCount == 1 ? "" : "s") + " for property '" + propertyName + "': ").append("\r\n");

        for (int k = 0;k < errorCount;k++) {
            if (k > 0) errors.append("\r\n");
            errors.append("• ").append(messageBuffer.get(k));
        }

        this.errorBuffer.append(errors);
    }
}
