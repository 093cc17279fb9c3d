package IxriRo;

/** SSH mpint form of unsigned big-endian bytes. */
final class MpintUtil {
    private MpintUtil() {
    }

    /** Drops leading zeros and adds one zero byte where the top bit is set. */
    static byte[] toMpint(byte[] unsigned) {
        return new java.math.BigInteger(1, unsigned).toByteArray();
    }
}
