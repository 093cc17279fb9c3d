/*
 * Wraps a stream so reads begin after a skipped offset and end after a fixed number of bytes. The
 * constructor skips right away and keeps any IOException, which every later read() call rethrows.
 * A length of -1 leaves reads unbounded, and close() closes the wrapped stream only when
 * closeSource is set.
 */
package IxriRo;

import java.io.IOException;
import java.io.InputStream;

class BoundedInputStream extends InputStream {
    private InputStream source;
    private long remaining;
    private IOException skipError = null;
    private boolean closeSource = true;

    BoundedInputStream(InputStream source, long offset, long length, boolean closeSource) {
        this.source = source;
        try {
            source.skipNBytes(offset);
        } catch (IOException ex) {
            this.skipError = ex;
        }

        this.remaining = length;
        this.closeSource = closeSource;
    }

    @Override
    public int read() throws IOException {
        if (this.skipError != null) {
            throw this.skipError;
        } else if (this.remaining == -1L) {
            // -1 means no length limit
            int value = this.source.read();
            return value;
        } else if (this.remaining > 0L) {
            // The count drops before the source is read, so a source that ends early still uses up
            // one unit.
            --this.remaining;
            int value = this.source.read();
            return value;
        } else {
            return -1;
        }
    }

    @Override
    public void close() throws IOException {
        if (this.closeSource) {
            this.source.close();
        }
    }
}
