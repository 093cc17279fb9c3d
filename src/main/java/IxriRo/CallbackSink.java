package IxriRo;

/** Receives the events that a CallbackBatch delivers on flush: room, user and value. */
interface CallbackSink {
  void onEvent(String room, String user, String value);
}
