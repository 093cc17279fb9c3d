package IxriRo;

/** A peer's elliptic-curve public value, as the SSH server names it (see EcPoint). */
class EcPublicKeySpec extends EcPoint {
    EcPublicKeySpec(int curveId, byte[] encoded) {
        super(curveId, encoded);
    }
}
