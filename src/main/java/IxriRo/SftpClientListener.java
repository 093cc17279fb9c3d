package IxriRo;

/** Events of an SFTP client (SftpClient reports to a target of this type); each does nothing unless overridden. */
public interface SftpClientListener {
    default void onError(int code, String description) { }
    default void onServerMessage(String name, int code, String message) { }
    default void onStatus(int code, String message) { }
    default void onDirectoryEntry(String longName, String fileName, boolean isDirectory, boolean isSymlink, long size, String fileTime) { }
    default void onTransferStarted(int action, String localPath, String remotePath) { }
    default void onTransferProgress(int action, String localPath, String remotePath, long transferredBytes, int percentDone,
            byte[] data, boolean[] stopTransfer) { }
    default void onTransferComplete(int action, String localPath, String remotePath) { }
    default void onTransferError(int code, String description, String localPath, String remotePath) { }
}
