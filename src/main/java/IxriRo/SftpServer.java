package IxriRo;

import java.net.Socket;

/**
 * The SFTP server: an SSH server whose connections are SftpSessions serving one local folder
 * (the root directory) to clients that start the "sftp" subsystem on a session channel. User
 * authentication goes to onAuthRequest as for the SSH server; the file events below let a
 * subclass watch or refuse each operation by setting a non-zero SFTP status.
 */
public class SftpServer extends SshServerHandler {
    private String rootDirectory = "";
    private String newline = "\n";
    private boolean yearInOldDates = true;

    /** The local folder that clients see as "/". */
    public void setRootDirectory(String path) { this.rootDirectory = path; }
    public String getRootDirectory() { return rootDirectory; }
    public String getNewline() { return newline; }
    public void setNewline(String newline) { this.newline = newline; }
    public boolean useYearInOldDates() { return yearInOldDates; }

    @Override
    protected SshServerConnection createConnection(Socket socket, String connectionKey) {
        SftpSession session = new SftpSession(this, socket, connectionKey);
        session.setHomeDirectory(rootDirectory);
        session.setRestrictToHome(true);
        session.setChannelName("");
        return session;
    }

    /** Session channels may be opened. */
    @Override
    void fireChannelOpenRequest(String connectionKey, String channelId, String channelType, byte[] data, boolean[] accept) {
        accept[0] = channelType.equals("session");
        super.fireChannelOpenRequest(connectionKey, channelId, channelType, data, accept);
    }

    /** A "subsystem" request for "sftp" makes the channel the session's SFTP channel. */
    @Override
    void fireChannelRequest(String connectionKey, String channelKey, String requestType, byte[] data, boolean[] accept) {
        String request = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
        accept[0] = requestType.equals("subsystem") && request.endsWith("sftp");
        super.fireChannelRequest(connectionKey, channelKey, requestType, data, accept);
        SshServerConnection c = getConnection(connectionKey);
        if (accept[0] && c instanceof SftpSession) {
            ((SftpSession) c).setChannelName(channelKey);
        }
    }

    /** The client ended its input: the SFTP subsystem ends and the channel is closed. */
    @Override
    void fireChannelEof(String connectionKey, String channelKey) {
        super.fireChannelEof(connectionKey, channelKey);
        SshServerConnection c = getConnection(connectionKey);
        ChannelBase channel = getChannel(channelKey);
        if (c != null && channel != null) {
            c.closeChannel(channel);
        }
    }

    /** The SFTP session's authentication: homeDirectory[0] may name the client's start directory. */
    void fireAuthRequest(String connectionKey, String user, String service, String method, String data, boolean[] accept,
            boolean[] partialSuccess, String[] availableMethods, String[] homeDirectory, String keyAlgorithm) {
        fireAuthRequest(connectionKey, user, service, method, data, accept, partialSuccess, availableMethods, keyAlgorithm);
    }

    // File events: status[0] (or code[0]) other than 0 refuses the operation with that SFTP status.
    protected void fireResolvePath(String connectionKey, String user, String path, int control, String[] resolvedPath, int[] status) { }
    protected void fireGetAttributes(String connectionKey, String user, String path, int flags, SftpAttributes attrs, int[] status) { }
    protected void fireSetAttributes(String connectionKey, String user, String path, SftpAttributes attrs, boolean before, int[] status) { }
    protected void fireCreateDirectory(String connectionKey, String user, String path, SftpAttributes attrs, boolean before, int[] status) { }
    protected void fireRemoveDirectory(String connectionKey, String user, String path, boolean before, int[] status) { }
    protected void fireOpenDirectory(String connectionKey, String user, String path, boolean before, int[] status) { }
    protected void fireOpenFile(String connectionKey, String user, String path, int access, int flags, SftpAttributes attrs,
            String[] handle, boolean before, int[] status) { }
    protected void fireCloseFile(String connectionKey, String user, String path, String handle, int[] status) { }
    protected void fireReadFile(String connectionKey, String user, String path, long offset, int length, int[] status) { }
    protected void fireWriteFile(String connectionKey, String user, String path, long offset, boolean before, int[] status) { }
    protected void fireRenameFile(String connectionKey, String user, String oldPath, String newPath, int flags, boolean before, int[] status) { }
    protected void fireRemoveFile(String connectionKey, String user, String path, boolean before, int[] status) { }
}
