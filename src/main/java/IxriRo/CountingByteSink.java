/*
 * Declares a byte sink exposing a movable mark, a CRC value, a written-byte count and flushing.
 */
package IxriRo;

import java.io.OutputStream;

interface CountingByteSink {
    void write(byte[] buf, int index, int remaining);
    long getMark();
    void setMark(long len);
    OutputStream getOutputStream();
    int getCrc();
    long getBytesWritten();
    void flush();
}
