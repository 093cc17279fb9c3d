package IxriRo;

/**
 * The strategy PushdownStrategy.forNode picks when the lowest unsupported part of a query is a sub-query.
 * The sub-query runs as a statement of its own (IN/EXISTS filters, scalar sub-queries). It builds no substitute statement (as SelectRewriter, the default strategy): fetchResult then
 * returns null and ExecModel decomposes the query with the local engine, which pushes to the source
 * what each table supports.
 */
public class SubSelectRewriter extends SelectRewriter {
	public SubSelectRewriter(QueryPushdownAnalyzer analyzer) {
		super(analyzer);
	}
}
