package IxriRo;

/**
 * What the pushdown planner consults while it works out the ranges of pushed filters: the
 * connection's settings and the statement's trace.
 */
public class PushdownPlannerContext {
	private final EngineConnectionContext settings;
	private final QueryTracer tracer;

	public PushdownPlannerContext(EngineConnectionContext settings, QueryTracer tracer) {
		this.settings = settings;
		this.tracer = tracer;
	}

	public EngineConnectionContext getSettings() {
		return settings;
	}

	public QueryTracer getTracer() {
		return tracer;
	}
}
