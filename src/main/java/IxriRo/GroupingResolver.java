package IxriRo;

import cdata.sql.IFunctionResolver;
import cdata.sql.SqlQueryStatement;

/**
 * Resolves a grouping the source can't run by a substitute query (QueryPushdownAnalyzer.fetchResult's fourth step). This rewrite is not rebuilt: the resolver does not apply to any query (null), and the query
 * goes on to the next resolver and in the end to the local engine, which evaluates it.
 */
public class GroupingResolver extends ResolverFactory {
	public GroupingResolver(DataStore storage, IFunctionResolver functionResolver) {
		super(storage, functionResolver);
	}

	@Override
	protected SqlQueryStatement rewriteQuery(DataStore storage) {
		return null;
	}
}
