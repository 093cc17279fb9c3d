package cdata.sql;

/**
 * Named extra values that a data source attaches to a metadata entry.
 */
public interface IExtraInfo {
	String getExtraInfo(String name);

	String[] listExtraInfoNames();
}
