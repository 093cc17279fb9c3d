package IxriRo;

/** A data path of a connection beside its socket. */
abstract class DataStream {
    /** Waits up to timeout seconds for data to arrive. */
    abstract void waitForData(int timeout);
}
