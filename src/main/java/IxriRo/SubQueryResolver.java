package IxriRo;

import cdata.sql.IFunctionResolver;
import cdata.sql.SqlQueryStatement;

/**
 * Resolves sub-queries (derived tables, IN and EXISTS) by a substitute query (QueryPushdownAnalyzer.fetchResult's fifth step). This rewrite is not rebuilt: the resolver does not apply to any query (null), and the query
 * goes on to the next resolver and in the end to the local engine, which evaluates it.
 */
public class SubQueryResolver extends ResolverFactory {
	public SubQueryResolver(DataStore storage, IFunctionResolver functionResolver) {
		super(storage, functionResolver);
	}

	/**
	 * A FROM table that is a sub-select.
	 */
	public static boolean isDerivedTable(cdata.sql.SqlTable table) {
		return table != null && table.isNestedQueryTable();
	}

	@Override
	protected SqlQueryStatement rewriteQuery(DataStore storage) {
		return null;
	}
}
