package cdata.sql;

import java.util.Hashtable;
import java.util.List;

/**
 * What a query evaluation found: how much the source supports, and the elements and operations
 * it does not.
 */
public interface IQueryEvaluationResult {
	ResultInfo getResultInfo();

	List<Object> getUnsupportedElements();

	Hashtable<OperationRank, List<Object>> getUnsupportedOperations();

	/**
	 * Hints for running the query, keyed by the element they concern.
	 */
	Hashtable<Object, Object> getExecutionTips();
}
