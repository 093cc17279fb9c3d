/*
 * Buffers packet data in a 131072-byte array for both directions. Reads refill it through the
 * fillBuffer hook, which can pull body bytes from the source with readFromSource. Writes fill it
 * until the flushChunk hook, and writeChunk sends a one-time record header and the data to the
 * sink. In new format, output goes out as length-prefixed pieces, with the remaining tail sent by
 * finish. On input, readFromSource tracks each piece's remaining length and reads the next header
 * when a piece runs out. readFromSource fails with error 105 when no source is set.
 */
package IxriRo;

abstract class StreamedPacket extends BasePacket implements PacketInputStream, PacketOutputStream {
    /**
     * Bytes left in the current input piece; -1 means there is no length bound.
     */
    private long limit;
    /**
     * Set when the last header read had a partial length, meaning more pieces follow.
     */
    private boolean finalFlag;
    private PacketInputStream source;
    /**
     * True until writeChunk has sent the record header.
     */
    private boolean headerPending;
    private PacketOutputStream sink;
    protected byte[] buffer;
    protected int readPos;
    protected int writePos;
    /**
     * New-format output not yet written: the header bytes plus data beyond the last full
     * 131072-byte piece.
     */
    private ByteTextBuffer pending;

    public StreamedPacket() {
        this.buffer = new byte[131072];
        this.limit = 0;
        this.finalFlag = false;
        this.source = null;
        this.headerPending = true;
        this.sink = null;
        this.readPos = 0;
        this.writePos = 0;
        this.pending = new ByteTextBuffer();
        this.pending.clear();
    }

    @Override
    public boolean canRead() {
        return true;
    }
    @Override
    public int read() throws ProtocolException {
        // Once all buffered bytes are consumed, fillBuffer is asked for more; writePos 0
        // afterwards means the end of input.
        if (readPos >= writePos) {
            fillBuffer();
            if (writePos == 0) {
                return -1;
            }
        }
        return buffer[readPos++] & 255;
    }

    @Override
    public int readInto(byte[] dest, int len) throws ProtocolException {
        // The first byte goes through read(), so end of input returns -1 rather than 0. After
        // that, end of input returns the count read so far.
        int first = read();
        if (first == -1) {
            return first;
        }
        dest[0] = (byte) first;
        int count = 1;
        len--;
        while (len > 0) {
            if (readPos >= writePos) {
                fillBuffer();
                if (writePos == 0) {
                    return count;
                }
            }
            // Copies the smaller of the bytes still wanted and the bytes buffered. For example,
            // len 10 with 4 buffered copies 4, then refills on the next pass.
            int tlen = len < writePos - readPos ? len : writePos - readPos;
            CipherUtil.arrayCopy(buffer, readPos, dest, count, tlen);
            len -= tlen;
            readPos += tlen;
            count += tlen;
        }
        return count;
    }

    /**
     * Rewinds reading to the buffer start without touching writePos, so the buffered bytes can be
     * read again.
     */
    public void reset() {
        this.readPos = 0;
    }

    @Override
    public void write(byte[] data, int len) throws ProtocolException {
        int off = 0;
        while (len > 0) {
            // Each pass copies at most the free space. For example, 200000 bytes into an empty
            // buffer copy 131072 first and the rest after a flush.
            if (writePos >= 131072) {
                flushBuffer();
            }
            int cl = CipherUtil.min(len, 131072 - writePos);
            CipherUtil.arrayCopy(data, off, buffer, writePos, cl);
            writePos += cl;
            off += cl;
            len -= cl;
        }
    }

    @Override
    public void flushBuffer() throws ProtocolException {
        // The subclass hook emits the buffered chunk before the sink itself is flushed.
        flushChunk();
        this.sink.flushBuffer();
    }

    @Override
    public void finish(boolean sendHeader) throws ProtocolException {
        // Order matters. Flush the buffered data, run the afterFinish hook, send the queued
        // new-format tail with its length prefix, and finish the sink only when sendHeader is
        // set.
        flushBuffer();
        afterFinish();
        if (this.pending.length() > 0) {
            ByteTextBuffer ef = new ByteTextBuffer();
            BasePacket.writeLength(ef, this.pending.length(), false);
            this.sink.write(ef.getBytes(), ef.length());
            this.sink.write(this.pending.getBytes(), this.pending.length());
            this.pending.clear();
        }
        if (sendHeader) {
            this.sink.finish(sendHeader);
        }
    }

    protected abstract void fillBuffer() throws ProtocolException;

    public abstract int getAvailable();

    protected int readFromSource(byte[] dest, int n) throws ProtocolException {
        int bytes = n;
        if (this.source == null) {
            throw new ProtocolException(105, CipherUtil.getErrorMessage(105));
        }
        // In a continuing new-format series, an exhausted piece (limit 0) means the next piece
        // header must be read first.
        while (isFinal() && getLimit() == 0) {
            readRecordHeader();
        }
        // A non-negative limit caps the request, so n 4096 with 100 left reads at most 100. A
        // limit of 0 yields -1.
        if (getLimit() >= 0) {
            bytes = n < getLimit() ? n : (int) getLimit();
        }
        if (bytes <= 0) {
            return -1;
        }
        int read = this.source.readInto(dest, bytes);
        if (read < 0) {
            return read;
        }
        // The limit shrinks by the bytes read, and reaching 0 reads the next header at once.
        if (getLimit() >= 0) {
            setLimit(getLimit() - read);
            if (getLimit() == 0) {
                readRecordHeader();
            }
        }
        return read;
    }

    public void setLimit(long limit) {
        // Any negative value is normalized to -1, the unbounded marker.
        if (limit < 0) {
            limit = -1;
        }
        this.limit = limit;
    }

    public void setFinal(boolean fin) {
        this.finalFlag = fin;
    }

    protected long getLimit() {
        return this.limit;
    }

    protected boolean isFinal() {
        return this.finalFlag;
    }

    protected boolean hasSource() {
        return this.source != null;
    }

    protected boolean hasSink() {
        return this.sink != null;
    }

    public void setSource(PacketInputStream ais) {
        this.source = ais;
    }

    public void setSink(PacketOutputStream aos) {
        this.sink = aos;
    }

    protected abstract void flushChunk() throws ProtocolException;

    protected void afterFinish() throws ProtocolException {
    }

    protected void writeChunk(byte[] data, int len) throws ProtocolException {
        // The header is sent once, before the first chunk. In new format the header bytes are
        // queued with the data rather than written straight to the sink.
        if (this.headerPending) {
            ByteTextBuffer efh = new ByteTextBuffer();
            writeRecordHeader(efh);
            this.sink.write(efh.getBytes(), efh.length());
            this.pending.clear();
            if (isNewFormat()) {
                this.pending.append(getHeaderBytes(), getHeaderLength());
            } else {
                this.sink.write(getHeaderBytes(), getHeaderLength());
            }
            this.headerPending = false;
        }
        if (isNewFormat()) {
            this.pending.append(data, len);
            // Only whole 131072-byte pieces are written, each with a length prefix written in
            // partial mode. The remainder stays pending for the next call or for finish, which
            // prefixes it with a non-partial length.
            while (this.pending.length() > 131072) {
                ByteTextBuffer ef = new ByteTextBuffer();
                BasePacket.writeLength(ef, 131072, true);
                this.sink.write(ef.getBytes(), ef.length());
                this.sink.write(this.pending.getBytes(), 131072);
                this.pending.skip(131072);
            }
            return;
        } else {
            this.sink.write(data, len);
            return;
        }
    }

    private void readRecordHeader() throws ProtocolException {
        // Headers are parsed only for new-format input in a continuing series that has a source.
        if (!isNewFormat() || !isFinal() || !hasSource()) {
            return;
        }
        byte[] header = new byte[5];
        int offset = 0;
        int temp = this.source.read();
        if (temp < 0) {
            throw new ProtocolException(105, CipherUtil.getErrorMessage(105));
        }
        int i = offset + 1;
        header[offset] = (byte) temp;
        // The first byte tells how many length bytes follow. They are collected into the 5-byte
        // header, and the decoded length becomes the new limit.
        long n = readLength(header, isNewFormat(), true);
        while (n > 0) {
            int temp2 = this.source.read();
            if (temp2 < 0) {
                throw new ProtocolException(105, CipherUtil.getErrorMessage(105));
            }
            header[i++] = (byte) temp2;
            n--;
        }
        setLimit(readLength(header, isNewFormat(), false));
        // The flag stays set while more chunks follow: a partial length in the first header byte.
        setFinal(BasePacket.isPartialLength(header[0]));
    }

    private void writeRecordHeader(ByteTextBuffer header) {
        if (isNewFormat()) {
            // New format keeps 6 tag bits and sets bits 64 and 128, so tag 5 gives 197.
            // Otherwise it keeps 4 bits shifted by 2 plus 3 and 128, so tag 5 gives 151.
            header.appendByte((byte) ((getTag() & 63) | 64 | 128));
        } else {
            header.appendByte((byte) (((getTag() & 15) << 2) | 3 | 128));
        }
    }

}
