package cdata.sql;

/**
 * How much of a query the data source supports.
 */
public enum ResultInfo {
	None,
	Partial,
	Complete
}
