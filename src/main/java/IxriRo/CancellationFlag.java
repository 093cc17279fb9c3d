package IxriRo;

/**
 * Set by ExecModel.cancelQuery when no next access point can cancel; the local operators that
 * share it stop reading once it is set. ExecModel resets it before each execution.
 */
public class CancellationFlag {
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public void reset() {
		cancelled = false;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
