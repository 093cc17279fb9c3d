/*
 * Declares callbacks for delivering request data, response data and error reports to an
 * implementing handler.
 */
package IxriRo;

public interface Http2Listener {

    void onRequest(byte[] data, String path, String method, String host, int streamId, int endstream);

    void onResponse(byte[] bytes, String request_id, String method, String host, boolean status);

    void onError(int error_front, String error_back, String err);
}
