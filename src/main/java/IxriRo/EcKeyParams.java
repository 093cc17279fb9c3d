package IxriRo;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * An elliptic-curve key for SSH: curve id (see CurveNames), public point or Edwards public key,
 * private value.
 */
class EcKeyParams {
    int curveId;
    /** Weierstrass public point. */
    BigInteger x;
    BigInteger y;
    /** Edwards public key (raw 32 or 57 bytes). */
    byte[] publicKey;
    /** Private scalar (unsigned big-endian) or Edwards private key bytes. */
    byte[] privateKey;
    /** Key agreement: the key pair, the curve id under the names the SSH files use, the X25519 public value. */
    java.security.KeyPair keyPair;
    int generator;
    int params;
    byte[] publicValue;
    byte[] publicKeyBytes;

    boolean isEdwards() {
        return curveId == 3 || curveId == 4;
    }

    /** Size in bytes of one coordinate. */
    int getFieldSize() {
        switch (curveId) {
            case 1: return 48;
            case 2: return 66;
            case 4: return 57;
            default: return 32;
        }
    }

    /** SEC1 encoding of the public point, uncompressed. */
    byte[] encodePoint(boolean compressed) {
        int n = getFieldSize();
        byte[] out = new byte[1 + 2 * n];
        out[0] = 4;
        System.arraycopy(pad(x.toByteArray(), n), 0, out, 1, n);
        System.arraycopy(pad(y.toByteArray(), n), 0, out, 1 + n, n);
        return out;
    }

    byte[] encodePublicKey(boolean compressed) {
        return encodePoint(compressed);
    }

    ECPoint getPoint() {
        return new ECPoint(x, y);
    }

    /** The unsigned value left-padded with zeros (or stripped of leading zeros) to size bytes. */
    static byte[] pad(byte[] value, int size) {
        int start = 0;
        while (value.length - start > size && value[start] == 0) {
            start++;
        }
        byte[] out = new byte[size];
        int len = value.length - start;
        System.arraycopy(value, start, out, size - len, len);
        return out;
    }
}
