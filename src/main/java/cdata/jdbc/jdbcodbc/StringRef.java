package cdata.jdbc.jdbcodbc;

/** A string the ODBC binding writes back (character attribute output arguments). */
public class StringRef {
	private String value;

	public void clear() {
		value = null;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
