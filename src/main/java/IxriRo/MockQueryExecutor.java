/*
 * Runs one page fetch through fs.fetchPage, bracketed by begin and end calls on the tracer for
 * this store. The cacheable flag is passed inverted.
 */
package IxriRo;

import cdata.sql.IResultSet;

public class MockQueryExecutor {
	private DataStore fsCtx;
	private ExtendedDataAccess fs;
	private boolean cacheable;
	
	public MockQueryExecutor(ExtendedDataAccess fs, DataStore fsCtx, boolean cacheable) {
		this.fsCtx = fsCtx;
		this.fs = fs;
		this.cacheable = cacheable;
	}

	
	public IResultSet execute(int fw) throws Exception {
    	IResultSet rs = null;
    	Exception ex = null;
    	QueryTracer qc = ExecModel.tracerFor(fsCtx);
    	try {
    		qc.begin(fsCtx, "Executing mocking query.");
    		rs = fs.fetchPage(fsCtx, fw, !cacheable);
    	}
    	catch (Exception e) {
    		// Recording the exception lets the finally block hand it to end(); on success end()
    		// receives null and the result set.
    		throw ex = e;
    	}
    	finally {
    		qc.end(ex, rs);
    	}
    	
    	return rs;

	}
	
}
