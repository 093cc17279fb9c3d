package IxriRo;

/**
 * Level of an execution trace entry. A trace started verbosely keeps every level; otherwise
 * COMMENTS entries are left out.
 */
public enum LogLevel {
	ACTION,
	INFO,
	WARNING,
	COMMENTS
}
