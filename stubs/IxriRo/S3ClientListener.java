package IxriRo;

/**
 * Stand-in for the event interface of the bundled S3 component (not available): the events that
 * S3Client raises, with the shapes its one listener (JdbcConnection.S3ClientSession) overrides.
 */
public interface S3ClientListener {
  void onBucketList(String message, String title, String sender, String TTL);

  void onEndTransfer(int result);

  void onError(int code, String message);

  void onFragmentComplete(int index, int value, boolean[] active);

  void onHeader(String message, String value);

  void onLog(int code, String caption, String message);

  void onMetadata(String data, String title);

  void onObjectList(String caption, String digest, String key, long size, String algorithm, String values, String sender,
      String body, String messageId, boolean trusted, boolean encrypted);

  void onPartList(int value, String caption, String title, long size, String digest, String algorithm, String values);

  void onProperty(String name, String value);

  void onProgress(int length, long transferred, long size, int top);

  void onServerAuthentication(byte[] entry, String key, String host, String title, boolean[] viewable);

  void onSslStatus(String message);

  void onStartTransfer(int direction);

  void onTransfer(int direction, long transferred, int percent, byte[] data);
}
