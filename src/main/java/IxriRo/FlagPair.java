/*
 * Holds two short bit fields that are set together by setBits, which takes the high bits first and
 * always returns 0; hasLowBit is true when any bit of the given mask is set in the low field.
 */
package IxriRo;

public class FlagPair extends Message {
    public static int defaultFlags = 254;
    private short lowBits;
    private short highBits;

    public int setBits(short highBits, short lowBits) {
        this.highBits = highBits;
        this.lowBits = lowBits;

        return 0;
    }

    public short getHighBits() {
        return this.highBits;
    }

    public short getLowBits() {
        return this.lowBits;
    }

    public boolean hasLowBit(short bit) {
        return (this.lowBits & bit) != 0;
    }
}
