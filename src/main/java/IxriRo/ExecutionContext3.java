package IxriRo;

/**
 * The context one script operation runs in: the call's input attributes, the variables and
 * objects of the session, the services it offers, and the result items the operation emits.
 * The script engine implements it.
 */
public interface ExecutionContext3 {
  /** The input attributes of the call. */
  interface Inputs {
    /** The names of the attributes matching a pattern with * wildcards ("map:*"). */
    String[] matchNames(String pattern);
  }

  Inputs getInputs();

  /** An input attribute's (first) value, or null. */
  String getAttribute(String name);

  /** A named parameter of the operation, or null. */
  String getParameter(String name);

  String getString(String name);

  void setString(String name, String value);

  /** How many values an attribute has (name#). */
  int getCount(String name);

  /** The index-th value (from 1) of an attribute. */
  String getStringAt(String name, int index);

  /** An object the session holds under the name ("connection", "query", ...). */
  Object getObject(String name);

  Object getValue(String name);

  void setVariable(String name, Object value);

  /** A path of the operation resolved against the session's location. */
  String resolvePath(String path);

  /** A service of the session ("file.service", "log.service", ...), or null. */
  Object getService(String name);

  /** Sets an attribute of the current result item. */
  void setResult(String name, String value);

  /** Emits the current result item and starts a new one. */
  void emitRow();

  /** Emits the current result item and ends the operation's output. */
  void complete();

  /** Ends the operation's output with the items emitted so far. */
  void commit();
}
