package IxriRo;

import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;

import java.util.Hashtable;

/**
 * Supplies translations for the message constants below through the Combiner interface. The shared
 * instance is used by the static helpers.
 */
public class ErrorMessages implements Combiner {
  public static final String invalidJsonMessage = "Invalid JSON markup. Expected json, but instead found [{0}].";
  public static final String invalidXmlMessage = "Invalid XML markup. Expected xml, but instead found [{0}].";
  public static final String jsonParseMessage = "{0} Expected json, but could not parse the response.";
  public static final String xmlParseMessage = "{0} Expected xml, but could not parse the response.";

  public static ErrorMessages INSTANCE = new ErrorMessages(); // singleton

  /**
   * Keyed by the default message text.
   */
  private Hashtable<String, String> messageTable = null;

  protected ErrorMessages() {
    messageTable = new Hashtable<String, String>();
  }

  // Combiner interface
  @Override
  public String combine(String languageCode, String defaultMessage) {

    String translated = defaultMessage;
    // Only the Japanese language code triggers a lookup. Any other code, or a missing or empty
    // entry, returns the default message unchanged.
    if (languageCode.equals(LocalizedMessages.JAPANESE_LANGUAGE)) {
      String temp = messageTable.get(defaultMessage);
      if (!StringUtils.isNullOrEmpty(temp))
        translated = temp;
    }

    return translated;
  }

  // convenience methods

  public static String formatMessage(String message, Object... args) {
    return LocalizedMessages.localize(INSTANCE, message, args);
  }

  /**
   * Localizes the message with args through this class, then wraps it as a driver exception.
   */
  public static CodedException createError(ErrorSource source, int code, String message, Object... args) {
    return ErrorFactory.toDriverException(new ErrorRecord.Builder().withSource(source).withCode(code)
        .withMessage(INSTANCE, message, args).build());
  }
}
