package IxriRo;

/**
 * Events of a message engine while it reads a message: each file (part) as it starts, its header
 * fields as records, and its data.
 */
public interface MessageEventSink
{
  void onFlags(int messageId, boolean[] values);

  void onIndex(int fileIndex);

  void onRecord(String element, int elementIndex, int recordCount, String value, boolean[] flags);

  void onNames(String[] names, boolean[] values);

  void onData(byte[] buffer, String contentType, long contentLength, int count);
}
