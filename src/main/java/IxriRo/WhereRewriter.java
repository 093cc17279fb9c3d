package IxriRo;

/**
 * The strategy for the WHERE rank: adds nothing to SelectRewriter beyond passing the analyzer on.
 */
public class WhereRewriter extends SelectRewriter {

	public WhereRewriter(QueryPushdownAnalyzer context) {
		super(context);
	}
}
