package IxriRo;

class CloudSqlDriver extends BaseDriver2 {

	  public static final String DRIVER_CLASS_NAME = "com.google.cloud.sql.Driver";

	  @Override
	  public String getDriverClassName() {
	    return DRIVER_CLASS_NAME;
	  }

	  @Override
	  public DriverInstance newInstance() {
	    // Each call returns a new driver object.
	    return new CloudSqlDriver();
	  }
}
