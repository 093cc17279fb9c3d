package IxriRo;

import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.IDataConnection;
import cdata.sql.SQLQuery;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Runs a query or procedure through a page provider. Concurrent iterators per connection and query
 * id are limited by a shared, fair semaphore.
 */
public class ParallelQueryIterator extends AbstractQueryIterator {

	private FeedHandler listener;
	private int iteratorId;
	private String queryId;
	private PageProvider pageProvider;
	private volatile boolean acquired;

	/**
	 * Static registries keyed by the _userconnection value: iterator pools per connection, and
	 * semaphores per "connection:queryId". They outlive instances and are removed only through
	 * closeConnection and discardSemaphore.
	 */
	private static Hashtable<String, IteratorPool> iterators = new Hashtable<String, IteratorPool>();
	private static Hashtable<String, Semaphore> semaphores = new Hashtable<String, Semaphore>();
	private static final int ACQUIRE_TIMEOUT_MS = 1000 * 120;	// 2 minutes	

	public ParallelQueryIterator(QueryContext3 sqlConn, ExecutionContext3 sqlStmt, Object id, 
			Hashtable queryParams, SQLQuery query, FeedHandler listener){
		super(sqlConn, sqlStmt, id, queryParams);
		this.listener = listener;
		if (query != null){
			this.queryId = query.getQueryId();
		} else {
			this.queryId = "";
		}		
	}

	@Override
	public void execute() throws Exception{
		// Acquire comes before anything is opened. It can wait up to two minutes and throws on
		// timeout or interrupt.
		iteratorId = acquire(connection, queryId);
		acquired = true;

		ProcedureDefinition pd = null;
		Hashtable parMap = null;
		if (source instanceof String) {
			pd = queryContext.getProcedure((String)source);
		}
		// When parameters is non-null, the caller's own table receives the iterator@key entry,
		// because it is the same object.
		if (pd != null || source instanceof QueryText) {
			parMap = parameters;
			if (parMap == null) parMap = new Hashtable();
			// add an extra param to the param list to identify the iterator id
			parMap.put("iterator@key", iteratorId + "");
		} 

		if(source instanceof  QueryText) {	    	
			pageProvider = queryContext.openQuery(executionContext, (QueryText)source, parMap, listener);
		} 
		else if(pd != null) {
			pageProvider = queryContext.openProcedure(executionContext, pd, parMap, listener);
		}

		if (pageProvider != null) {
			// The queue holds 5000 rows when the option is unset.
			int size = this.getOptions().getInt(DbOptions.ParallelPageProviderQueueSize, 5000);
			pageProvider.setQueueSize(size);
			pageProvider.setWorkerCount(1);
			pageProvider.setPageLimit(-1);
			if (listener instanceof IntCallback)
				pageProvider.setProgressCallback((IntCallback)listener);
		}
	}

	@Override
	public List<ResultRow> fetchRows() throws CodedException{
		try{
			List<ResultRow> batch = new ArrayList<ResultRow>();
			if (pageProvider == null)
				return batch;

			// Drains all available rows into one list. The loop stops once the provider is
			// finished or hasRow(-1) reports no row.
			while (true){
				if (pageProvider.isFinished() || !pageProvider.hasRow(-1))
					break;

				ResultRow row = pageProvider.nextRow();
				batch.add(row);
			}	
			return batch;
		}finally{
			// The iterator slot and permit are returned after the first fetch, even when the fetch
			// throws.
			if (takeRelease())
				release(connection, queryId, iteratorId);
		}
	}

	@Override
	public void interrupt(){
		try{
			// The provider is stopped only while it is still running. A CodedException from
			// release is ignored, so it does not leave interrupt.
			if (pageProvider != null && !pageProvider.isFinished()){      
				pageProvider.stop(new InterruptSignal(null));
			}	
			if (takeRelease())
				release(connection, queryId, iteratorId);
		}catch (CodedException e){ 
			// swallow
		}		
	}

	private synchronized boolean takeRelease(){
		boolean held = acquired;
		acquired = false;
		return held;
	}

	public static ArrayList<String> getIterators(IDataConnection conn) throws CodedException{		
		String connId = conn.getConnectionProperty("_userconnection");
		if (StringUtils.isNullOrEmpty(connId))
			throw DriverExceptionFactory.createErrorWithSource(ErrorSource.RSB, "Unknown connection: _userconnection is not defined");

		synchronized (iterators){
			if (iterators.containsKey(connId)){
				return iterators.get(connId).getIteratorIds();
			}
		}

		return new ArrayList<String>();
	}

	private static int getMaxThreads(IDataConnection conn){
		String mt = conn.getConnectionProperty("MaxThreads");
		int max;
		try{
			// A missing value gives 5, and so does any CodedException from toInt. Values below 1
			// are raised to 1.
			max = StringUtils.toInt(mt, 5);
			max = Math.max(max, 1);
		}catch (CodedException ex){
			max = 5;
		}
		return max;
	}

	private static int acquire(IDataConnection conn, String queryId) throws CodedException{
		String connId = conn.getConnectionProperty("_userconnection");
		if (StringUtils.isNullOrEmpty(connId))
			throw DriverExceptionFactory.createErrorWithSource(ErrorSource.RSB, "Unknown connection: _userconnection is not defined");

		// Example: connection "c1" and query id "q7" give key "c1:q7"; an empty query id gives
		// "c1:".
		String iteratorKey = connId + ":" + queryId;

		Semaphore sem = null;		
		synchronized (semaphores){
			if (!semaphores.containsKey(iteratorKey)){
				int max = getMaxThreads(conn);
				// The permit count is fixed when a key is first seen. A later MaxThreads change
				// applies only after the key has been removed.
				sem = new Semaphore(max, true);    // fair ordering
				semaphores.put(iteratorKey, sem);
			} else {
				sem = semaphores.get(iteratorKey);
			}
		}

		IteratorPool pool = null;
		synchronized (iterators){
			if (!iterators.containsKey(connId)){
				pool = new IteratorPool();
				iterators.put(connId, pool);
			} else {
				pool = iterators.get(connId);
			}
		}					

		try {
			// The wait happens outside both locks, so a blocked caller does not hold up registry
			// lookups for other connections.
			if (!sem.tryAcquire(1, ACQUIRE_TIMEOUT_MS, TimeUnit.MILLISECONDS))
				throw DriverExceptionFactory.createErrorWithSource(ErrorSource.RSB, "Timeout when acquiring iterator semaphore.");
		} catch (InterruptedException e){
			ExceptionLogger.log(e);			
			throw DriverExceptionFactory.createErrorWithCause(ErrorSource.RSB, e, "Failed to acquire iterator semaphore.");
		}

		int iteratorId = pool.acquireId();
		return iteratorId;
	}

	private static void release(IDataConnection conn, String queryId, int iteratorId) throws CodedException{
		String connId = conn.getConnectionProperty("_userconnection");
		String iteratorKey = connId + ":" + queryId;

		// Keys that are missing are skipped, so release does not throw after the entries are gone.
		Semaphore sem = null;			
		synchronized (semaphores){
			if (semaphores.containsKey(iteratorKey))
				sem = semaphores.get(iteratorKey);
		}

		synchronized (iterators){
			if (iterators.containsKey(connId)){
				IteratorPool p = iterators.get(connId);
				p.releaseId(iteratorId);			
			}
		}		

		if (sem != null){
			sem.release(1);
		}
	}

	public static void closeConnection(IDataConnection conn){
		String connId = conn.getConnectionProperty("_userconnection");

		synchronized (semaphores){
			Enumeration keys = semaphores.keys();

			while (keys.hasMoreElements()){
				String iteratorKey = (String)keys.nextElement();
				if (iteratorKey.startsWith(connId + ":")){
					semaphores.remove(iteratorKey);
				}				
			}
		}

		synchronized (iterators){
			Enumeration keys = iterators.keys();
			while (keys.hasMoreElements()){
				String iterConnId = (String)keys.nextElement();
				if (iterConnId.equals(connId)){
					IteratorPool iteratorPool = iterators.get(iterConnId);
					iteratorPool.dispose();
					iterators.remove(iterConnId);
				}
			}
		}
	}

	/**
	 * The next acquire for this key builds a new semaphore from the current MaxThreads, and the
	 * connection's pool is reset.
	 */
	public static void discardSemaphore(IDataConnection conn, String queryId){
		String connId = conn.getConnectionProperty("_userconnection");
		String iteratorKey = connId + ":" + queryId;

		synchronized (semaphores){
			if (semaphores.containsKey(iteratorKey)){
				semaphores.remove(iteratorKey);
			}
		}

		synchronized (iterators){
			if (iterators.containsKey(connId)){
				IteratorPool p = iterators.get(connId);
				p.reset();
			}
		}		
	}

}
