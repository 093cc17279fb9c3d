package IxriRo;

import cdata.sql.IFunctionResolver;
import cdata.sql.SqlQueryStatement;

/**
 * The resolver step of a PushdownStrategy: the substitute statement is the one the strategy builds
 * for the query.
 */
public class FunctionResolverStep extends ResolverFactory {
	private final PushdownStrategy strategy;

	public FunctionResolverStep(PushdownStrategy strategy, DataStore store, IFunctionResolver resolver) {
		super(store, resolver);
		this.strategy = strategy;
	}

	@Override
	protected SqlQueryStatement rewriteQuery(DataStore storage) throws Exception {
		return strategy.getStatement(storage);
	}
}
