package IxriRo;

/**
 * The strategy PushdownStrategy.forNode picks when the lowest unsupported part of a query is none of its parts but the query as a whole (Full).
 * The query is evaluated again as it stands. It builds no substitute statement (as SelectRewriter, the default strategy): fetchResult then
 * returns null and ExecModel decomposes the query with the local engine, which pushes to the source
 * what each table supports.
 */
public class FullQueryRewriter extends SelectRewriter {
	public FullQueryRewriter(QueryPushdownAnalyzer analyzer) {
		super(analyzer);
	}
}
