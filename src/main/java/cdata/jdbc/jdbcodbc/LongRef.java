package cdata.jdbc.jdbcodbc;

/** A long the ODBC binding writes back (SQLLEN output arguments, 8 bytes on 64-bit). */
public class LongRef {
	private long value;

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
