package IxriRo;

import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.OperationRank;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlUpdateStatement;

/**
 * The execution trace of the statements run on one thread (see ExecModel.beginTrace). Steps nest:
 * each enter or begin is closed by leave or end, with the error or the result of the step.
 */
public interface QueryTracer {
	void begin();

	/**
	 * Starts a step for the statement, like enter.
	 */
	void begin(IDataStatement statement, String comment);

	void enter(IDataStatement statement, String comment);

	void enterExecModel(IDataStatement statement, String comment, boolean newQuery, int instanceId);

	void enterUpdate(SqlUpdateStatement update, String comment);

	void leave(Exception error, IResultSet result);

	void beginStep(String comment);

	void beginQuery(SqlQueryStatement query, String comment);

	void end(Exception error, IResultSet result);

	void log(String message, LogLevel level);

	void logEvaluation(IQueryEvaluationResult evaluation, OperationRank minRank);

	void logPushdown(IDataStatement statement);

	void attach(DataStore store);

	String getText();

	void close();
}
