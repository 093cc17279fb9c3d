package IxriRo;

/**
 * The strategy for the WHERE rank: adds nothing to SelectRewriter beyond passing the analyzer on.
 */
public class WrappedStatement extends SelectRewriter {

	public WrappedStatement(QueryPushdownAnalyzer context) {
		super(context);
	}
}
