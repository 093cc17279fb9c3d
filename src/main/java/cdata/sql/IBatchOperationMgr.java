package cdata.sql;

/**
 * Collects statements with their parameters and runs them as one batch. executeBatch gives the
 * rows affected per entry; getBatchError the failure of an entry, or null.
 */
public interface IBatchOperationMgr {
	void addBatch(String sql, SqlParser parser, QueryParameterCollection parameters) throws Exception;

	int[] executeBatch() throws Exception;

	Exception getBatchError(int index);

	void clearBatch() throws Exception;
}
