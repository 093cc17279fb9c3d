package IxriRo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.Locale;

/**
 * Converts values between the engine's Java forms and JDBC types (java.sql.Types codes), in a
 * locale. DEFAULT converts in the invariant locale; copy() gives a converter one may change.
 */
public class LocaleTypeConverter implements cdata.sql.ICoreTypeConverter {
  public static final LocaleTypeConverter DEFAULT = new LocaleTypeConverter(Locale.ROOT);

  private Locale locale;
  /** The type mapping or conversion options of the connection that made this converter. */
  private String options;
  private cdata.sql.ILogger logger;

  public LocaleTypeConverter(Locale locale) {
    this.locale = locale == null ? Locale.ROOT : locale;
  }

  /** The connection's type mapper, in its culture (the "culture" property; invariant when unset or unknown). */
  public static LocaleTypeConverter createTypeMapper(cdata.sql.IDataConnection connection) {
    return new LocaleTypeConverter(cultureOf(connection));
  }

  /** The connection's type converter, in its culture. */
  public static LocaleTypeConverter createTypeConverter(cdata.sql.IDataConnection connection) {
    return new LocaleTypeConverter(cultureOf(connection));
  }

  private static Locale cultureOf(cdata.sql.IDataConnection connection) {
    try {
      return toLocale(connection.getConnectionProperty("culture"));
    } catch (CodedException e) {
      return Locale.ROOT;
    }
  }

  public void setOptions(String options) {
    this.options = options;
  }

  public void setLogger(cdata.sql.ILogger logger) {
    this.logger = logger;
  }

  public LocaleTypeConverter copy() {
    return new LocaleTypeConverter(locale);
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale == null ? Locale.ROOT : locale;
  }

  /** "Invariant" is the root locale, "Current" the JVM's, anything else a language tag (en-US). */
  public static Locale toLocale(String cultureName) throws CodedException {
    if (StringUtils.isBlank(cultureName) || cultureName.equalsIgnoreCase("Invariant")) return Locale.ROOT;
    if (cultureName.equalsIgnoreCase("Current")) return Locale.getDefault();
    Locale l = Locale.forLanguageTag(cultureName.trim().replace('_', '-'));
    if (l.getLanguage().isEmpty())
      throw new CodedException("culture", StringUtils.format("The culture name '{0}' is not valid.", cultureName));
    return l;
  }

  public static Locale toClientLocale(String cultureName) throws CodedException {
    return toLocale(cultureName);
  }

  public static DateTimeValue createDate(int year, int month, int day) {
    return DateTimeValue.of(LocalDateTime.of(year, month, day, 0, 0), DateTimeValue.KIND_DATE);
  }

  /** A time of day (kind 2, on 1900-01-01). */
  public static DateTimeValue createTime(int hour, int minute, int second, int millisecond) {
    return DateTimeValue.of(LocalDateTime.of(1900, 1, 1, hour, minute, second, millisecond * 1_000_000), DateTimeValue.KIND_TIME);
  }

  public String convertToString(Object value) {
    if (value == null) return null;
    if (value instanceof byte[]) return StringUtils.toHex((byte[]) value);
    if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
    return value.toString();
  }

  /**
   * value as the Java form of the JDBC type: String for character types, Integer, Long, Short,
   * Byte, Double, Float, BigDecimal (to scale when it is not negative), Boolean, byte[] and
   * DateTimeValue for dates, times and timestamps. Other types keep the value.
   */
  public Object convertToObject(Object value, int sqlType, int scale) throws CodedException {
    if (value == null) return null;
    String text = value instanceof String ? ((String) value).trim() : null;
    try {
      switch (sqlType) {
        case 1: case 12: case -1: case -9: case -15: case -16: case 2005: case 2011:
          return convertToString(value);
        case 4:
          return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text(value, text));
        case 5:
          return value instanceof Number ? Short.valueOf(((Number) value).shortValue()) : Short.valueOf(text(value, text));
        case -6:
          return value instanceof Number ? Byte.valueOf(((Number) value).byteValue()) : Byte.valueOf(text(value, text));
        case -5:
          return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(text(value, text));
        case 6: case 8:
          return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(text(value, text));
        case 7:
          return value instanceof Number ? Float.valueOf(((Number) value).floatValue()) : Float.valueOf(text(value, text));
        case 2: case 3: {
          BigDecimal d = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(text(value, text));
          return scale >= 0 ? d.setScale(scale, RoundingMode.HALF_UP) : d;
        }
        case 16: case -7:
          if (value instanceof Boolean) return value;
          if (value instanceof Number) return ((Number) value).intValue() != 0;
          if ("1".equals(text) || "true".equalsIgnoreCase(text)) return Boolean.TRUE;
          if ("0".equals(text) || "false".equalsIgnoreCase(text)) return Boolean.FALSE;
          throw new IllegalArgumentException();
        case -2: case -3: case -4: case 2004:
          if (value instanceof byte[]) return value;
          return StringUtils.hexToBytes(text(value, text));
        case 91: case 92: case 93:
          return toDateTime(value, text, sqlType);
        default:
          return value;
      }
    } catch (RuntimeException e) {
      throw new CodedException("conversion", StringUtils.format("Unable to convert the value [{0}] to the type {1}.", value, Integer.toString(sqlType)), e);
    }
  }

  private static String text(Object value, String text) {
    return text != null ? text : value.toString().trim();
  }

  private static DateTimeValue toDateTime(Object value, String text, int sqlType) {
    DateTimeValue v;
    if (value instanceof DateTimeValue) v = (DateTimeValue) value;
    else if (value instanceof java.sql.Timestamp) v = new DateTimeValue((java.sql.Timestamp) value);
    else if (value instanceof java.util.Date) v = new DateTimeValue(((java.util.Date) value).getTime());
    else v = DateTimeValue.parse(text(value, text));
    if (sqlType == 91) return createDate(v.getYear(), v.getMonth(), v.getDay());
    if (sqlType == 92) return createTime(v.getHour(), v.getMinute(), v.getSecond(), v.getMillisecond());
    return v;
  }
}
