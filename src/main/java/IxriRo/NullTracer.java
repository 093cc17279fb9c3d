package IxriRo;

import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.OperationRank;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlUpdateStatement;

/**
 * The trace used when none was started: it records nothing.
 */
public final class NullTracer implements QueryTracer {
	private static final NullTracer instance = new NullTracer();

	private NullTracer() {
	}

	public static QueryTracer getInstance() {
		return instance;
	}

	@Override
	public void begin() {
	}

	@Override
	public void begin(IDataStatement statement, String comment) {
	}

	@Override
	public void enter(IDataStatement statement, String comment) {
	}

	@Override
	public void enterExecModel(IDataStatement statement, String comment, boolean newQuery, int instanceId) {
	}

	@Override
	public void enterUpdate(SqlUpdateStatement update, String comment) {
	}

	@Override
	public void leave(Exception error, IResultSet result) {
	}

	@Override
	public void beginStep(String comment) {
	}

	@Override
	public void beginQuery(SqlQueryStatement query, String comment) {
	}

	@Override
	public void end(Exception error, IResultSet result) {
	}

	@Override
	public void log(String message, LogLevel level) {
	}

	@Override
	public void logEvaluation(IQueryEvaluationResult evaluation, OperationRank minRank) {
	}

	@Override
	public void logPushdown(IDataStatement statement) {
	}

	@Override
	public void attach(DataStore store) {
	}

	@Override
	public String getText() {
		return "";
	}

	@Override
	public void close() {
	}
}
