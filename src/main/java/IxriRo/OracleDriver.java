/*
 * Dialect driver that reports one fixed JDBC driver class name and copies itself as a new
 * instance.
 */
package IxriRo;

class OracleDriver extends OracleDialectImpl
{
	public static final String DRIVER_CLASS_NAME = "oracle.jdbc.driver.OracleDriver";

  @Override
	public String getDriverClassName ()
	{
		return DRIVER_CLASS_NAME;
	}

	@Override
	public DriverInstance copy ()
	{
		return new OracleDriver();
	}
}
