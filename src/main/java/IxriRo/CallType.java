package IxriRo;

/** What a script is run for: a table's rows, metadata, connecting or disconnecting. */
public enum CallType {
  CALL_TABLE_DATA,
  CALL_TABLE_META,
  CALL_CONNECT,
  CALL_DISCONNECT
}
