/*
 * Callbacks for messages, message details and errors, each with a severity.
 */
package IxriRo;

public interface MessageListener {
	void onMessage(int severity, String messageId);
    void onMessageDetail(int severity, String messageId, String detail);
    void onError(int severity, String message);    
}
