package IxriRo;

/**
 * A binding to a JDBC driver: the name of the driver class that a source is reached through, and a
 * fresh binding of the same kind (copy). BaseDriver, BaseDriver2, AbstractDriverBinding and
 * DriverBinding name this type in the bindings.
 */
public abstract class DriverInstance {
	private String driverClassName;

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	/** A new binding of the same kind; no state is shared with this one. */
	public abstract DriverInstance copy();
}
