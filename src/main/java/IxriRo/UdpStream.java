package IxriRo;

/**
 * The UDP data path an SFTP client can switch on. No UDP transport for SFTP data exists here:
 * the stream carries nothing, and waiting on it waits on the owner's lock for the time given.
 */
class UdpStream extends DataStream {
    private final Object lock;

    UdpStream(Object owner, Object socket, Object lock) {
        this.lock = lock;
    }

    @Override
    void waitForData(int timeout) {
        MapSupport.await(lock, timeout * 1000L);
    }
}
