/*
 * Declares the operations of a logging target: setting a level and flags, and writing plain
 * messages, key-value pairs, messages with detail, timing spans with counts, and byte ranges.
 */
package IxriRo;

interface LogSink extends LogTarget {
	public abstract void setLogLevel(int level);
	public abstract void log(int level, String message);
	public abstract void logKeyValue(String key, String value);
	public abstract void logWithDetail(int level, String message, String detail);
	public abstract void logTiming(int level, long start, long end, int count);
	public abstract void setFlags(int flags);
	public abstract void logBytes(int level, long position, int length, byte[] data);
}
