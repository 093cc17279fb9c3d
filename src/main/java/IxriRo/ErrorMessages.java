/*
 * Holds the English message templates used across the program and Japanese text for four of them.
 * The English text itself is the lookup key for a translation. The static helpers all go through
 * the single INSTANCE, passing templates and arguments on to LocalizedMessages or ErrorFactory.
 * Only message translates without arguments, using the current language from LocalizedMessages.
 */
package IxriRo;

import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;

import java.util.Hashtable;

public class ErrorMessages implements MessageTranslator {
    /**
     * The braces mark positional arguments. A translation may use them in a different order, as
     * the Japanese text for this key puts {1} before {0}.
     */
    public static final String FIELD_REQUIRED = "The field {0} is required to have a value in order to execute {1}.";
    public static final String ARRAY_ACCESSED = "An array was accessed as a value. Use name# to get the count, or name#1 to reference a value.";
    public static final String ATTRIBUTE_MISSING = "The value of the attribute could not be accessed: The attribute does not exist.";
    public static final String INVALID_ATTRIBUTE_INPUT = "Invalid input for attribute {0} to operation {1}.";
    public static final String INVALID_ATTRIBUTE_NAME = "The inputs could not be processed. An invalid attribute name '{0}' was used.";
    public static final String INVALID_ELIGIBLE_VALUE = "The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.";
    public static final String MULTIPLE_VALUES_NOT_ALLOWED = "The operation {0} expects a single value for the attribute {1}. More than one value was provided.";
    public static final String ATTRIBUTE_REQUIRED = "At least one attribute matching {0} is required to call the operation {1}.";
    public static final String INPUT_STREAM_ONLY = "Invalid input for attribute {0} to operation {1}, only InputStream is allowed.";
    public static final String OUTPUT_STREAM_ONLY = "Invalid input for attribute {0} to operation {1}, only OutputStream is allowed.";
    public static final String invalidJsonMessage = "Invalid JSON markup. Expected json, but instead found [{0}].";
    public static final String invalidXmlMessage = "Invalid XML markup. Expected xml, but instead found [{0}].";
    public static final String jsonParseMessage = "{0} Expected json, but could not parse the response.";
    public static final String xmlParseMessage = "{0} Expected xml, but could not parse the response.";

    // static members
    public static ErrorMessages INSTANCE = new ErrorMessages();

    private Hashtable<String, String> translations = null;

    protected ErrorMessages() {
        translations = new Hashtable<String, String>();

        // Only these four keys have Japanese text; translate returns every other key in English.
        translations.put(ErrorMessages.FIELD_REQUIRED, "{1} を実行するには、フィールド {0} に値が設定されている必要があります。");
        translations.put(ErrorMessages.INVALID_ELIGIBLE_VALUE, "操作{0}は、属性{1}のために以下のいずれかを必要とします。有効値:{2}");
        translations.put(ErrorMessages.MULTIPLE_VALUES_NOT_ALLOWED, "操作{0}は、属性{1}のために1つのみの値を必要とします。1つ以上の値が指定されました。");
        translations.put(ErrorMessages.ATTRIBUTE_REQUIRED, "操作{1}を呼び出すには、{0}に一致する最低1つの属性が必要です。");
    }

    @Override
    public String translate(String language, String key)
    {
        String translation = key;

        // The language is compared with equals on the argument, so it must not be null. For any
        // language other than Japanese, the key comes back unchanged.
        if (language.equals(LocalizedMessages.JAPANESE_LANGUAGE)) {
            String value = translations.get(key);
            // A missing or empty translation falls back to the English key.
            if (!StringUtils.isNullOrEmpty(value)) {
                translation = value;
            }
        }

        return translation;
    }

    public static String format(String key, Object... params)
    {
        return LocalizedMessages.localize(INSTANCE, key, params);
    }

    public static CodedException createException(String code, String message, Object... params)
    {
        return LocalizedMessages.createException(INSTANCE, code, message, params);
    }

    public static String formatMessage(String message, Object... args) {
        return LocalizedMessages.localize(INSTANCE, message, args);
    }

    /**
     * Builds an ErrorRecord from the source, numeric code and message, with the message localized
     * against INSTANCE. ErrorFactory then turns the record into the exception that is returned,
     * not thrown.
     */
    public static CodedException createError(ErrorSource source, int code, String message, Object... args) {
        return ErrorFactory.toDriverException(new ErrorRecord.Builder().withSource(source).withCode(code)
            .withMessage(INSTANCE, message, args).build());
    }

    /** The localized message, its arguments not yet filled in. */
    public static String message(String key)
    {
        // Uses the language LocalizedMessages reports as current, whereas translate takes the
        // language from its caller.
        return INSTANCE.translate(LocalizedMessages.currentLanguage(), key);
    }

    /**
     * Gives the same result as createException with the same arguments.
     */
    public static CodedException formatError(String code, String message, Object... params)
    {
        return createException(code, message, params);
    }
}
