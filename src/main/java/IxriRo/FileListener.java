package IxriRo;

/** What a MessageFileList's user is told; it overrides the events it needs. */
public interface FileListener extends MessageEventSink
{
  default void onFlags(int messageId, boolean[] values) { }
  default void onIndex(int fileIndex) { }
  default void onRecord(String element, int elementIndex, int recordCount, String value, boolean[] flags) { }
  default void onNames(String[] names, boolean[] values) { }
  default void onData(byte[] buffer, String contentType, long contentLength, int count) { }
}
