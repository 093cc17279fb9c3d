package IxriRo;

import java.util.Locale;

/**
 * Turns an English message format into the text of the current language through a catalog (a
 * MessageTranslator that maps language and English format to the translated format), then fills in the
 * arguments.
 */
public class LocalizedMessages {
  public static final String DEFAULT_LANGUAGE = "en";
  public static final String JAPANESE_LANGUAGE = "ja";

  /** The language of the messages: the JVM's default locale, Japanese or else English. */
  static String currentLanguage() {
    return JAPANESE_LANGUAGE.equals(Locale.getDefault().getLanguage()) ? JAPANESE_LANGUAGE : DEFAULT_LANGUAGE;
  }

  public static String localize(MessageTranslator catalog, String format, Object[] args) {
    String pattern = catalog == null || format == null ? format : catalog.translate(currentLanguage(), format);
    return StringUtils.format(pattern, args);
  }

  public static EngineException createException(MessageTranslator catalog, String code, String format, Object[] args) {
    return new EngineException(code, localize(catalog, format, args));
  }
}
