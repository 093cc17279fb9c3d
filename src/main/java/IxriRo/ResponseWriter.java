package IxriRo;

/** Writes the response of one script request: headers, output, an error, and the end. */
interface ResponseWriter {
  void writeHeaders(SessionState state, RowEntry rowEntry) throws EngineException;

  void writeOutput(SessionState state) throws EngineException;

  void writeErrorResponse(SessionState state, EngineException e) throws EngineException;

  void closeResponse(SessionState state) throws EngineException;
}
