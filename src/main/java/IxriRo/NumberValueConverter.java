package IxriRo;

import cdata.sql.IValueConverter;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The engine's IValueConverter over a LocaleTypeConverter (the invariant one by default): each
 * getValueAs method gives its default for a value that does not convert, and for null, except
 * getValueAsObject, which keeps a SQL NULL null.
 */
public class NumberValueConverter implements IValueConverter {
  private final LocaleTypeConverter converter;

  public NumberValueConverter() {
    this(null);
  }

  public NumberValueConverter(LocaleTypeConverter converter) {
    this.converter = converter == null ? LocaleTypeConverter.DEFAULT : converter;
  }

  @Override
  public Object getValueAsObject(Object value, int dataType, int scale, Object defaultValue) throws Exception {
    if (value == null) return null;
    try {
      return converter.convertToObject(value, dataType, scale);
    } catch (CodedException e) {
      return defaultValue;
    }
  }

  @Override
  public String getValueAsString(Object value, String defaultValue) {
    return value == null ? defaultValue : converter.convertToString(value);
  }

  @Override
  public long getValueAsLong(Object value, long defaultValue) {
    BigDecimal d = getValueAsDecimal(value, null);
    return d == null ? defaultValue : d.longValue();
  }

  @Override
  public double getValueAsDouble(Object value, double defaultValue) {
    if (value instanceof Number) return ((Number) value).doubleValue();
    BigDecimal d = getValueAsDecimal(value, null);
    return d == null ? defaultValue : d.doubleValue();
  }

  @Override
  public BigDecimal getValueAsDecimal(Object value, BigDecimal defaultValue) {
    if (value == null) return defaultValue;
    if (value instanceof BigDecimal) return (BigDecimal) value;
    if (value instanceof Boolean) return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
    try {
      if (value instanceof Double || value instanceof Float) return BigDecimal.valueOf(((Number) value).doubleValue());
      if (value instanceof Number) return BigDecimal.valueOf(((Number) value).longValue());
      return new BigDecimal(converter.convertToString(value).trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  @Override
  public DateTimeValue getValueAsRSBDateTime(Object value, DateTimeValue defaultValue) throws Exception {
    if (value instanceof DateTimeValue) return (DateTimeValue) value;
    Object v = getValueAsObject(value, 93, -1, null);
    return v instanceof DateTimeValue ? (DateTimeValue) v : defaultValue;
  }

  @Override
  public byte[] getValueAsBinary(Object value, byte[] defaultValue, String encoding) throws Exception {
    if (value == null) return defaultValue;
    if (value instanceof byte[]) return (byte[]) value;
    return converter.convertToString(value).getBytes(encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding));
  }
}
