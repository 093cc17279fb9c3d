package cdata.sql;

/**
 * Writes log messages at a verbosity level for a module.
 */
public interface ILogger {
	int getVerbosity();

	boolean isEnabled(int level, ILogModule module);

	void log(int level, ILogModule module, String message, Object... args);

	void log(int level, ILogModule module, byte[] data, int start, int end);

	void log(int level, ILogModule module, Throwable error);
}
