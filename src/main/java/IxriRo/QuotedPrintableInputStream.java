/*
 * Encodes a raw byte stream into quoted-printable text as it is read. Bytes pulled from the source
 * are escaped into a line buffer, and finished lines move into a 16384-byte output buffer that the
 * read methods drain. fillBuffer runs only once that buffer is empty and stops near its end,
 * keeping the next unencoded byte in pendingByte. flushLine ends each line with CRLF, splits lines
 * over 76 bytes with a soft break and escapes a trailing space or tab.
 */
package IxriRo;

import java.io.IOException;
import java.io.InputStream;

public class QuotedPrintableInputStream extends InputStream {

    private static final byte[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Encoded output waiting to be read; bufferPos is the next byte to hand out and bufferCount
     * how many remain.
     */
    private byte[] buffer = new byte[16384];
    private int bufferPos = 0;
    private int bufferCount = 0;

    /**
     * A source byte already read but not yet encoded, or -1 for none.
     */
    private int pendingByte = -1;

    /**
     * Encoded bytes of the current line; it peaks at 79, since a flush happens as soon as it
     * passes 76 and one input byte adds at most 3.
     */
    private byte[] lineBuffer = new byte[128];
    private int lineLength = 0;

    private InputStream source = null;

    public QuotedPrintableInputStream(InputStream source) {
        this.source = source;
    }

    // Overrides

    @Override
    public int read(byte[] buffer, int start, int size) throws IOException {
        // Refills only when everything buffered has been handed out; bufferPos returns to 0
        // because fillBuffer appends from bufferCount.
        if (bufferCount == 0) {
            bufferPos = 0;

            fillBuffer();

            if (bufferCount == 0) {
                return -1;
            }
        }

        // May return fewer bytes than asked, e.g. 100 buffered and size 4096 gives 100; with more
        // buffered than size, the rest waits for the next call.
        int numRead = (bufferCount > size) ? size : bufferCount;
        System.arraycopy(this.buffer, bufferPos, buffer, start, numRead);

        bufferPos += numRead;
        bufferCount -= numRead;

        return numRead;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read() throws IOException {
        if (bufferCount == 0) {
            bufferPos = 0;
            fillBuffer();

            if (bufferCount == 0) {
                return -1;
            }
        }

        bufferCount--;
        // Masked to 0..255 so a byte above 127 is never returned negative and mistaken for -1.
        return ((int) buffer[bufferPos++] & 0xff);
    }

    @Override
    public void close() throws IOException {
        // Closing this stream also closes the source.
        source.close();
    }

    // Private

    private void flushLine() throws IOException {
        // Default split: 75 bytes plus the '=' soft break make a 76-byte line.
        int lineStart = 75;

        // Line too long: emit part of it followed by a soft line break

        if (lineLength > 76) {
            // Moves the split back to an escape that starts at 73 or 74, so no =XX is cut. For
            // example, an escape at 74 gives a 74-byte line.
            for (int k = 73; k < (lineLength - 2) && k < lineStart; k++) {
                if (lineBuffer[k] == '=') {
                    lineStart = k;
                    break;
                }
            }

            // The first lineStart bytes go out, then '=', and the remainder shifts to the front of
            // lineBuffer, e.g. 79 bytes without an escape at 73 or 74 leave 4.
            System.arraycopy(lineBuffer, 0, buffer, bufferCount, lineStart);

            bufferCount += lineStart;
            lineLength -= lineStart;

            buffer[bufferCount++] = '=';

            System.arraycopy(lineBuffer, lineStart, lineBuffer, 0, lineLength);

        }

        // Whole line fits; trailing whitespace gets encoded

        else if (lineLength > 0) {
            System.arraycopy(lineBuffer, 0, buffer, bufferCount, lineLength);

            bufferCount += lineLength;
            lineLength = 0;

            // A space or tab at the end is replaced by its escape, growing the line by two, e.g.
            // 0x20 becomes =20.
            byte lastByte = this.buffer[bufferCount - 1];

            if (lastByte == 0x20 || lastByte == 0x09) {
                buffer[bufferCount - 1] = '=';
                buffer[bufferCount++] = HEX_DIGITS[lastByte >> 4 & 0xf];
                buffer[bufferCount++] = HEX_DIGITS[lastByte & 0xf];
            }
        }

        // Every call ends with CRLF, so a bare input CRLF with nothing before it yields just CRLF.
        buffer[bufferCount++] = '\r';
        buffer[bufferCount++] = '\n';
    }

    private void fillBuffer() throws IOException {
        int current = -1;
        int readAhead = -1;

        // Resumes with the byte saved when the previous call stopped early.
        if (pendingByte == -1) {
            current = source.read();
        }
        else {
            current = pendingByte;
            pendingByte = -1;
        }

        while (current != -1) {
            // A CR without a following LF is encoded like any other byte. The byte read ahead is
            // kept in readAhead for the next pass.
            if (current == '\r' && ((readAhead = source.read()) == '\n')) {
                // An input CRLF is a hard line break: the line is flushed and neither byte is
                // encoded.
                flushLine();

                readAhead = -1;
                current = source.read();

                // Stops once more than 16284 bytes are buffered; one flush adds at most 80 (76
                // bytes, 2 for a trailing-space escape, CRLF), so writes stay inside the array.
                if ((bufferCount > (16384 - 100))) {
                    pendingByte = current;
                    break;
                }

                continue;
            }

            // Printable ASCII 32 to 126 except '=', plus tab, is copied as is; everything else
            // becomes =XX, e.g. '=' gives =3D and 0x0A gives =0A.
            if ((current >= 32 && current <= 60) || (current >= 62 && current <= 126) || (current == 0x09)) {
                lineBuffer[lineLength++] = (byte)current;
            }
            else {
                lineBuffer[lineLength++] = '=';
                lineBuffer[lineLength++] = HEX_DIGITS[current >> 4 & 0xf];
                lineBuffer[lineLength++] = HEX_DIGITS[current & 0xf];
            }

            if (lineLength > 76) {
                flushLine();
            }

            // Uses the byte read ahead by the CR check, if any.
            if (readAhead == -1) {
                current = source.read();
            }
            else {
                current = readAhead;
                readAhead = -1;
            }

            if ((bufferCount > (16384 - 100))) {
                pendingByte = current;
                break;
            }
        }

        // At end of input the last partial line goes out without CRLF; a paused call, with a byte
        // pending, keeps the line for later.
        if (pendingByte == -1 && lineLength > 0) {
            System.arraycopy(lineBuffer, 0, buffer, bufferCount, lineLength);

            bufferCount += lineLength;
            lineLength = 0;
        }
    }
}
