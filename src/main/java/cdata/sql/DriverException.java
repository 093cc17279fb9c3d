/*
 * Carries a driver error as a stack of ErrorRecords: the first is the innermost cause, and each
 * refine call pushes an outer one on top. Message, code and formatted text are read from the top
 * record or by scanning down from it. A caller-set primary message overrides the top message. An
 * ErrorBehavior, chosen when a foreign throwable is wrapped, tells handlers whether to retry or
 * refresh credentials.
 */
package cdata.sql;

import IxriRo.EngineException;
import IxriRo.RetryableException;
import IxriRo.QueryException;
import IxriRo.StringUtils;
import IxriRo.BaseSqlException;
import IxriRo.OAuthException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DriverException extends EngineException {
	/**
	 * Index 0 is the bottom and the last index is the top; the list is never empty, since each
	 * constructor adds one record and refine only appends.
	 */
	private ArrayList<ErrorRecord> records;
	private String primaryMessage;

	private ErrorBehavior behavior;
	private boolean fatalForMetadata;

	public DriverException(ErrorRecord record) {
		super("" + record.code(), record.message());
		records = new ArrayList<ErrorRecord>();
		records.add(record);

		primaryMessage = null;
		behavior = null;
		fatalForMetadata = true;
	}

	public DriverException(ErrorRecord.Builder builder) {
		this(builder.build());
	}

	public DriverException(ErrorSource errorSource, int errorCode, String message) {
		this(new ErrorRecord(errorSource, errorCode, message, ErrorRecord.getCurrentStackFrame(1)));
	}

	private DriverException(ErrorRecord record, Throwable error) {
		super("" + record.code(), record.message(), error);
		records = new ArrayList<ErrorRecord>();
		records.add(record);

		primaryMessage = null;
		behavior = null;
		fatalForMetadata = true;
	}


	private String resolveMessage() {
		if (!StringUtils.isNullOrEmpty(primaryMessage)) return primaryMessage;
		return top().message();
	}

	@Override
	public String getMessage() {
		return resolveMessage();
	}

	public int code() {
		// Scans from the top down for the first non-zero vendor code, otherwise uses the top
		// record's own code. Example: a bottom record with vendor code 1045 under a top record
		// without one gives 1045.
		for (int i = records.size()-1; i >= 0; i--) {
			int vendorCode = records.get(i).vendorCode();
			if (vendorCode != 0) return vendorCode;
		}

		return top().code();
	}

	public ErrorBehavior getBehavior() { return behavior; }
	public DriverException setBehavior(ErrorBehavior behavior) {
		this.behavior = behavior;
		return this;
	}

	public boolean isFatalForMetadata() { return fatalForMetadata; }
	public DriverException setFatalForMetadata(boolean fatal) {
		fatalForMetadata = fatal;
		return this;
	}

	public String getPrimaryMessage() { return primaryMessage; }
	public DriverException setPrimaryMessage(String message) {
		primaryMessage = message;
		return this;
	}

	public String findFirstProperty(String key) {
		// Searches top-down, so a key on an outer record hides the same key further down.
		for (int i = records.size()-1; i >= 0; i--) {
			String value = records.get(i).findProperty(key);
			if (value != null) return value;
		}

		return null;
	}

	public Iterable<ErrorRecord> recordsBottomToTop() {
		return records;
	}

	public Iterable<ErrorRecord> recordsTopToBottom() {
		return new ReverseIterator<ErrorRecord>(records);
	}

	public void visit(IDriverExceptionVisitor visitor) throws Exception {
		visitor.exceptionInfo(resolveMessage());

		for (ErrorRecord record : recordsTopToBottom()) {
			visitor.nextRecordFromTop(
					record.source().toString(),
					record.code(), record.message(),
					record.stackFrame(),
					record.cloneProperties()
					);
		}
	}

	/**
	 * Iterates a list from last to first; iterator() hands out a fresh instance starting at the
	 * current end, so one Iterable can be looped over repeatedly.
	 */
	static class ReverseIterator<T> implements Iterable<T>, Iterator<T> {
		private final List<T> items;
		private int index;

		public ReverseIterator(List<T> items) {
			this.items = items;
			this.index = items.size() - 1;
		}

		@Override
		public Iterator<T> iterator() {
			return copy();
		}

		@Override
		public boolean hasNext() {
			return index >= 0;
		}

		@Override
		public T next() {
			T item = items.get(index);
			index--;
			return item;
		}

		private ReverseIterator<T> copy() {
			return new ReverseIterator<T>(items);
		}
	}

	public ErrorRecord top() {
		return records.get(records.size()-1);
	}

	public ErrorRecord bottom() {
		return records.get(0);
	}


	/**
	 * Pushes the record as the new top and returns the same instance; its message now leads unless
	 * a primary message is set, and any behavior set earlier is kept.
	 */
	public static DriverException refine(DriverException ex, ErrorRecord record) {
		ex.records.add(record);
		return ex;
	}

	public static DriverException refine(Throwable ex, ErrorRecord record) {
		// An existing DriverException is extended rather than wrapped, so its behavior is not
		// recomputed.
		if (ex instanceof DriverException) return refine((DriverException) ex, record);

		// Wraps the throwable as the cause; the checks below run in order, the first matching type
		// picks the behavior, and a throwable matching none leaves it null.
		DriverException rtn = new DriverException(record, ex);

		// determine error behavior
		if (ex instanceof OAuthException) {
			rtn.setBehavior(new ErrorBehavior.RefreshOAuth());
		} else if (ex instanceof QueryException) {
			rtn.setBehavior(new ErrorBehavior.RefreshCredentialFile());
		} else if (ex instanceof BaseSqlException) {
			rtn.setBehavior(new ErrorBehavior.RefreshCredential());
		} else if (ex instanceof RetryableException) {
            RetryableException ae = (RetryableException)ex;

            ErrorBehavior.Retry retry = new ErrorBehavior.Retry();
            retry.retryWaitTimeMs = ae.getRetryWaitTimeMs(); 
            retry.maximumRequests = ae.getMaximumRequests();
            retry.matchedRetryConfig = ae.getMatchedRetryConfig();

            rtn.setBehavior(retry);
        }

		return rtn;
	}


	public static DriverException refine(Throwable ex, ErrorRecord.Builder builder) {
		return refine(ex, builder.build());
	}

	public void log(ILogger logger, ILogModule module) {
		if (logger == null) return;
		// Logs the full top-to-bottom developer form at level value 1, only if that level is
		// enabled for the module; a null logger does nothing.
		if (!logger.isEnabled(1, module)) return;

		logger.log(1, module, this.format(false));
	}

	public String format(boolean top) {
		StringBuilder sb = new StringBuilder();

		if (top) {
			top().format(sb, false);
		} else {
			for (int i = records.size()-1; i >= 0; i--) {
				// Writes the top record first, then each one below it, with CRLF before every
				// record but the first.
				if (i < records.size()-1) sb.append("\r\n");
				records.get(i).format(sb, true);
			}
		}

		return sb.toString();
	}

	@Override
	public String toString() {
		return format(true);
	}
}
