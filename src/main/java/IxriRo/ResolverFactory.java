package IxriRo;

import cdata.sql.IFunctionResolver;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;

/**
 * One way QueryPushdownAnalyzer.fetchResult can answer the query of a DataStore that the source
 * runs only in part: a subclass rewrites the query into a substitute ("mocking") statement, which
 * goes back into ExecModel as a statement of its own. create gives its executor, or null when this
 * way does not apply (the rewrite gives no statement).
 */
public abstract class ResolverFactory {
	private final DataStore storage;
	private final IFunctionResolver functionResolver;

	protected ResolverFactory(DataStore storage, IFunctionResolver functionResolver) {
		this.storage = storage;
		this.functionResolver = functionResolver;
	}

	public DataStore getStorage() {
		return storage;
	}

	public IFunctionResolver getFunctionResolver() {
		return functionResolver;
	}

	/**
	 * The substitute statement, or null when the query is not rewritten this way.
	 */
	protected abstract SqlQueryStatement rewriteQuery(DataStore storage) throws Exception;

	/**
	 * Runs after the substitute statement is prepared, with the executing access' options.
	 */
	protected void postProcess(DataStore storage, ExecOptions options) throws Exception {
	}

	/**
	 * With fallback, a query that is not rewritten is run again as it is instead of giving null.
	 */
	protected MockQueryExecutor processQuery(ExtendedDataAccess access, DataStore storage, boolean fallback) throws Exception {
		SqlQueryStatement statement = rewriteQuery(storage);
		if (statement == null)
			return fallback ? new MockQueryExecutor(access, storage, false) : null;
		DataStore mocked = access.prepareStatement(storage, new SqlParser(statement), storage.getQueryParameters(), storage.getTransaction());
		postProcess(mocked, access.getExecOptions());
		return new MockQueryExecutor(access, mocked, false);
	}

	public MockQueryExecutor create(ExtendedDataAccess access) throws Exception {
		return processQuery(access, storage, false);
	}
}
