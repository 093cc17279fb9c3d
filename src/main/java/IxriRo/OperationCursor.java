package IxriRo;

/**
 * The cursor of an operation that the script engine runs: the operation reads its inputs and the
 * connection's objects from it, writes output values and pushes each finished record, and may
 * invoke another operation whose rows go to a sink. getRow gives the inputs as a row.
 */
public interface OperationCursor {
  Row getRow() throws CodedException;

  String getInput(String name);

  Object getObject(String name);

  void setOutput(String name, String value) throws CodedException;

  /** Adds a value to the output (a name ending in '#' takes several). */
  void addOutput(String name, String value);

  void setProperty(String name, String value) throws CodedException;

  void pushRecord() throws CodedException;

  void finish() throws CodedException;

  void invoke(String operation, Row input, Object sink, Object options) throws CodedException;
}
