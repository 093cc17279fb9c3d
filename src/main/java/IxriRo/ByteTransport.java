/*
 * Contract for a byte channel: reads and writes over array ranges can raise ProtocolException,
 * with separate hooks for error handling, flushing, blocking mode and closing.
 */
package IxriRo;

interface ByteTransport {
    int read(byte[] buffer, int offset, int length) throws ProtocolException;

    void write(byte[] buffer, int offset, int length, int start, int end) throws ProtocolException;

    void writeBytes(byte[] bytes);

    void handleError(ProtocolException error);

    void flush();

    void setBlocking(boolean blocking);

    void close();
}
