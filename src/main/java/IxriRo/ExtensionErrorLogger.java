package IxriRo;

/** Where ExtensionLoader reports extensions it can't load or instantiate. */
public interface ExtensionErrorLogger {
  void logError(String message, Throwable error);
}
