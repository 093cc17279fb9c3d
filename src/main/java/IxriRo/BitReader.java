/*
 * Reads little-endian bit fields from a fixed 64 KB byte buffer that fill refills from a stream.
 * fill first compacts, which moves the unread bytes to the front and keeps only the bit offset
 * within the first byte. readBits and alignTo then advance one shared bit cursor over that data.
 */
package IxriRo;

import java.io.IOException;
import java.io.InputStream;

class BitReader {
    byte[] buffer = new byte[65536];
    int bitPosition = 0;
    int byteCount = 0;

    public BitReader() {
    }

    public void compact() {
        int consumedBytes = this.bitPosition / 8;
        this.byteCount -= consumedBytes;
        System.arraycopy(this.buffer, consumedBytes, this.buffer, 0, this.byteCount);
        this.bitPosition %= 8;
    }

    public boolean hasBits(int alignment) {
        // The limit is the last whole multiple of alignment bytes, in bits. For example, byteCount
        // 10 and alignment 4 give 8 bytes, or 64 bits.
        int limit = this.byteCount / alignment * alignment << 3;
        return this.bitPosition >= limit;
    }

    public int fill(InputStream stream) throws IOException {
        this.compact();
        int read = stream.read(this.buffer, this.byteCount, this.buffer.length - this.byteCount - 1);
        if(read > 0) {
            this.byteCount += read;
        }

        return read;
    }

    public int bitsAvailable() {
        // For example, bitPosition 13 and byteCount 4 give (4-1)*8-5 = 19, which equals 32-13.
        return (this.byteCount - this.bitPosition / 8) * 8 - this.bitPosition % 8;
    }

    public int readBits(int count) {
        int byteIndex = this.bitPosition / 8;
        // Takes a 24-bit window from three bytes, so count plus the bit offset must fit in 24
        // bits.
        int window = (255 & this.buffer[byteIndex]) | (255 & this.buffer[byteIndex + 1]) << 8 | (255 & this.buffer[byteIndex + 2]) << 16;
        // For example, position 10 and count 5 read byte 1 onward, shift by 2 and mask 0x1F.
        int value = (window >> this.bitPosition % 8) & ~(-1 << count);
        this.bitPosition += count;
        return value;
    }

    public void alignTo(int bytes) {
        int bits = bytes * 8;
        // Rounds up to a multiple of bytes*8. For example, 13 with one byte gives 16, while 16 and
        // 0 stay unchanged.
        this.bitPosition = this.bitPosition - 1 + bits - (this.bitPosition - 1 + bits) % bits;
    }
}
