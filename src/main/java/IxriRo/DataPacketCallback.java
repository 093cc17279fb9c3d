/*
 * Receives numbered data packets, then completion or an error.
 */
package IxriRo;

public interface DataPacketCallback {

	void onData(int counter, byte[] packet, boolean hasCompletedRelative);

	void onComplete();

	void onError(int func, Exception ex);

}
