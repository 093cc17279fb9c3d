package IxriRo;

/**
 * Receives the events of a cloud file client (FileSystemBase): each file or folder listed, and the
 * transfer progress.
 */
public interface DriveListener {
  void onEvent(FileSystemBase.Event event);
}
