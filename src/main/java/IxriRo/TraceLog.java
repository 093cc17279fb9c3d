package IxriRo;

/**
 * Trace lines of the engine's inner steps ("Execute Cache: ..."), written to the process-wide log
 * (GlobalLogger) at verbosity 5.
 */
public final class TraceLog {
  private TraceLog() {
  }

  public static void trace(String step, Object[] args) {
    StringBuilder sb = new StringBuilder(step);
    for (int i = 0; args != null && i < args.length; i++) {
      sb.append(i == 0 ? ": " : ", ").append(args[i]);
    }
    GlobalLogger.get().log(5, LogCategory.sqlCache, "{0}", sb.toString());
  }
}
