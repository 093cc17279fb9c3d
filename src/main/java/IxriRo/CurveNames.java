package IxriRo;

/** SSH names of the curves by id: 0 nistp256, 1 nistp384, 2 nistp521, 3 ed25519, 4 ed448, 5 curve25519. */
final class CurveNames {
    private static final String[] NAMES = { "nistp256", "nistp384", "nistp521", "ed25519", "ed448", "curve25519" };

    private CurveNames() {
    }

    static String getName(int curveId) {
        return curveId >= 0 && curveId < NAMES.length ? NAMES[curveId] : "";
    }

    static int getId(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The JDK's standard name of a Weierstrass curve. */
    static String getJdkName(int curveId) {
        return curveId == 1 ? "secp384r1" : curveId == 2 ? "secp521r1" : "secp256r1";
    }
}
