package cdata.sql;

/**
 * A result made of several result sets, read one after the other.
 */
public interface IMultipleResultSet {
	boolean nextResult() throws Exception;

	boolean isSPResult();
}
