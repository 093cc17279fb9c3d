package IxriRo;

import java.math.BigDecimal;

/**
 * Reads a value of the engine as a Java type: null gives the default; a value that is not of the
 * type throws (NumberFormatException for numbers, a CodedException for dates).
 */
public class ValueConverter {
  public static String getValueAsString(Object value, String def) {
    if (value == null) return def;
    if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
    if (value instanceof byte[]) return StringUtils.toUtf8String((byte[]) value);
    return value.toString();
  }

  public static int getValueAsInt(Object value, int def) {
    if (value == null) return def;
    if (value instanceof Number) return ((Number) value).intValue();
    return decimal(value).intValue();
  }

  public static double getValueAsDouble(Object value, double def) {
    if (value == null) return def;
    if (value instanceof Number) return ((Number) value).doubleValue();
    return decimal(value).doubleValue();
  }

  public static float getValueAsFloat(Object value, float def) {
    if (value == null) return def;
    if (value instanceof Number) return ((Number) value).floatValue();
    return decimal(value).floatValue();
  }

  public static DateTimeValue getValueAsRSBDateTime(Object value, DateTimeValue def) throws CodedException {
    if (value == null) return def;
    if (value instanceof DateTimeValue) return (DateTimeValue) value;
    return (DateTimeValue) LocaleTypeConverter.DEFAULT.convertToObject(value, 93, -1);
  }

  private static BigDecimal decimal(Object value) {
    if (value instanceof Boolean) return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
    return new BigDecimal(value.toString().trim());
  }

  // Added for formats' SettingsTreeModel: setting values shown in and taken from the editor.

  /** Whether a setting value has a shown form other than its stored text: true/false in any case. */
  public static boolean canConvert(String value) {
    return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false"));
  }

  /** The shown form, as the editor's true/false choices spell it. */
  public static String toDisplayValue(String value) {
    return value.trim().toLowerCase(java.util.Locale.ROOT);
  }

  /** The stored form of a shown value. */
  public static String toStoredValue(String value) {
    return value.trim().toLowerCase(java.util.Locale.ROOT);
  }
}
