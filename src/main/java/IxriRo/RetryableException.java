package IxriRo;

/**
 * A failure after which the request may be sent again. A value of -1 means the field was not
 * provided.
 */
public class RetryableException extends CodedException {
	private static final long serialVersionUID = 1L;

	private int maximumRequests = -1;
	private int retryWaitTimeMs = -1;
	private RetryRule matchedRetryConfig;

	public RetryableException(String code, String message) {
		super(code, message);
	}

	public RetryableException(String code, String message, Throwable cause) {
		super(code, message, cause);
	}

	public int getMaximumRequests() { return maximumRequests; }
	public void setMaximumRequests(int maximumRequests) { this.maximumRequests = maximumRequests; }

	public int getRetryWaitTimeMs() { return retryWaitTimeMs; }
	public void setRetryWaitTimeMs(int retryWaitTimeMs) { this.retryWaitTimeMs = retryWaitTimeMs; }

	public RetryRule getMatchedRetryConfig() { return matchedRetryConfig; }
	public void setMatchedRetryConfig(RetryRule matchedRetryConfig) { this.matchedRetryConfig = matchedRetryConfig; }
}
