package IxriRo;

/** Where ForwardingListener relays progress events. */
interface ProgressTarget {
  void reportProgress(int percentage);

  void reportData(byte[] data);

  void reportStatus(int bytes, String text);
}
