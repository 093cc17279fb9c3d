/*
 * SQLException whose shorter constructors default the vendor code to 0 and the SQL state to
 * "HY000"; all of them delegate to the three-argument form.
 */
package IxriRo;

import java.sql.SQLException;

public class SqlStateException extends SQLException {
	public SqlStateException(String message) {
		this(message, 0);
	}

	public SqlStateException(String message, int vendorCode) {
		this(message, "HY000", vendorCode);
	}

	public SqlStateException(String message, String sqlState, int vendorCode) {
		super(message, sqlState, vendorCode);
	}
}
