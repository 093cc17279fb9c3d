package IxriRo;

/**
 * What the pushdown planner consults while it works out the ranges of pushed filters: the
 * connection's settings and the statement's trace.
 */
public class PushdownPlannerContext {
	private final ConnectionContext2 settings;
	private final QueryTracer tracer;

	public PushdownPlannerContext(ConnectionContext2 settings, QueryTracer tracer) {
		this.settings = settings;
		this.tracer = tracer;
	}

	public ConnectionContext2 getSettings() {
		return settings;
	}

	public QueryTracer getTracer() {
		return tracer;
	}
}
