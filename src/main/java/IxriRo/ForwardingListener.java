/*
 * Relays progress, data and status callbacks to a target, passing only the percentage on progress
 * and dropping its text; with a null target every callback does nothing.
 */
package IxriRo;

class ForwardingListener extends ProgressListener {

    private ProgressTarget listener = null;

    public ForwardingListener(ProgressTarget listener, Object o, Object extra) {
        // o and extra go only to the base class.
        super(o, extra);
        this.listener = listener;
    }

    @Override
    public void onProgress(int percentage, String extra) {
        if (listener != null) {
            listener.reportProgress(percentage);
        }
    }

    @Override
    public void onData(byte[] extra) {
        if (listener != null) {
            listener.reportData(extra);
        }
    }

    @Override
    public void onStatus(int bytes, String extra) {
        if (listener != null) {
            listener.reportStatus(bytes, extra);
        }
    }
}
