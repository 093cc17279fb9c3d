/*
 * Reports the fixed DRIVER_CLASS_NAME string to the DriverInstance base; copy returns a fresh
 * instance, since the class holds no state.
 */
package IxriRo;

class CloudSqlDriver extends DriverInstance {

	  public static final String DRIVER_CLASS_NAME = "com.google.cloud.sql.Driver";

	  @Override
	  public String getDriverClassName() {
	    return DRIVER_CLASS_NAME;
	  }

	  @Override
	  public DriverInstance copy() {
	    return new CloudSqlDriver();
	  }
}
