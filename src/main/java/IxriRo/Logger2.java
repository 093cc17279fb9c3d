package IxriRo;

/** Where ExtensionLoader reports extensions it can't load or instantiate. */
public interface Logger2 {
  void logError(String message, Throwable error);
}
