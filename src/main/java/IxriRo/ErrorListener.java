/*
 * Callback with one method that takes an integer status and a message.
 */
package IxriRo;

public interface ErrorListener {

    void onError(int status, String message);

}
