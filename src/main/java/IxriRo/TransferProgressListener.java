package IxriRo;

/** Receives the progress of a transfer (DataOperator; TransferConfigSettings forwards to it). */
public interface TransferProgressListener {
  void onProgressFlags(int direction, int percentDone, boolean[] bytesTransferred);

  void onProgressEvent(int direction, String dbType, String message, long percentDone, String bytesTransferred,
      String tauArchiveDir, String detail);
}
