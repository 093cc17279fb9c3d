package IxriRo;

/**
 * The strategy PushdownStrategy.forNode picks when the lowest unsupported part of a query is a constant select item (NoTableSelectListItem).
 * The constants are computed locally over the rows of the rest of the query. It builds no substitute statement (as SelectRewriter, the default strategy): fetchResult then
 * returns null and ExecModel decomposes the query with the local engine, which pushes to the source
 * what each table supports.
 */
public class NestedQueryMocker extends SelectRewriter {
	public NestedQueryMocker(QueryPushdownAnalyzer analyzer) {
		super(analyzer);
	}
}
