/*
 * Runs an elliptic-curve key exchange behind the KeyExchangeParams interface. keyBuffer carries
 * the chosen curve and later the peer's public value, and curveKey holds the local key generated
 * on that curve; the shared secret combines the two. The curve must be set through setCurve,
 * setTlsCurve or setParameters before generateKeyPair, loadCurve or setPeerPublicValue, because
 * keyBuffer is null until then. The prime, generator and parameter methods ignore their input
 * here.
 */
package IxriRo;

import java.math.BigInteger;

class EcCurveParams extends KeyExchangeParams {
    private EcKey curveKey;
    private EcKey keyBuffer;

    public EcCurveParams() {
        this.curveKey = null;
        this.keyBuffer = null;
    }

    @Override
    public byte[] getPublicValue() {
        // A raw-encoded key returns its stored bytes as they are; otherwise the point is
        // serialized.
        if (this.curveKey.isRawEncoding()) {
            return this.curveKey.rawKey;
        }
        return this.curveKey.encodePoint(false);
    }

    @Override
    public byte[] getEncodedPublicValue() {
        return this.getPublicValue();
    }

    @Override
    public void setPrime(final BigInteger p) {
    }

    @Override
    public void setGenerator(final BigInteger g) {
    }

    @Override
    public void computeParameters() {
    }

    @Override
    public void generateKeyPair(final int g) throws CryptoException {
        this.loadCurve();
    }

    @Override
    public byte[] computeSharedSecret() {
        return AeadCipher.deriveSecret(this.curveKey, this.keyBuffer);
    }

    @Override
    public byte[] getSharedSecret() {
        // The secret is computed again on every call, not cached.
        return this.computeSharedSecret();
    }

    public void loadCurve() throws CryptoException {
        // The local key is generated on the curve stored in keyBuffer and replaces any earlier
        // one.
        this.curveKey = AeadCipher.generateKey(this.keyBuffer.curve);
    }

    public void setCurveKey(final EcKey curveKey) {
        this.curveKey = curveKey;
    }

    @Override
    public void setPeerPublicValue(final byte[] array) {
        if (this.keyBuffer.isRawEncoding()) {
            this.keyBuffer.rawKey = array;
            // Key size is in bits, so a 32-byte raw value gives 256.
            this.keySize = array.length * 8;
        }
        else {
            this.keyBuffer.decodePoint(array);
            // For point encodings the size comes from the decoded point data, or 0 when decoding
            // left none.
            this.keySize = ((this.keyBuffer.pointData == null) ? 0 : (this.keyBuffer.pointData.length * 8));
        }
    }

    public void setParameters(final EcKey key) {
        // keyBuffer is created on first use and then reused, so later calls overwrite the same
        // object.
        if (this.keyBuffer == null) {
            this.keyBuffer = new EcKey();
        }
        this.keyBuffer.copyFrom(key, false);
        this.keySize = this.keyBuffer.getKeySize();
    }

    public void setCurve(final int g) {
        if (this.keyBuffer == null) {
            this.keyBuffer = new EcKey();
        }
        this.keyBuffer.curve = g;
    }

    public void setTlsCurve(final int curveId, final boolean algId) {
        this.setCurve(fromTlsCurveId(curveId));
        // The curve is always set; the TLS id is kept as the named curve only when the flag is
        // true.
        if (algId) {
            this.namedCurve = curveId;
        }
    }

    public int getCurveId() {
        return toTlsCurveId(this.keyBuffer.curve);
    }

    public static int toTlsCurveId(final int n) {
        // Internal codes 3 and 5 both map to 29, and 4 and 6 both map to 30, while fromTlsCurveId
        // returns 5 and 6, so a round trip turns 3 into 5; unknown codes throw.
        switch (n) {
            case 3:
            case 5: {
                return 29;
            }
            case 4:
            case 6: {
                return 30;
            }
            case 0: {
                return 23;
            }
            case 1: {
                return 24;
            }
            case 2: {
                return 25;
            }
            default: {
                throw new ProtocolException("Unknown ECC curve algorithm.");
            }
        }
    }

    public static int fromTlsCurveId(final int n) {
        switch (n) {
            case 29: {
                return 5;
            }
            case 30: {
                return 6;
            }
            case 23: {
                return 0;
            }
            case 24: {
                return 1;
            }
            case 25: {
                return 2;
            }
            default: {
                throw new ProtocolException("Unknown TLS ECC curve id.");
            }
        }
    }
}
