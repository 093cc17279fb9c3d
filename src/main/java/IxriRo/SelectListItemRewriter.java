package IxriRo;

/**
 * The strategy PushdownStrategy.forNode picks when the lowest unsupported part of a query is a select item.
 * The items are computed locally over the columns they read. It builds no substitute statement (as SelectRewriter, the default strategy): fetchResult then
 * returns null and ExecModel decomposes the query with the local engine, which pushes to the source
 * what each table supports.
 */
public class SelectListItemRewriter extends SelectRewriter {
	public SelectListItemRewriter(QueryPushdownAnalyzer analyzer) {
		super(analyzer);
	}
}
