package IxriRo;

/**
 * Receives the progress and results of SFTP transfers and requests (SftpChannel reports to the
 * SftpClient that owns it). source identifies the request.
 */
interface TransferListener {
    String getExtraInfo();
    void onWarning(int code, String message);
    void onTransferError(String source, int code, String description, String localPath, String remotePath);
    void onTransferProgress(String source, int action, String localPath, String remotePath, String extra,
            long transferredBytes, int percentDone, byte[] buffer, boolean[] stopTransfer);
    void onTransferStarted(String source, int action, String localPath, String remotePath, String extra, String[] fileList);
    void onTransferComplete(String source, int action, String localPath, String remotePath, String extra);
    void onDirectoryEntry(String source, DirectoryEntry entry);
    void onOperationStarted(String source, int op, String reason, String from, String to, String data);
    void onOperationEnded(String source, int op, String reason, String from, String to, String data);
    void onOperationFailed(String source, int op, String reason, String from, String to, String data);
    void onRequestStarted(String source, int op, String reason, String description, String data);
    void onRequestEnded(String source, int op, String reason, String from, String data);
    void onCommand(String source, int op, String description, String from);
    void onReply(String source, int op, String description, String from);
    void onItemProcessed(String source, int op, String description, String from, String to);
    void onMessageSent(String source, int op, String description, String from, String recipients, String subject);
    void onMessageReceived(String source, int op, String description, String from, String recipients);

    /** Whether streams the caller handed in are closed when a transfer ends. */
    default boolean shouldCloseStreams() {
        return true;
    }
}
