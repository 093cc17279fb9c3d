package cdata.sql;

/**
 * What a database that stands behind the driver (a cache or replication target) supports.
 * SqlCap lists the statement kinds it accepts (e.g. "INSERT,UPDATE,CREATE,ALTER"); null means all.
 */
public class RealDbOption {
	public boolean IsRealDb;
	public String SqlCap;
	public boolean SupportsHistoryMode;
	public boolean AllowMultipleConnections;
	public boolean AlterMultiAddColumns;
	public boolean SupportTransaction = true;
	public String[] KeyProperties;
}
