package cdata.sql;

import java.util.Hashtable;

/**
 * A data access over a real database (a cache or replication target), opened with driver
 * properties and describing what the database supports.
 */
public interface IRealDbDataAccess extends IDataAccess {
	RealDbOption getRealDbOptions();

	Hashtable getDriverProperties();

	void setRetrieveColumnsOptions(int options);
}
