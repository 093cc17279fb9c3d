package IxriRo;

/** An object that can be started and stopped. */
public interface Lifecycle {

    /**
     * Implementations may throw any exception from start or stop.
     */
    void start() throws Exception;
    void stop() throws Exception;
    long elapsedTime();

}
