/*
 * Unsigned 64-bit integer kept as a non-negative BigInteger with wrap-around arithmetic. Values
 * come from a long, through ByteCodec, or from big-endian byte ranges. Each arithmetic and bitwise
 * operation returns a new instance trimmed to the low 64 bits by mask, while setFromBytes and
 * reset change this one. toBytes gives exactly eight bytes and toLong hands them to ByteCodec.
 */
package IxriRo;

import java.math.BigInteger;

public class UInt64
{
    /**
     * All 64 bits set; and-ing with it keeps the low 64 bits and turns a negative result into its
     * wrapped value, e.g. -1 becomes 2^64-1.
     */
    public static final BigInteger MASK_64 = new BigInteger("FFFFFFFFFFFFFFFF", 16);

    private BigInteger value;

    public UInt64()
    {
        this.value = BigInteger.ZERO;
    }

    public UInt64(long input)
    {
        this(ByteCodec.longToBytes(input, 8), 0);
    }

    public UInt64(byte[] data, int offset)
    {
        this(data, offset, 8);
    }

    public UInt64(byte[] data, int offset, int size)
    {
        // a too short array is taken as a whole
        byte[] buffer = data;
        // e.g. a 6-byte array read with offset 0 and size 8 yields the value of those six bytes.
        if (data.length >= offset + size)
        {
            buffer = new byte[size];
            System.arraycopy(data, offset, buffer, 0, size);
        }

        // Sign 1 reads the bytes as an unsigned magnitude, so eight FF bytes give 2^64-1, not -1.
        value = new BigInteger(1, buffer);
    }

    public void setFromBytes(byte[] data, int offset)
    {
        setFromBytes(data, offset, 8);
    }

    /**
     * Changes this instance in place under the same whole-array rule as the constructor, unlike
     * the operations, which return new objects.
     */
    public void setFromBytes(byte[] data, int offset, int size)
    {
        byte[] buffer = data;
        if (data.length >= offset + size)
        {
            buffer = new byte[size];
            System.arraycopy(data, offset, buffer, 0, size);
        }

        value = new BigInteger(1, buffer);
    }

    public byte[] toBytes()
    {
        // toByteArray is minimal and signed, so 255 comes out as 00 FF and 0 as one zero byte;
        // both cases are left-padded to 8.
        byte[] buffer = value.toByteArray();
        if (buffer.length < 8)
        {
            byte[] newBuffer = new byte[8];
            System.arraycopy(buffer, 0, newBuffer, 8 - buffer.length, buffer.length);
            return newBuffer;
        }

        // Keeps the low 8 bytes, so 2^64-1, which arrives as nine bytes with a leading 00, leaves
        // as eight FF.
        if (buffer.length > 8)
        {
            byte[] newBuffer = new byte[8];
            System.arraycopy(buffer, buffer.length - 8, newBuffer, 0, 8);
            return newBuffer;
        }

        return buffer;
    }

    public long toLong()
    {
        return ByteCodec.bytesToLong(toBytes(), 0, 8);
    }

    public void reset()
    {
        value = BigInteger.ZERO;
    }

    public UInt64 add(UInt64 input)
    {
        UInt64 result = new UInt64();
        result.value = value.add(input.value);
        // Wraps on overflow, e.g. (2^64-1) + 1 gives 0.
        result.mask();
        return result;
    }

    public UInt64 add(int input)
    {
        UInt64 result = new UInt64();

        // Sign 1 reads the int's bytes as non-negative, so a negative int is never subtracted
        // here; the same holds for the int forms below.
        BigInteger sum = new BigInteger(1, ByteCodec.intToBytes(input));

        result.value = value.add(sum);
        result.mask();

        return result;
    }

    public UInt64 subtract(UInt64 input)
    {
        UInt64 result = new UInt64();
        // Negative differences wrap through mask, e.g. 3 - 5 gives 2^64-2.
        result.value = value.subtract(input.value);
        result.mask();

        return result;
    }

    public UInt64 subtract(int input)
    {
        UInt64 result = new UInt64();

        BigInteger sub = new BigInteger(1, ByteCodec.intToBytes(input));

        result.value = value.subtract(sub);
        result.mask();

        return result;
    }

    public UInt64 multiply(UInt64 input)
    {
        UInt64 result = new UInt64();
        // The full product can reach 128 bits before mask keeps the low 64.
        result.value = value.multiply(input.value);
        result.mask();

        return result;
    }

    public UInt64 multiply(int input)
    {
        UInt64 result = new UInt64();

        BigInteger factor = new BigInteger(1, ByteCodec.intToBytes(input));
        result.value = value.multiply(factor);
        result.mask();

        return result;
    }

    /**
     * Static, unlike the other operations: the result comes from two ints, both read as
     * non-negative, rather than from this.
     */
    public static UInt64 product(int a, int b)
    {
        UInt64 prod = new UInt64();

        BigInteger a1 = new BigInteger(1, ByteCodec.intToBytes(a));
        BigInteger b1 = new BigInteger(1, ByteCodec.intToBytes(b));

        prod.value = a1.multiply(b1);
        prod.mask();

        return prod;
    }

    public UInt64 mod(UInt64 input)
    {
        UInt64 result = new UInt64();
        // BigInteger.mod throws ArithmeticException for a zero modulus; otherwise the result is
        // already below input, so mask changes nothing.
        result.value = value.mod(input.value);
        result.mask();
        return result;
    }

    public UInt64 shiftRight(int input)
    {
        UInt64 result = new UInt64();
        // The value is non-negative, so zeros come in from the top; a negative count shifts left,
        // and mask keeps the low 64 bits.
        result.value = value.shiftRight(input);
        result.mask();

        return result;
    }

    public UInt64 and(UInt64 input)
    {
        UInt64 result = new UInt64();
        result.value = value.and(input.value);
        result.mask();

        return result;
    }

    public UInt64 xor(UInt64 input)
    {
        UInt64 result = new UInt64();
        result.value = value.xor(input.value);
        result.mask();
        return result;
    }

    private void mask()
    {
        value = value.and(MASK_64);
    }

    public int compareTo(UInt64 input)
    {
        // Both values are non-negative, so this orders them as unsigned numbers, e.g. 2^63 ranks
        // above 1, unlike a signed long.
        return value.compareTo(input.value);
    }

    @Override
    public String toString()
    {
        // Uses the minimal signed bytes rather than the 8-byte form, so the length varies: one
        // byte for 0, nine for values with the top bit set.
        return ByteCodec.bytesToString(value.toByteArray());
    }
}
