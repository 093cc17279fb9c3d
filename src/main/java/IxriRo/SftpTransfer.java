package IxriRo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One open remote file of an SFTP transfer: its handle, the local stream it is copied to or from,
 * the position and size, byte counts, file times, and the state of the pipelined requests.
 */
class SftpTransfer {

    /** The pipelined requests of a transfer: their ids in order, the stage, and the error or attributes received. */
    static class TransferState {
        private final Vector<Integer> pending = new Vector<>();
        private int maxOutstanding = 1;
        private int stage = 0;
        ProtocolException error = null;
        SftpAttributes attributes = null;

        void setMaxOutstanding(int n) { maxOutstanding = Math.max(1, n); }
        void addRequest(int requestId) { pending.add(requestId); }
        void completeRequest(int requestId) { pending.remove(Integer.valueOf(requestId)); }
        int getPendingCount() { return pending.size(); }
        boolean isWindowFull() { return pending.size() >= maxOutstanding; }
        /** The oldest outstanding request id (Integer.MAX_VALUE when none). */
        int getLastRequestId() { return pending.isEmpty() ? Integer.MAX_VALUE : pending.firstElement(); }
        int getStage() { return stage; }
        void setStage(int stage) { this.stage = stage; }
    }

    final TransferState state = new TransferState();
    /** Bytes after which a download stops (0: no limit). */
    long dataLimit = 0L;
    private final String remotePath;
    private byte[] handle;
    private String localPath = "";
    private OutputStream outputStream;
    private InputStream inputStream;
    private boolean closeStreams = true;
    private boolean closed = false;
    private long position = 0L;
    private long requestOffset = 0L;
    private long size = 0L;
    private long bytesSent = 0L;
    private long bytesReceived = 0L;
    private long modifiedTime = 0L;
    private long accessTime = 0L;
    private long creationTime = 0L;
    private TimePoint ageTimer = null;

    SftpTransfer(String remotePath, byte[] handle) {
        this.remotePath = remotePath;
        this.handle = handle;
    }

    /** Opens a local file at startByte for upload; length[0] gets its length. */
    static InputStream openInputStream(String path, long[] length, long startByte) {
        return LocalFiles.openInput(path, length, startByte);
    }

    /** Opens the local file a download writes; refused when it exists and overwriting is off. */
    void openOutputFile(String path, boolean overwrite) {
        File f = new File(path);
        if (!overwrite && f.exists()) {
            throw new ProtocolException(613, "Local file \"" + path + "\" exists and overwriting is off.");
        }
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(f, position > 0));
        } catch (IOException e) {
            throw new ProtocolException(e, 303, "Cannot open \"" + path + "\": " + e.getMessage());
        }
        localPath = path;
        closeStreams = true;
    }

    void setOutputStream(OutputStream out, boolean closeWhenDone) {
        outputStream = out;
        closeStreams = closeWhenDone;
    }

    void setInputStream(String path, InputStream in, boolean closeWhenDone) {
        localPath = path;
        inputStream = in;
        closeStreams = closeWhenDone;
    }

    /** Closes the local stream (where it is ours to close). */
    void close() {
        closed = true;
        try {
            try {
                if (outputStream != null) {
                    outputStream.flush();
                }
            } finally {
                try {
                    if (outputStream != null && closeStreams) {
                        outputStream.close();
                    }
                } finally {
                    if (inputStream != null && closeStreams) {
                        inputStream.close();
                    }
                }
            }
        } catch (IOException e) {
            throw new ProtocolException(e, 304, "Cannot close \"" + localPath + "\": " + e.getMessage());
        }
    }

    boolean isClosed() { return closed; }
    String getRemotePath() { return remotePath; }
    String getLocalPath() { return localPath; }
    void setLocalPath(String path) { localPath = path; }
    void setRemotePath(String path) { }
    byte[] getHandle() { return handle; }
    void setHandle(byte[] handle) { this.handle = handle; }
    OutputStream getOutputStream() { return outputStream; }
    InputStream getInputStream() { return inputStream; }
    long getPosition() { return position; }
    void setPosition(long position) { this.position = position; }
    long getRequestOffset() { return requestOffset; }
    void setRequestOffset(long offset) { requestOffset = offset; }
    long getSize() { return size; }
    void setSize(long size) { this.size = size; }
    long getBytesSent() { return bytesSent; }
    void addBytesSent(long n) { bytesSent += n; }
    long getBytesReceived() { return bytesReceived; }
    void addBytesReceived(int n) { bytesReceived += n; }
    long getModifiedTime() { return modifiedTime; }
    void setModifiedTime(long t) { modifiedTime = t; }
    long getAccessTime() { return accessTime; }
    void setAccessTime(long t) { accessTime = t; }
    long getCreationTime() { return creationTime; }
    void setCreationTime(long t) { creationTime = t; }
    TimePoint getAgeTimer() { return ageTimer; }
    void setAgeTimer(TimePoint timer) { ageTimer = timer; }
}
