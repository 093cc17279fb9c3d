package cdata.sql;

/**
 * Reads and sets a connection's properties by name.
 */
public interface IConnectionProperties {
	String getConnectionProperty(String name);

	boolean getConnectionPropertyAsBoolean(String name, boolean defaultValue);

	int getConnectionPropertyAsInt(String name, int defaultValue);

	void setConnectionProperty(String name, String value);

	IDataConnection connection();
}
