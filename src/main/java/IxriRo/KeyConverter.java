package IxriRo;

import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;

/** Turns the JDK's EC and EdDSA keys into the EcKeyParams the SSH transport writes. */
final class KeyConverter {
    private KeyConverter() {
    }

    static Object getEcParams(Certificate cert) {
        return fromEcKeys(null, (ECPublicKey) cert.getPublicKey());
    }

    static Object getEdParams(Certificate cert) {
        return fromEdKeys(null, (EdECPublicKey) cert.getPublicKey());
    }

    static Object fromEcKeys(ECPrivateKey privateKey, ECPublicKey publicKey) {
        EcKeyParams p = new EcKeyParams();
        java.security.spec.ECParameterSpec spec = publicKey != null ? publicKey.getParams() : privateKey.getParams();
        int bits = spec.getCurve().getField().getFieldSize();
        p.curveId = bits <= 256 ? 0 : bits <= 384 ? 1 : 2;
        if (publicKey != null) {
            p.x = publicKey.getW().getAffineX();
            p.y = publicKey.getW().getAffineY();
        }
        if (privateKey != null) {
            p.privateKey = new java.math.BigInteger(privateKey.getS().toByteArray()).toByteArray();
        }
        return p;
    }

    static Object fromEdKeys(EdECPrivateKey privateKey, EdECPublicKey publicKey) {
        EcKeyParams p = new EcKeyParams();
        String curve = (publicKey != null ? publicKey.getParams() : privateKey.getParams()).getName();
        p.curveId = "Ed448".equalsIgnoreCase(curve) ? 4 : 3;
        if (publicKey != null) {
            p.publicKey = rawEdPublicKey(publicKey);
        }
        if (privateKey != null) {
            p.privateKey = privateKey.getBytes().orElse(null);
        }
        return p;
    }

    /** The raw public key: the last bytes of the X.509 encoding. */
    static byte[] rawEdPublicKey(PublicKey key) {
        byte[] enc = key.getEncoded();
        int n = key.getAlgorithm().equalsIgnoreCase("Ed448") || enc.length > 44 ? 57 : 32;
        return DataUtil.copyOf(enc, enc.length - n, n);
    }
}
