package cdata.jdbc.jdbcodbc;

/** An int the ODBC binding writes back (SQLSMALLINT/SQLINTEGER output arguments). */
public class IntegerRef {
	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
