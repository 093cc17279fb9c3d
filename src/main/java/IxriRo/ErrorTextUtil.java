package IxriRo;

/** The text of an error for messages shown to a user. */
class ErrorTextUtil {
  /** The message of e, or its class name when it has none; the cause's message when e only wraps it. */
  public static String getMessageText(Throwable e) {
    if (e == null) return "";
    String m = e.getMessage();
    if ((m == null || m.length() == 0 || (e.getCause() != null && m.equals(e.getCause().toString()))) && e.getCause() != null)
      return getMessageText(e.getCause());
    return m == null || m.length() == 0 ? e.getClass().getName() : m;
  }

  public static String getMessage(Throwable e) {
    return getMessageText(e);
  }
}
