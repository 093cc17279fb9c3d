package cdata.sql;

/**
 * Marks the handler a bulk transfer calls while it transforms a result on its way to a cache
 * table; the cache part's EventResultSet decides the calls.
 */
public interface ITransformEvents {
	/** The name a result column takes in the target table. */
	String transformColumnName(String name);

	/** Called with each row (counted from 1) before it is transferred; false ends the transfer. */
	boolean transformRow(Object[] values, long rowNumber) throws Exception;
}
