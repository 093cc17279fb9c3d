package cdata.sql;

import IxriRo.CodedException;

/**
 * Converts values to and from their invariant text form.
 */
public interface ICoreTypeConverter {
	String convertToString(Object value);

	Object convertToObject(Object value, int sqlType, int scale) throws CodedException;
}
