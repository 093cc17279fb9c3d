/*
 * Callback contract for the stages of running SQL, with callbacks for begin and end, preparation,
 * execution by statement kind, cursor open and close, row counts, commit and rollback, and errors,
 * warnings and free-text messages. Each method gets the shared ExecutionState first, and some also
 * get the statement and its SQL text. An implementation must supply every method, even as a no-op.
 */
package IxriRo;

public interface QueryEventListener {

    void onBegin(ExecutionState state);

    void onError(ExecutionState state, String errorMessage);

    void onPrepare(ExecutionState state, QueryStatement statement, String sql);

    void onRowsAffected(ExecutionState state, long affectedRows, String sql);

    void onRowsFetched(ExecutionState state, long affectedRows, String sql);

    void onCursorOpen(ExecutionState state, QueryStatement cursor);

    void onExecute(ExecutionState state, QueryStatement statement, String sql);

    void onWarning(ExecutionState state, String errorMessage);

    /**
     * Unlike onError and onFailure, this variant also receives the statement that failed.
     */
    void onStatementError(ExecutionState state, QueryStatement statement, String error);

    void onFailure(ExecutionState state, String errorMessage);

    void onQuery(ExecutionState state, QueryStatement statement, String sql);

    void onUpdate(ExecutionState state, QueryStatement statement, String sql);

    void onInsert(ExecutionState state, QueryStatement statement, String sql);

    void onDelete(ExecutionState state, QueryStatement statement, String sql);

    void onBatch(ExecutionState state, QueryStatement statement, String sql);

    void onEnd(ExecutionState state);

    void onCursorClose(ExecutionState state, QueryStatement statement);

    /**
     * Unlike the row callbacks, the count here is an int and comes with a metrics string instead
     * of SQL.
     */
    void onQueryCount(ExecutionState state, int queryCount, String metrics);

    void onCommit(ExecutionState state);

    void onParameters(ExecutionState state, String params);

    void onRollback(ExecutionState state);


    void onOptions(ExecutionState state, String params);

    void onProperties(ExecutionState state, String params);

    void onMessage(ExecutionState state, String params);
}
