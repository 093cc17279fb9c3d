package cdata.sql;

import IxriRo.DateTimeValue;

import java.math.BigDecimal;

/**
 * Converts values between the engine's types; each method returns its default when the value
 * can't be converted.
 */
public interface IValueConverter {
	Object getValueAsObject(Object value, int dataType, int scale, Object defaultValue) throws Exception;

	String getValueAsString(Object value, String defaultValue);

	long getValueAsLong(Object value, long defaultValue);

	double getValueAsDouble(Object value, double defaultValue);

	BigDecimal getValueAsDecimal(Object value, BigDecimal defaultValue);

	DateTimeValue getValueAsRSBDateTime(Object value, DateTimeValue defaultValue) throws Exception;

	byte[] getValueAsBinary(Object value, byte[] defaultValue, String encoding) throws Exception;
}
