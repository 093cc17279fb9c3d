/*
 * Abstract byte source that decodes fixed-width integers, IEEE floats, decimals and strings in
 * either byte order. Subclasses supply the stream operations and `read`. Each instance reader asks
 * `readBuffered` for N bytes, which goes through `readInto` to the abstract `read`, and then
 * assembles the bytes into the value. Static helpers do the same decoding straight from a caller's
 * array at an offset. Reads of up to 128 bytes share one scratch buffer, so a returned chunk is
 * only valid until the next read on the same instance.
 */
package IxriRo;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;

public abstract class BinaryInput implements ReadableData {

    /**
     * Reads of this many bytes or fewer reuse `buffer`; longer reads get a fresh array from
     * `readBytes`.
     */
    private final int bufferSize = 128;
    /**
     * Shared scratch array. It is overwritten by every buffered read, so bytes taken from it must
     * be used before the next read.
     */
    private byte[] buffer = new byte[bufferSize];

    protected BinaryInput() {
    }

    public abstract void reset() throws IOException;

    public abstract void close() throws IOException;

    public abstract void skip(int offset) throws IOException;

    public abstract int available() throws IOException;

    @Override
    public abstract boolean isEof() throws IOException;

    public abstract void unread(int count) throws IOException;

    /**
     * Always fills from index 0 and returns whatever count `read` reports.
     */
    public int readInto(byte[] buf, int count) throws IOException {
        return read(buf, 0, count);
    }

    public abstract int read(byte[] buf, int offset, int count) throws IOException;

    /**
     * The `0xff` mask turns the signed byte into 0..255; byte -1 (0xFF) yields 255 instead of -1.
     */
    @Override
    public int readUByte() throws IOException {
        byte[] bytes = readBuffered(1);
        return (int) ((0xff & (int) bytes[0]));
    }

    /**
     * Little-endian: byte 0 is low. Bytes 0x34, 0x12 give 0x1234 (4660).
     */
    @Override
    public int readUShortLE() throws IOException {
        byte[] bytes = readBuffered(2);
        return (int) (
                ((0xff & (int) bytes[1]) << 8)
                        | (0xff & (int) bytes[0]));
    }

    @Override
    public int readU24LE() throws IOException {
        byte[] bs = readBuffered(3);
        return (int) (
                ((0xff & (int) bs[2]) << 16)
                        | ((0xff & (int) bs[1]) << 8)
                        | (0xff & (int) bs[0]));
    }

    /**
     * Each byte is masked before shifting. Without the mask, a byte such as 0x80 would sign-extend
     * to 0xFFFFFF80 and set every higher bit of the result.
     */
    @Override
    public int readIntLE() throws IOException {
        byte[] bs = readBuffered(4);
        return (int) (
                ((0xff & (int) bs[3]) << 24)
                        | ((0xff & (int) bs[2]) << 16)
                        | ((0xff & (int) bs[1]) << 8)
                        | (0xff & (int) bs[0]));
    }

    /**
     * Bytes are widened to long before shifting. A shift of 32 or more on an int is taken modulo
     * 32 and would land bytes 4..7 in the wrong place.
     */
    @Override
    public long readLongLE() throws IOException {
        byte[] bs = readBuffered(8);
        return (long) (
                ((0xff & (long) bs[7]) << 56)
                        | ((0xff & (long) bs[6]) << 48)
                        | ((0xff & (long) bs[5]) << 40)
                        | ((0xff & (long) bs[4]) << 32)
                        | ((0xff & (long) bs[3]) << 24)
                        | ((0xff & (long) bs[2]) << 16)
                        | ((0xff & (long) bs[1]) << 8)
                        | (0xff & (long) bs[0]));
    }

    @Override
    public float readFloatLE() throws IOException {
        return floatFromLEAt(readBuffered(4), 0);
    }

    @Override
    public double readDoubleLE() throws IOException {
        return doubleFromLEAt(readBuffered(8), 0);
    }

    /**
     * Big-endian: byte 0 is high. Bytes 0x12, 0x34 give 0x1234.
     */
    @Override
    public int readUShort() throws IOException {
        byte[] bytes = readBuffered(2);
        return (int) (
                ((0xff & (int) bytes[0]) << 8)
                        | (0xff & (int) bytes[1]));
    }

    @Override
    public int readU24() throws IOException {
        byte[] bs = readBuffered(3);
        return (int) (
                ((0xff & (int) bs[0]) << 16)
                        | ((0xff & (int) bs[1]) << 8)
                        | (0xff & (int) bs[2]));
    }

    @Override
    public int readInt() throws IOException {
        byte[] bs = readBuffered(4);
        return (int) (
                ((0xff & (int) bs[0]) << 24)
                        | ((0xff & (int) bs[1]) << 16)
                        | ((0xff & (int) bs[2]) << 8)
                        | (0xff & (int) bs[3]));
    }

    @Override
    public long readLong() throws IOException {
        byte[] bs = readBuffered(8);
        return (long) (
                ((0xff & (long) bs[0]) << 56)
                        | ((0xff & (long) bs[1]) << 48)
                        | ((0xff & (long) bs[2]) << 40)
                        | ((0xff & (long) bs[3]) << 32)
                        | ((0xff & (long) bs[4]) << 24)
                        | ((0xff & (long) bs[5]) << 16)
                        | ((0xff & (long) bs[6]) << 8)
                        | (0xff & (long) bs[7]));
    }

    @Override
    public float readFloat() throws IOException {
        return floatFromBEAt(readBuffered(4), 0);
    }

    @Override
    public double readDouble() throws IOException {
        return doubleFromBEAt(readBuffered(8), 0);
    }

    /**
     * Reads `uword` bytes one at a time and places byte i at bit 8*i, so it is little-endian.
     * Bytes 01 02 03 with `uword` 3 give 0x030201, and `uword` 0 returns 0 without reading.
     */
    public int readIntN(int uword) throws IOException {
        int value = 0;
        int i = 0;
        while (uword-- > 0) {
            value = (int) (value | readUByte() << 8 * i++);
        }
        return value;
    }

    /**
     * Allocates a new array rather than using the shared buffer, so the caller may keep the
     * result.
     */
    @Override
    public byte[] readBytes(int count) throws IOException {
        byte[] buf = new byte[count];
        readInto(buf, count);
        return buf;
    }

    /**
     * Decodes directly from the chunk `readBuffered` returns. The String constructor copies the
     * bytes, so later reuse of the shared buffer does not affect the result.
     */
    @Override
    public String readString(int count, Charset charset) throws IOException {
        return decodeString(readBuffered(count), 0, count, charset);
    }

    public static float floatFromLE(byte[] bytes) throws IOException {
        return floatFromLEAt(bytes, 0);
    }

    /**
     * Reassembles four little-endian bytes into int bits and reinterprets them. For example, 00 00
     * 80 3F becomes 0x3F800000, which is 1.0f.
     */
    public static float floatFromLEAt(byte[] bytes, int offset) throws IOException {
        float temp = Float.intBitsToFloat(
                (((0xff & (int) bytes[3 + offset]) << 24)
                        | ((0xff & (int) bytes[2 + offset]) << 16)
                        | ((0xff & (int) bytes[1 + offset]) << 8)
                        | (0xff & (int) bytes[0 + offset])));
        return temp;
    }

    public static float floatFromBE(byte[] bytes) throws IOException {
        return floatFromBEAt(bytes, 0);
    }

    /**
     * Same as `floatFromLEAt`, but with byte `offset` as the high byte. So 3F 80 00 00 is 1.0f.
     */
    public static float floatFromBEAt(byte[] bytes, int offset) throws IOException {
        float temp = Float.intBitsToFloat(
                (((0xff & (int) bytes[0 + offset]) << 24)
                        | ((0xff & (int) bytes[1 + offset]) << 16)
                        | ((0xff & (int) bytes[2 + offset]) << 8)
                        | (0xff & (int) bytes[3 + offset])));
        return temp;
    }

    public static double doubleFromLE(byte[] bytes) throws IOException {
        return doubleFromLEAt(bytes, 0);
    }

    public static double doubleFromLEAt(byte[] bytes, int offset) throws IOException {
        double atDouble = Double.longBitsToDouble(
                (((0xff & (long) bytes[7 + offset]) << 56)
                        | ((0xff & (long) bytes[6 + offset]) << 48)
                        | ((0xff & (long) bytes[5 + offset]) << 40)
                        | ((0xff & (long) bytes[4 + offset]) << 32)
                        | ((0xff & (long) bytes[3 + offset]) << 24)
                        | ((0xff & (long) bytes[2 + offset]) << 16)
                        | ((0xff & (long) bytes[1 + offset]) << 8)
                        | (0xff & (long) bytes[0 + offset])));
        return atDouble;
    }

    public static double doubleFromBE(byte[] bytes) throws IOException {
        return doubleFromBEAt(bytes, 0);
    }

    /**
     * Big-endian 64-bit reinterpretation. For example, 3F F0 00 00 00 00 00 00 becomes
     * 0x3FF0000000000000, which is 1.0.
     */
    public static double doubleFromBEAt(byte[] bytes, int offset) throws IOException {
        double atDouble = Double.longBitsToDouble(
                (((0xff & (long) bytes[0 + offset]) << 56)
                        | ((0xff & (long) bytes[1 + offset]) << 48)
                        | ((0xff & (long) bytes[2 + offset]) << 40)
                        | ((0xff & (long) bytes[3 + offset]) << 32)
                        | ((0xff & (long) bytes[4 + offset]) << 24)
                        | ((0xff & (long) bytes[5 + offset]) << 16)
                        | ((0xff & (long) bytes[6 + offset]) << 8)
                        | (0xff & (long) bytes[7 + offset])));
        return atDouble;
    }

    /**
     * Like every `...At` helper, this reads from `offset` up to `offset + width - 1` and throws
     * `ArrayIndexOutOfBoundsException` if that runs past the array.
     */
    public static int unsignedByteAt(byte[] bytes, int offset) throws IOException {
        return (int) (0xff & (int) bytes[offset]);
    }

    public static int unsignedShortLEAt(byte[] bytes, int offset) throws IOException {
        return (int) (((0xff & (int) bytes[1 + offset]) << 8)
                | (0xff & (int) bytes[0 + offset]));
    }

    public static int unsignedU24LEAt(byte[] bytes, int offset) throws IOException {
        return (int) (((0xff & (int) bytes[2 + offset]) << 16)
                | ((0xff & (int) bytes[1 + offset]) << 8)
                | (0xff & (int) bytes[0 + offset]));
    }

    public static int intLEAt(byte[] bytes, int offset) throws IOException {
        return (int) (((0xff & (int) bytes[3 + offset]) << 24)
                | ((0xff & (int) bytes[2 + offset]) << 16)
                | ((0xff & (int) bytes[1 + offset]) << 8)
                | (0xff & (int) bytes[0 + offset]));
    }

    public static long longLEAt(byte[] bytes, int offset) throws IOException {
        return (long) (((0xff & (long) bytes[7 + offset]) << 56)
                        | ((0xff & (long) bytes[6 + offset]) << 48)
                        | ((0xff & (long) bytes[5 + offset]) << 40)
                        | ((0xff & (long) bytes[4 + offset]) << 32)
                        | ((0xff & (long) bytes[3 + offset]) << 24)
                        | ((0xff & (long) bytes[2 + offset]) << 16)
                        | ((0xff & (long) bytes[1 + offset]) << 8)
                        | (0xff & (long) bytes[0 + offset]));
    }

    public static int unsignedShortBEAt(byte[] bytes, int offset) throws IOException {
        return (int) (((0xff & (int) bytes[offset]) << 8)
                | (0xff & (int) bytes[1 + offset]));
    }

    public static int unsignedU24BEAt(byte[] bytes, int offset) throws IOException {
        return (int) (((0xff & (int) bytes[offset]) << 16)
                | ((0xff & (int) bytes[1 + offset]) << 8)
                | (0xff & (int) bytes[2 + offset]));
    }

    public static int intBEAt(byte[] bytes, int offset) throws IOException {
        return (int) (((0xff & (int) bytes[offset]) << 24)
                | ((0xff & (int) bytes[1 + offset]) << 16)
                | ((0xff & (int) bytes[2 + offset]) << 8)
                | (0xff & (int) bytes[3 + offset]));
    }

    public static long longBEAt(byte[] bytes, int offset) throws IOException {
        return (long) (((0xff & (long) bytes[0 + offset]) << 56)
                | ((0xff & (long) bytes[1 + offset]) << 48)
                | ((0xff & (long) bytes[2 + offset]) << 40)
                | ((0xff & (long) bytes[3 + offset]) << 32)
                | ((0xff & (long) bytes[4 + offset]) << 24)
                | ((0xff & (long) bytes[5 + offset]) << 16)
                | ((0xff & (long) bytes[6 + offset]) << 8)
                | (0xff & (long) bytes[7 + offset]));
    }

    /**
     * Converts a 128-bit decimal split into two longs: `bte` holds the low 64 bits and `highBits`
     * holds the high 64 bits with sign, exponent and the top coefficient bits. The exponent is
     * unbiased and negated into a BigDecimal scale, and the coefficient is rebuilt as a 15-byte
     * big-endian magnitude.
     */
    public static BigDecimal decimal128ToBigDecimal(long bte, long highBits) throws IOException {
        int biased_exponent;
        int exponent;
        int scale;
        int sign;
        // Subtracted from the stored exponent. A stored value of 6176 means exponent 0.
        int exponent_bias = 6176; //0x1820;
        long exp_mask = 0x7fff800000000000L;
        long sign_mask = 0x8000000000000000L;
        //first two bits after sign if 11 then the exponent field starts two bits lower
        if ((highBits & 0x6000000000000000L) == 0x6000000000000000L) {
            exp_mask = 0x1fffe00000000000L;
            //biased
            biased_exponent = (int) ((highBits & exp_mask) >>> 47);
            //unbiased
            exponent = biased_exponent - exponent_bias;
        } else {
            //biased exponent
            biased_exponent = (int) ((highBits & exp_mask) >>> 49);
            //unbiased exponent
            exponent = biased_exponent - exponent_bias;
        }
        // A negative exponent becomes a positive scale. Stored exponent 6174 gives exponent -2 and
        // scale 2, so coefficient 12345 reads as 123.45.
        scale = -exponent;
        if ((highBits & sign_mask) == sign_mask) {
            //sign 1==-
            sign = 1;
        } else {
            //sign 0==+
            sign = 0;
        }
        // Bytes 7..14 take the eight bytes of `bte`, with byte 14 as its lowest byte. Bytes 1..6
        // take the low 48 bits of `highBits`. The moving mask picks one byte and the shift by `(14
        // - i) * 8` brings it down to bits 0..7.
        byte[] unscaledValue = new byte[15];
        long LAST_64_BITS = 0xFFL;
        for (int i = 14; i >= 7; i--) {
            unscaledValue[i] = (byte) ((bte & LAST_64_BITS) >>> ((14 - i) << 3));
            LAST_64_BITS <<= 8;
        }
        LAST_64_BITS = 0xFFL;
        for (int i = 6; i >= 1; i--) {
            unscaledValue[i] = (byte) ((highBits & LAST_64_BITS) >>> ((6 - i) << 3));
            LAST_64_BITS <<= 8;
        }
        // Byte 0 carries only bit 48 of `highBits`, giving a 113-bit coefficient in total.
        unscaledValue[0] = (byte) ((highBits & 0x0001000000000000L) >>> 48);
        // When the magnitude is all zeros, `BigInteger` gives signum 0 even for sign -1. A
        // negative zero therefore comes back as plain zero.
        return new BigDecimal(new BigInteger(sign == 1 ? -1 : 1, unscaledValue), scale);
    }

    /**
     * The bytes are a big-endian two's-complement integer. For example, {0x30, 0x39} is 12345, and
     * with scale 2 that is 123.45. The result is rounded to 34 digits with HALF_EVEN. An empty
     * array throws `NumberFormatException`.
     */
    public static BigDecimal bigDecimalFromBytes(byte[] value, int scale) {
        BigInteger digits = new BigInteger(value);
        return new BigDecimal(digits, scale, MathContext.DECIMAL128);
    }

    /**
     * Rounds to `precision` significant digits with HALF_EVEN. For example, 12345 at scale 2 with
     * precision 4 drops a tie 5 after 1234, keeps the even digit and gives 123.4. Precision 0
     * means no rounding.
     */
    public static BigDecimal bigDecimalWithPrecision(byte[] value, int scale, int precision) {
        BigInteger digits = new BigInteger(value);
        return new BigDecimal(digits, scale, new MathContext(precision, RoundingMode.HALF_EVEN));
    }

    public static BigDecimal bigDecimalWithPrecisionAlt(byte[] value, int scale, int precision) {
        BigInteger digits = new BigInteger(value);
        return new BigDecimal(digits, scale, new MathContext(precision, RoundingMode.HALF_EVEN));
    }

    /**
     * Null data returns null instead of throwing. Any failure from the String constructor, such as
     * a bad offset or length, is rethrown as an `IOException` with a null message and the original
     * as cause.
     */
    public static String decodeString(byte[] data, int offset, int length, Charset encoding) throws IOException {
        if (data == null) {
            return null;
        }
        try {
            return new String(data, offset, length, encoding);
        } catch (Exception e) {
            throw new IOException(null, e);
        }
    }

    /**
     * Returns a reversed copy of everything from `off` to the end. For {1,2,3,4} with off 1, `len`
     * is 3 and the copy is bytes[3], bytes[2], bytes[1], which is {4,3,2}. An `off` beyond the
     * length makes `len` negative and the allocation throws.
     */
    public static byte[] reverseBytes(byte[] bytes, int off) {
        int len = bytes.length - off;
        byte[] copy = new byte[len];
        for (int i = 0; i < len; i++) {
            copy[i] = bytes[len - i - 1 + off];
        }
        return copy;
    }

    /**
     * Reversed copy of exactly `len` bytes starting at `off`. For {1,2,3,4,5} with off 1 and len
     * 3, copy[0] is in[3], giving {4,3,2}.
     */
    public static byte[] reverseRange(byte[] in, int off, int len) {
        byte[] copy = new byte[len];
        for (int i = 0; i < len; i++) {
            copy[i] = in[off + len - 1 - i];
        }
        return copy;
    }

    /**
     * Byte i is placed at bit 8*i, so {0x01, 0x02} gives 0x0201. A `len` of 0 returns 0 without
     * touching the buffer.
     */
    public static long unpackLongLE(byte[] buffer, int start, int len) throws IOException {
        long l = 0;
        int i = 0;
        while (len-- > 0) {
            l |= (0xffL & buffer[start + i]) << (8 * i++);
        }
        return l;
    }

    /**
     * Each byte shifts the total left by 8, so {0x01, 0x02} gives 0x0102. Because this is a
     * do-while, one byte is read even when `len` is 0 or negative.
     */
    public static long unpackLongBE(byte[] buffer, int start, int len) throws IOException {
        long l = 0;
        int i = 0;
        do {
            l = (l << 8) | ((0xff & (int) buffer[start + i++]));
        } while (--len > 0);
        return l;
    }

    /**
     * Eight-byte big-endian read at `off`, computed the same way as `longBEAt`.
     */
    public static long longBE(byte[] b, int off) throws IOException {
        return (long) (((0xff & (long) b[off]) << 56)
                | ((0xff & (long) b[off + 1]) << 48)
                | ((0xff & (long) b[off + 2]) << 40)
                | ((0xff & (long) b[off + 3]) << 32)
                | ((0xff & (long) b[off + 4]) << 24)
                | ((0xff & (long) b[off + 5]) << 16)
                | ((0xff & (long) b[off + 6]) << 8)
                | (0xff & (long) b[off + 7]));
    }

    /**
     * Chunks of 128 bytes or fewer land in the shared buffer, which is returned as is. Callers
     * must index only below `size`, because later slots hold leftovers from earlier reads. Larger
     * requests allocate their own array.
     */
    protected byte[] readBuffered(int size) throws IOException {
        byte[] data;
        if (size <= bufferSize) {
            data = buffer;
            readInto(buffer, size);
        } else {
            data = readBytes(size);
        }
        return data;
    }

    /**
     * Always throws. It uses the cause's message when a cause is given, and a fixed message
     * otherwise; the cause itself is not attached.
     */
    protected void throwReadError(Exception cause) throws IOException {
        if (cause != null) {
            String message = "";
            message = cause.getMessage();
            throw new IOException(message);
        }
        throw new IOException("Cannot read bytes from the stream.");
    }

    private static int[] toIntMagnitude(byte[] intArray) {
        final long LONG_MASK = 0xffffffffL;
        int[] result;
        int i = 0;
        int bi = intArray.length - 1;   // Index of the next byte to read.
        int intLength = ((intArray.length + 3) >>> 2);

        result = new int[intLength];
        i = intLength - 1;
        boolean isTwosComplement = (intArray[0] & 0x80) != 0;

        // Assemble this byte array into the integer magnitude array
        while (i >= 0) {
            result[i] = (int) (intArray[bi--] & 0xff);
            int bytesRemaining = bi + 1;
            int bytesToTransfer = ((bytesRemaining) > 3 ? 3 : (bytesRemaining));
            for (int j = 8; j <= (bytesToTransfer << 3); j += 8) {
                int v1 = (intArray[bi--] & 0xff) << j;
                result[i] = (int) (result[i] | v1);
            }
            if (isTwosComplement) // Finish two's complement conversion
            {
                result[i] = (int) ((~result[i]) & (0xffffffff >>> (8 * (3 - bytesToTransfer))));
            }
            i--;
        }
        if (isTwosComplement) {
            for (int k = (result.length - 1); k >= 0; k--) {
                long v2 = ((result[k] & LONG_MASK) + 1);
                result[k] = (int) (v2);
                if (result[k] != 0) {
                    break;
                }
            }
        }
        return result;
    }


}
