/*
 * Logging callback with overloads for a detail level, a typed key, or request details carrying
 * method text or raw method bytes.
 */
package IxriRo;

public interface MessageSink {
    void log(int detail, String desc);
    void log(int type, String key, String desc);
    void log(String desc, String ipAddr, String methodName, String methodText);
    void log(String desc, String ipAddr, String methodName, byte[] methodData);
}
