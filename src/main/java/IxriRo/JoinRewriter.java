package IxriRo;

/**
 * The strategy PushdownStrategy.forNode picks when the lowest unsupported part of a query is a join.
 * Each table of the join is read on its own and the join is made locally. It builds no substitute statement (as SelectRewriter, the default strategy): fetchResult then
 * returns null and ExecModel decomposes the query with the local engine, which pushes to the source
 * what each table supports.
 */
public class JoinRewriter extends SelectRewriter {
	public JoinRewriter(QueryPushdownAnalyzer analyzer) {
		super(analyzer);
	}
}
