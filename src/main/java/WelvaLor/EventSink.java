/*
 * Callback contract through which a component reports messages, progress, status codes, named
 * values, records, transfers, session entries, encoded data, text and counts to a listener. Each
 * kind of report has its own method, and nothing here fixes the order of calls.
 */
package WelvaLor;

public interface EventSink {
    public void onMessage(String msg, int code, String status);
    public void onProgress(int progress);
    public void onStatus(int messageCode, String status);
    public void onNamedValue(String name, String value);
    /**
     * The flags array is passed by reference, so an implementation can change its elements and the
     * caller can see those changes.
     */
    public void onFlags(String source, boolean[] flags);
    public void onRecord(String serverHandle, String user, String environment);
    public void onDetail(String serverHandle, String user, String environment);
    public void onTransfer(String server, String client, String responseFile, String processData, String path, long offset);
    public void onSessionEntry(String user, long sessionID, String lastSeen, String expires, String remoteAddress, String remotePort, String sessionData, String fileLocks, String status);
    public void onCode(int code, String status);
    public void onData(byte[] encoded, String mimeType, String schema, String user, boolean[] env);
    public void onText(String name);
    public void onCount(int objectCount);
    
    public void onEvent(int code, long element, int level, String message);
}
