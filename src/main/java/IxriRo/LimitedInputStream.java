/*
 * Input stream that reads from another ByteArrayInputStream and stops after limit bytes. The
 * superclass's own buffer is empty and unused. count records how many bytes have been consumed,
 * and every read, skip and available is clamped against limit minus count.
 */
package IxriRo;

public class LimitedInputStream extends java.io.ByteArrayInputStream {
    /**
     * count never exceeds limit through these methods, and setLimit does not reset it.
     */
    private int limit, count;
    private java.io.ByteArrayInputStream source;

    public LimitedInputStream(java.io.ByteArrayInputStream source, int limit) {
        super(new byte[0]);
        this.limit = limit;
        count = 0;
        this.source = source;
    }

    /**
     * count is kept as it is, so raising the limit after it has been reached lets reads continue
     * from where they stopped.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public synchronized int read() {
        int b;
        if (count < limit) {
            b = source.read();
            if (b != -1) {
                count++;
            }
        } else
            b = -1;
        return b;
    }

    @Override
    public int read(byte[] b) throws java.io.IOException {
        return read(b, 0, b.length);
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        int v = -1;

        // Make sure we arent trying to read too much.
        if (count + len <= limit) {
            // non-error, non-eof
            v = source.read(b, off, len);
            if (v != 0 && (v != -1))
                count += len;
        } else {
            // For a request that crosses the limit: if nothing remains, return end of stream
            // without touching the source; otherwise read only limit minus count bytes. For
            // example, with limit 10, count 7 and len 5, at most 3 bytes are read and count
            // becomes 10.
            if (count >= limit)
                return -1;
            // Calculate the correct length
            v = source.read(b, off, limit - count);

            // Update the byte counters
            if (v != 0 && v != -1)
                count = limit;
        }
        return v;
    }

    @Override
    public long skip(long n) {
        long v;
        // Skips are clamped the same way, and count grows by the number of bytes the source
        // actually skipped.
        if (count + n <= limit) {
            v = source.skip(n);
            count += (int) v;
        } else {
            v = source.skip((long) (limit - count));
            count += (int) v;
        }
        return v;
    }

    @Override
    public synchronized int available() {
        // Never reports more than the bytes still allowed under the limit.
        return Math.min(limit - count, source.available());
    }
}
