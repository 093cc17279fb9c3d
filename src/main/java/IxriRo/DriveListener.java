package IxriRo;

/**
 * Receives the events of a cloud file client (DriveClient): each file or folder listed, and the
 * transfer progress.
 */
public interface DriveListener {
  void onEvent(DriveClient.Event event);
}
