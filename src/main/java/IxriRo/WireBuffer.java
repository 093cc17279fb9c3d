package IxriRo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * A growable big-endian byte buffer with a read position: the SSH wire format (uint32, string and
 * blob with a 32-bit length, boolean, mpint bytes) and the 8/16-bit fields of other protocols.
 * Writes append at the end; reads advance the position from 0.
 */
public class WireBuffer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private byte[] buf;
    int length;
    private int pos;

    public WireBuffer() {
        buf = new byte[64];
    }

    /** Reads the given bytes (not copied). */
    public WireBuffer(byte[] data) {
        buf = data == null ? new byte[0] : data;
        length = buf.length;
    }

    private static Charset charset(String name) {
        if (name == null || name.length() == 0 || name.equalsIgnoreCase("UTF8")) {
            return StandardCharsets.UTF_8;
        }
        return Charset.forName(name);
    }

    private void ensure(int more) {
        if (length + more > buf.length) {
            byte[] b = new byte[Math.max(buf.length * 2, length + more + 16)];
            System.arraycopy(buf, 0, b, 0, length);
            buf = b;
        }
    }

    private void need(int n) {
        if (n < 0 || n > length - pos) {
            throw new ProtocolException(1015, "Malformed packet: needed " + n + " bytes at " + pos + " of " + length + ".");
        }
    }

    // ----- writing

    public WireBuffer writeRaw(byte[] data) { return writeRaw(data, 0, data.length); }

    public WireBuffer writeRaw(byte[] data, int offset, int count) {
        ensure(count);
        System.arraycopy(data, offset, buf, length, count);
        length += count;
        return this;
    }

    public WireBuffer append(byte[] data) { return writeRaw(data); }

    public WireBuffer writeRandom(int count) {
        byte[] b = new byte[count];
        RANDOM.nextBytes(b);
        return writeRaw(b);
    }

    public WireBuffer writeByte(byte b) {
        ensure(1);
        buf[length++] = b;
        return this;
    }

    public WireBuffer writeByte(int b) { return writeByte((byte) b); }
    public WireBuffer writeUInt8(int b) { return writeByte((byte) b); }
    public WireBuffer writeUint8(int b) { return writeByte((byte) b); }
    public WireBuffer writeBoolean(boolean b) { return writeByte((byte) (b ? 1 : 0)); }

    public WireBuffer writeShort(int n) {
        writeByte((byte) (n >>> 8));
        return writeByte((byte) n);
    }

    public WireBuffer writeUInt16(int n) { return writeShort(n); }

    public WireBuffer writeInt(int n) {
        ensure(4);
        DataUtil.writeNumber(n, buf, length, 4);
        length += 4;
        return this;
    }

    public WireBuffer writeUInt32(int n) { return writeInt(n); }
    public WireBuffer writeUInt32(long n) { return writeInt((int) n); }

    public WireBuffer writeLong(long n) {
        ensure(8);
        DataUtil.writeNumber(n, buf, length, 8);
        length += 8;
        return this;
    }

    /** A string with a 32-bit length (an SSH "string"). */
    public WireBuffer writeBlob(byte[] data) { return writeBlob(data, 0, data.length); }

    public WireBuffer writeBlob(byte[] data, int offset, int count) {
        writeInt(count);
        return writeRaw(data, offset, count);
    }

    public WireBuffer writeBytes(byte[] data) { return writeBlob(data); }
    public WireBuffer writeBytes(byte[] data, int offset, int count) { return writeBlob(data, offset, count); }
    public WireBuffer writeData(byte[] data, int offset, int count) { return writeBlob(data, offset, count); }
    /** Bytes as they are (no length): the SSH files build signed data and hash replies with it. */
    public WireBuffer writeString(byte[] data) { return writeRaw(data); }
    public WireBuffer writeString(String s) { return writeBlob(s.getBytes(StandardCharsets.UTF_8)); }
    public WireBuffer writeString(String s, String charset) { return writeBlob(s.getBytes(charset(charset))); }
    public WireBuffer writeStringAs(String s, String charset) { return writeString(s, charset); }
    public WireBuffer writeEncodedString(String s, String charset) { return writeString(s, charset); }
    public WireBuffer writeText(String s) { return writeString(s); }
    public WireBuffer writeByteString(byte[] data) { return writeBlob(data); }
    public WireBuffer writeByteStringRange(byte[] data, int offset, int count) { return writeBlob(data, offset, count); }
    public WireBuffer writeByteValue(int b) { return writeByte((byte) b); }

    /** Overwrites the 32-bit number at an absolute index (a length or id written up front). */
    public void putInt(int index, long value) { DataUtil.writeNumber(value, buf, index, 4); }
    public void putUInt32(int index, long value) { putInt(index, value); }

    // ----- reading

    public byte readByte() {
        need(1);
        return buf[pos++];
    }

    public int readUInt8() { return readByte() & 0xFF; }
    public boolean readBoolean() { return readByte() != 0; }

    public int readShort() {
        need(2);
        int n = DataUtil.readNumber(buf, pos, 2);
        pos += 2;
        return n;
    }

    public int readUInt16() { return readShort(); }

    public int readInt() {
        need(4);
        int n = DataUtil.readNumber(buf, pos, 4);
        pos += 4;
        return n;
    }

    public int readSize() { return readInt(); }

    /** An unsigned number of the given byte count. */
    public long readUnsigned(int bytes) {
        need(bytes);
        long n = ByteCodec.toLong(buf, pos, bytes);
        pos += bytes;
        return n;
    }

    public long readLong() { return readUnsigned(8); }

    /** count raw bytes. */
    public byte[] readBytes(int count) {
        need(count);
        byte[] b = DataUtil.copyOf(buf, pos, count);
        pos += count;
        return b;
    }

    public byte[] readBytesN(int count) { return readBytes(count); }

    /** A string with a 32-bit length, as bytes. */
    public byte[] readBlob() {
        int n = readInt();
        return readBytes(n);
    }

    public byte[] readBytes() { return readBlob(); }
    public byte[] readStringBytes() { return readBlob(); }
    public byte[] readByteString() { return readBlob(); }

    /** Reads count raw bytes into dest. */
    public void readInto(byte[] dest, int offset, int count) {
        need(count);
        System.arraycopy(buf, pos, dest, offset, count);
        pos += count;
    }

    public void read(byte[] dest, int offset, int count) { readInto(dest, offset, count); }
    public String readString() { return new String(readBlob(), StandardCharsets.UTF_8); }
    public String readString(String charset) { return new String(readBlob(), charset(charset)); }
    public String readStringAs(String charset) { return readString(charset); }
    public String readEncodedString(String charset) { return readString(charset); }

    public void skip(int count) {
        need(count);
        pos += count;
    }

    /** Skips one string. */
    public void skip() { skip(readInt()); }

    // ----- position and contents

    public int getPosition() { return pos; }
    /** Back to the start. */
    public void rewind() { pos = 0; }
    /** Steps over the message type byte at the position, to the start of the message's fields. */
    public void resetPosition() { skip(1); }
    public byte[] array() { return buf; }
    public byte[] copyBytes(int offset, int count) { return copyRange(offset, count); }
    public int position() { return pos; }
    public void setPosition(int p) { pos = p; }
    public int getLength() { return length; }
    public int length() { return length; }
    public int remaining() { return length - pos; }
    /** The backing array; the contents are its first getLength() bytes. */
    public byte[] getBuffer() { return buf; }
    public byte[] toByteArray() { return DataUtil.copyOf(buf, 0, length); }
    public byte[] getBytesFrom(int offset) { return DataUtil.copyOf(buf, offset, length - offset); }
    public byte[] getPayloadFrom(int offset) { return getBytesFrom(offset); }
    public byte[] copyRange(int offset, int count) { return DataUtil.copyOf(buf, offset, count); }

    public void copyTo(int offset, int count, byte[] dest, int destOffset) {
        System.arraycopy(buf, offset, dest, destOffset, count);
    }

    public byte byteAt(int index) { return buf[index]; }
    public byte getByte(int index) { return buf[index]; }
    /** The 32-bit number at an absolute index, position unchanged. */
    public int getIntAt(int index) { return DataUtil.readNumber(buf, index, 4); }
    public int getInt(int index) { return getIntAt(index); }
    public int peekInt(int index) { return getIntAt(index); }

    // ----- raw forms used by the net part (TLS, STUN, HTTP/2, MQTT): no length prefixes

    /** An empty buffer with room for capacity bytes. */
    public WireBuffer(int capacity) {
        buf = new byte[Math.max(capacity, 16)];
    }

    public WireBuffer write(byte[] data) { return writeRaw(data); }
    public WireBuffer write(byte[] data, int offset, int count) { return writeRaw(data, offset, count); }
    public WireBuffer append(byte b) { return writeByte(b); }
    public WireBuffer writeUnsignedByte(int b) { return writeByte((byte) b); }
    public WireBuffer writeUnsignedShort(int n) { return writeShort(n); }
    public WireBuffer writeUnsignedInt(long n) { return writeInt((int) n); }
    public int readUnsignedByte() { return readUInt8(); }
    public int readUnsignedShort() { return readShort() & 0xFFFF; }
    /** The byte at an absolute index, position unchanged. */
    public byte peek(int index) { return buf[index]; }
    public byte[] readRemaining() { return readBytes(remaining()); }
    public int size() { return length; }
    public int available() { return remaining(); }
    public byte[] getBytes(int offset, int count) { return copyRange(offset, count); }
    /** Overwrites the 16-bit number at index (an int value). */
    public void writeAt(int index, int value) { DataUtil.writeNumber(value, buf, index, 2); }
    /** Overwrites the 32-bit number at index (a long value). */
    public void writeAt(int index, long value) { putInt(index, value); }
    /** Empties the buffer. */
    public void reset() { length = 0; pos = 0; }

    // ----- (bytes) members of further callers
    /**
     * Reads a copy of count bytes of data from offset; positions count from that offset (callers
     * advance their own cursor by getPosition()), and receive buffers may be reused at once.
     */
    public WireBuffer(byte[] data, int offset, int count) {
        buf = java.util.Arrays.copyOfRange(data, offset, offset + count);
        pos = 0;
        length = count;
    }
    /** Replaces the content with data (not copied) and reads it from the start. */
    public void load(byte[] data) { buf = data; length = data.length; pos = 0; }
    public WireBuffer appendByte(byte b) { return writeByte(b); }
    public WireBuffer appendShort(int n) { return writeShort(n); }
    public WireBuffer appendUnsignedInt(long n) { return writeInt((int) n); }
    public WireBuffer appendBytes(byte[] data) { return writeRaw(data); }
    public WireBuffer appendBytesRange(byte[] data, int offset, int count) { return writeRaw(data, offset, count); }
    /** The 16-bit number at index, unsigned; the position does not move. */
    public int readUnsignedShort(int index) { return DataUtil.readNumber(buf, index, 2) & 0xFFFF; }
    /** The 32-bit number at index, unsigned; the position does not move. */
    public long readUnsignedInt(int index) { return DataUtil.readNumber(buf, index, 4) & 0xFFFFFFFFL; }
    public byte[] slice(int offset, int count) { return copyRange(offset, count); }
    public void writeShortAt(int index, long value) { writeAt(index, (int) value); }
    /** Overwrites the 32-bit number at index. */
    public void setInt(int index, int value) { writeAt(index, (long) value); }
    /** A one-byte field tag of a tag/value list. */
    public WireBuffer writeTag(int tag) { return writeByte((byte) tag); }
    public int readTag() { return readUInt8(); }
    /** A 32-bit field value of a tag/value list. */
    public WireBuffer writeValue(int value) { return writeInt(value); }
    public int readValue() { return readInt(); }
}
