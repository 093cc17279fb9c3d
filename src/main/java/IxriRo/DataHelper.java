package IxriRo;

/**
 * What the pushdown planner consults while it works out the ranges of pushed filters: the
 * connection's settings and the statement's trace.
 */
public class DataHelper {
	private final EngineConnectionContext settings;
	private final QueryContext2 tracer;

	public DataHelper(EngineConnectionContext settings, QueryContext2 tracer) {
		this.settings = settings;
		this.tracer = tracer;
	}

	public EngineConnectionContext getSettings() {
		return settings;
	}

	public QueryContext2 getTracer() {
		return tracer;
	}
}
