package IxriRo;

import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.OperationRank;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlUpdateStatement;

/**
 * A started trace: it writes each step as a line, indented by the depth of nested steps. Without
 * a TracerLevelConfig (a named, non-verbose trace) COMMENTS entries are left out.
 */
public class TracerEntry implements QueryTracer {
	private final TracerConfig config;
	private final TracerLevelConfig verbose;
	private final StringBuilder text = new StringBuilder();
	private int depth;

	public TracerEntry(TracerConfig config, TracerLevelConfig verbose) {
		this.config = config;
		this.verbose = verbose;
		if (config.getName() != null)
			line("Trace: " + config.getName());
	}

	private synchronized void line(String s) {
		for (int i = 0; i < depth; i++)
			text.append("  ");
		text.append(s).append('\n');
	}

	private static String queryText(IDataStatement statement) {
		if (statement == null || statement.getQuery() == null || statement.getQuery().getQuery() == null)
			return "";
		String original = statement.getQuery().getQuery().getOriginal();
		return original != null ? original : String.valueOf(statement.getQuery().getQuery().getStatement());
	}

	@Override
	public void begin() {
		depth = 0;
		line("New query");
	}

	@Override
	public void begin(IDataStatement statement, String comment) {
		enter(statement, comment);
	}

	@Override
	public void enter(IDataStatement statement, String comment) {
		line("> " + comment + " [" + queryText(statement) + "]");
		depth++;
	}

	@Override
	public void enterExecModel(IDataStatement statement, String comment, boolean newQuery, int instanceId) {
		enter(statement, comment);
	}

	@Override
	public void enterUpdate(SqlUpdateStatement update, String comment) {
		line("> " + comment + " [" + update + "]");
		depth++;
	}

	@Override
	public void leave(Exception error, IResultSet result) {
		if (depth > 0)
			depth--;
		line("< " + (error != null ? "failed: " + error.getMessage() : "done"));
	}

	@Override
	public void beginStep(String comment) {
		line("> " + comment);
		depth++;
	}

	@Override
	public void beginQuery(SqlQueryStatement query, String comment) {
		line("> " + comment + " [" + query + "]");
		depth++;
	}

	@Override
	public void end(Exception error, IResultSet result) {
		leave(error, result);
	}

	@Override
	public void log(String message, LogLevel level) {
		if (level == LogLevel.COMMENTS && verbose == null)
			return;
		line(level + ": " + message);
	}

	@Override
	public void logEvaluation(IQueryEvaluationResult evaluation, OperationRank minRank) {
		line("Evaluation: " + evaluation.getResultInfo() + ", lowest unsupported rank: " + minRank);
	}

	@Override
	public void logPushdown(IDataStatement statement) {
		line("Pushed down: " + queryText(statement));
	}

	@Override
	public void attach(DataStore store) {
		store.getStateStore().getRootStateStore().put(ExecModel.tracerIdKey, ExecModel.currentThreadName());
	}

	@Override
	public synchronized String getText() {
		return text.toString();
	}

	@Override
	public void close() {
	}
}
