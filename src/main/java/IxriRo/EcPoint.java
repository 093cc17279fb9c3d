package IxriRo;

/** A peer's elliptic-curve public value on a curve (id as in CurveNames): SEC1 point or X25519 bytes. */
class EcPoint {
    final int curveId;
    final byte[] encoded;

    EcPoint(int curveId, byte[] encoded) {
        this.curveId = curveId;
        this.encoded = encoded;
    }
}
