package IxriRo;

import java.io.PrintWriter;
import java.sql.DriverManager;

/**
 * A scope around a call into the driver (begin ... close) and the log of exceptions caught
 * where they can't be passed on. Exceptions go to the DriverManager log writer when one is set.
 */
public class ExceptionLogger implements AutoCloseable {
	private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

	private ExceptionLogger() {
		depth.get()[0]++;
	}

	public static ExceptionLogger begin() {
		return new ExceptionLogger();
	}

	/** How many scopes are open on this thread. */
	public static int getDepth() {
		return depth.get()[0];
	}

	public static void log(Throwable e) {
		PrintWriter writer = DriverManager.getLogWriter();
		if (writer != null) {
			e.printStackTrace(writer);
		}
	}

	@Override
	public void close() {
		depth.get()[0]--;
	}
}
