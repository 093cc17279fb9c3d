package IxriRo;

/**
 * What the pushdown planner consults while it works out the ranges of pushed filters: the
 * connection's settings and the statement's trace.
 */
public class DataHelper {
	private final ConnectionContext2 settings;
	private final QueryContext2 tracer;

	public DataHelper(ConnectionContext2 settings, QueryContext2 tracer) {
		this.settings = settings;
		this.tracer = tracer;
	}

	public ConnectionContext2 getSettings() {
		return settings;
	}

	public QueryContext2 getTracer() {
		return tracer;
	}
}
