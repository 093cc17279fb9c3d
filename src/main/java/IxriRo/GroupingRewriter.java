package IxriRo;

/**
 * The strategy PushdownStrategy.forNode picks when the lowest unsupported part of a query is the grouping.
 * The rows are read with what the source can filter and grouped locally. It builds no substitute statement (as SelectRewriter, the default strategy): fetchResult then
 * returns null and ExecModel decomposes the query with the local engine, which pushes to the source
 * what each table supports.
 */
public class GroupingRewriter extends SelectRewriter {
	public GroupingRewriter(QueryPushdownAnalyzer analyzer) {
		super(analyzer);
	}
}
