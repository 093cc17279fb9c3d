package IxriRo;

/** Routes ODBC layer messages to the statement's connection log. */
public class OdbcLogger {
	public static void log(OdbcStatement statement, int level, String format, Object[] args) {
		statement.doLog(level, args == null || args.length == 0 ? format : String.format(format, args));
	}
}
