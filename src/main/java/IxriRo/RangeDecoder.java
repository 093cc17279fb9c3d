/*
 * A binary range decoder that reads compressed bytes from an InputStream and yields bits, either
 * through adaptive 11-bit probabilities or as fixed-probability direct bits. Callers set the
 * stream, call initialize to load the first five bytes, and then decode. Probability arrays must
 * be filled by initProbs before use.
 */
package IxriRo;

import java.io.IOException;
import java.io.InputStream;

public class RangeDecoder {
    static final int kTopMask = ~((1 << 24) - 1);
    static final int kNumBitModelTotalBits = 11;
    static final int kNumMoveBits = 5;
    InputStream input;
    int range;
    int code;

    public final void setInputStream(InputStream input) {
        this.input = input;
    }

    public final void release() {
        input = null;
    }

    public final void initialize() throws IOException {
        code = 0;
        // -1 sets every bit of range, giving the full 32-bit interval.
        range = -1;
        for (int i = 0; i < 5; i++) {
            code = code << 8 | input.read();
        }
    }

    public final int decodeDirectBits(int numTotalBits) throws IOException {
        int result = 0;
        for (int i = numTotalBits; i != 0; i--) {
            range >>>= 1;
            // t is 1 when code falls below the halved range, which gives bit 0 and leaves code as
            // it is; otherwise range is subtracted and the bit is 1.
            int t = code - range >>> 31;
            code -= range & t - 1;
            result = result << 1 | 1 - t;
            // Renormalizes once the top byte of range is zero by shifting in the next input byte.
            if ((range & kTopMask) == 0) {
                code = code << 8 | input.read();
                range <<= 8;
            }
        }
        return result;
    }

    public int decodeBit(short[] probs, int index) throws IOException {
        short v = probs[index];
        int bound = (range >>> kNumBitModelTotalBits) * v;
        // Flipping the sign bit of both sides makes this signed comparison act as an unsigned one.
        if ((code ^ 0x80000000) < (bound ^ 0x80000000)) {
            range = bound;
            // A 0 moves the probability 1/32 of the way toward 2048; for example, 1024 becomes
            // 1056.
            probs[index] = (short) (v + (((1 << kNumBitModelTotalBits) - v) >>> kNumMoveBits));
            if ((range & kTopMask) == 0) {
                code = code << 8 | input.read();
                range <<= 8;
            }
            return 0;
        } else {
            range -= bound;
            code -= bound;
            // A 1 moves it down by 1/32; for example, 1024 becomes 992.
            probs[index] = (short) (v - (v >>> kNumMoveBits));
            if ((range & kTopMask) == 0) {
                code = code << 8 | input.read();
                range <<= 8;
            }
            return 1;
        }
    }

    public static void initProbs(short[] probs) {
        for (int i = 0; i < probs.length; i++)
            probs[i] = 1 << 10;
    }
}
