package IxriRo;

/** A growable byte array that is appended to, read whole, and cleared. */
public class ByteQueue {
    private byte[] buf;
    private int size;

    public ByteQueue() {
        buf = new byte[64];
    }

    public ByteQueue(byte[] data) {
        buf = data == null ? new byte[0] : data.clone();
        size = buf.length;
    }

    private void ensure(int more) {
        if (size + more > buf.length) {
            byte[] b = new byte[Math.max(buf.length * 2, size + more + 16)];
            System.arraycopy(buf, 0, b, 0, size);
            buf = b;
        }
    }

    public void append(byte[] data, int offset, int count) {
        ensure(count);
        System.arraycopy(data, offset, buf, size, count);
        size += count;
    }

    public void append(byte[] data) { append(data, 0, data.length); }
    public void write(byte[] data) { append(data, 0, data.length); }

    /** Appends data[from..to). */
    public void appendRange(byte[] data, int from, int to) { append(data, from, to - from); }

    public void add(byte b) {
        ensure(1);
        buf[size++] = b;
    }

    public void replace(byte[] data) {
        clear();
        append(data);
    }

    public int size() { return size; }
    public int length() { return size; }
    public void clear() { size = 0; }
    /** The backing array; the contents are its first size() bytes. */
    public byte[] getBuffer() { return buf; }
    public byte[] toByteArray() { return DataUtil.copyOf(buf, 0, size); }
    public byte[] toBinary() { return toByteArray(); }

    public String toHexString() {
        return StringUtils.toHex(toByteArray());
    }

    public static boolean equal(byte[] a, byte[] b) {
        return bytesEqual(a, b);
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return java.security.MessageDigest.isEqual(a, b);
    }

    // Added for formats (QuotedPrintableDecoder, TempBackedStream, GrowableBuffer, RosettaNetMessage).
    public void write(byte[] data, int offset, int count) { append(data, offset, count); }
    public void writeBytes(byte[] data, int offset, int count) { append(data, offset, count); }
    public void appendBytes(byte[] data) { append(data, 0, data.length); }
    public void writeByte(byte b) { add(b); }
    public void appendByte(byte b) { add(b); }
    public void append(byte b) { add(b); }
    public byte get(int index) { return buf[index]; }
    /** A copy of the bytes from..to (to excluded). */
    public byte[] copyRange(int from, int to) { return DataUtil.copyOf(buf, from, to - from); }
    public byte[] getRange(int from, int to) { return copyRange(from, to); }
    public byte[] toArray() { return toByteArray(); }

    /** Appends the UTF-8 bytes of a string (net's StunMessage). */
    public void append(String s) { append(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

    /** A copy of count bytes from offset, left in the queue. */
    public byte[] peek(int offset, int count) { return DataUtil.copyOf(buf, offset, count); }

    /** Drops count bytes from offset. */
    public void remove(int offset, int count) {
        System.arraycopy(buf, offset + count, buf, offset, size - offset - count);
        size -= count;
    }
}
