package IxriRo;

/** Writes the response of one script request: headers, output, an error, and the end. */
interface ResponseWriter {
  void writeHeaders(SessionState state, RowEntry rowEntry) throws JsonWriteException;

  void writeOutput(SessionState state) throws JsonWriteException;

  void writeErrorResponse(SessionState state, JsonWriteException e) throws JsonWriteException;

  void closeResponse(SessionState state) throws JsonWriteException;
}
