/*
 * Fixes the jTDS JDBC driver class name through both the inherited setter and the getter override;
 * copy returns a fresh instance.
 */
package IxriRo;

class JtdsDriver extends DriverInstance {
	public static final String DRIVER_CLASS_NAME = "net.sourceforge.jtds.jdbc.Driver";

	public JtdsDriver() {
		super.setDriverClassName(DRIVER_CLASS_NAME);
	}

	@Override
	public String getDriverClassName() {
		return DRIVER_CLASS_NAME;
	}

	@Override
	public DriverInstance copy() {
		return new JtdsDriver();
	}
}
