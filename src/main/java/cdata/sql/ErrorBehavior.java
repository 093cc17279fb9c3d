/*
 * Describes how a caller should react to a DriverException: retry within a wait time and request
 * limit, refresh credentials (with file and OAuth variants as subclasses), or mark the error
 * unsupported or key-not-found.
 */
package cdata.sql;

import IxriRo.RetryRule;

public abstract class ErrorBehavior {

	public static class Retry extends ErrorBehavior {
		public int maximumRequests;
		public int retryWaitTimeMs;
		public RetryRule matchedRetryConfig;
		public Retry() {
			maximumRequests = -1;
			retryWaitTimeMs = -1;
			matchedRetryConfig = null;
		}

		public Retry(int retryWaitTimeMs) {
			maximumRequests = -1;
			this.retryWaitTimeMs = retryWaitTimeMs;
			matchedRetryConfig = null;
		}
	}

	public static class RefreshCredential extends ErrorBehavior {}
	public static class RefreshCredentialFile extends RefreshCredential {}
	public static class RefreshOAuth extends RefreshCredential {}

	public static class Unsupported extends ErrorBehavior {}

	public static class KeyNotFound extends ErrorBehavior {}
}
