package IxriRo;

import cdata.sql.ILangDictionaryProxy;

/**
 * Formats the engine's general messages: the format is looked up in the language dictionary, then
 * {0}, {1}, ... are filled in.
 */
public class MessageFormatter {
  /** The general messages have no translation table, so the dictionary keeps each format. */
  public static final ILangDictionaryProxy langDictionary = format -> format;

  public static String localize(String format) {
    return langDictionary.localizedFormat(format);
  }

  public static String format(String format) {
    return localize(format);
  }

  public static String format(String format, Object... args) {
    return StringUtils.format(localize(format), args);
  }
}
