package IxriRo;

/**
 * The modules a logger knows by default: every registered LogCategory.
 */
public class LogModuleList {
	public static String[] getDefaultModules() {
		return LogCategory.registeredNames();
	}
}
