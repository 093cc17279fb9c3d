package IxriRo;

/**
 * The strategy PushdownStrategy.forNode picks when the lowest unsupported part of a query is a set operation (UNION, INTERSECT, EXCEPT).
 * Each side runs as a statement of its own and the rows are combined locally (UnionOperator). It builds no substitute statement (as SelectRewriter, the default strategy): fetchResult then
 * returns null and ExecModel decomposes the query with the local engine, which pushes to the source
 * what each table supports.
 */
public class UnionRewriter extends SelectRewriter {
	public UnionRewriter(QueryPushdownAnalyzer analyzer) {
		super(analyzer);
	}
}
