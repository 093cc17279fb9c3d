/*
 * Receives progress as a position and a percentage, and coded text messages.
 */
package IxriRo;

public interface ProgressMessageListener {
    void onProgress(long position, int percent);

    void onMessage(int code, String message);
}
