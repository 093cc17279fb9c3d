package WelvaLor;

import IxriRo.DriverInstance;

/**
 * Driver binding for PostgreSQL.
 */
class PostgreSqlDriverInfo extends DriverInstance {

    // Static Class Members

    /** The name of the SQL driver class. */
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.postgresql.PostgreSQLDriver";

    /**
     * The base binding and getDriverName use the same constant, so both always report one class
     * name.
     */
    public PostgreSqlDriverInfo() {
        super.setDriverClassName(DRIVER_CLASS_NAME);
    }


    @Override
    public String getDriverClassName() {
        return DRIVER_CLASS_NAME;
    }


    /**
     * Returns a new binding rather than this one, so callers never share an instance.
     */
    @Override
    public DriverInstance copy() {
       return new PostgreSqlDriverInfo();
    }
}
