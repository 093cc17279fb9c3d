package cdata.sql;

/**
 * An object that is handed the connection that owns it.
 */
public interface ISupportConnection {
	void setConnection(IDataConnection connection);
}
