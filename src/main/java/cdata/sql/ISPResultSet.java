package cdata.sql;

/**
 * Marks a result set that holds a stored procedure's output.
 */
public interface ISPResultSet {
}
