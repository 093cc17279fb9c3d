package IxriRo;

/**
 * Thrown while a decomposed query is planned when the plan asks ExecModel to rewrite the query and
 * run it again: invert a join, run an IN (SELECT ...) sub-query first and use its values as a
 * list, or run without a merge join. ExecModel retries once with the rewritten query.
 */
public class PushdownException extends Exception {
	public enum ErrorCode {
		JOIN_INVERSION,
		JOIN_SUBQUERY_FILTER_EXECUTION,
		MERGE_JOIN_IMPOSSIBLE
	}

	private final ErrorCode requestType;
	private final Object requestData;

	public PushdownException(ErrorCode requestType, Object requestData) {
		super("Query re-execution requested: " + requestType);
		this.requestType = requestType;
		this.requestData = requestData;
	}

	public ErrorCode getRequestType() {
		return requestType;
	}

	/**
	 * What the rewrite needs: the join compensation for JOIN_INVERSION, the InSelectCondition for
	 * JOIN_SUBQUERY_FILTER_EXECUTION.
	 */
	public Object getRequestData() {
		return requestData;
	}
}
