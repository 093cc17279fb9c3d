package IxriRo;

import java.util.regex.Pattern;

/**
 * One retry rule of an error response: the value expected at a path, how it is compared (the
 * retrymatch setting: exact, the default; contains; or regex), and the retry limits it sets. A
 * limit of -1 means not set.
 */
public class RetryRule {
	private String path;
	private String value;
	private String match;
	private int maxRetries = -1;
	private int waitTime = -1;

	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }

	public String getMatch() { return match; }
	public void setMatch(String match) { this.match = match; }

	public void setMaxRetries(int maxRetries) { this.maxRetries = maxRetries; }
	public int getMaximumRequests() { return maxRetries; }

	public void setWaitTime(int waitTime) { this.waitTime = waitTime; }
	public int getRetryWaitTimeMs() { return waitTime; }

	public boolean matches(String actual) {
		if (actual == null || value == null) return false;
		if ("contains".equalsIgnoreCase(match)) return actual.contains(value);
		if ("regex".equalsIgnoreCase(match)) return Pattern.compile(value).matcher(actual).find();
		return actual.equals(value);
	}

	/**
	 * Stores this rule on the exception and sets each limit this rule gives.
	 */
	public void applyTo(RetryableException e) {
		e.setMatchedRetryConfig(this);
		if (waitTime != -1) e.setRetryWaitTimeMs(waitTime);
		if (maxRetries != -1) e.setMaximumRequests(maxRetries);
	}
}
