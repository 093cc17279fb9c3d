package IxriRo;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

/**
 * A public key, with its private key where known, from an X.509 certificate, an SSH public key
 * blob or a PKCS#8 private key. Key types: 1 RSA, 2 DSA, 3 EC, 4 EdDSA.
 */
public class Certificate {
    /** Store types of the (type, data, password, subject) constructor. */
    public static final int PEM_KEY_BLOB = 7;
    public static final int SSH_PUBLIC_KEY_BLOB = 10;

    private PublicKey publicKey;
    private PrivateKey privateKey;
    private X509Certificate x509;
    private byte[] sshBlob;

    /** An X.509 certificate, DER or PEM. */
    public Certificate(byte[] encoded) {
        try {
            x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
            publicKey = x509.getPublicKey();
        } catch (Exception e) {
            throw new ProtocolException(e, 271, "Cannot read the certificate: " + ProtocolException.messageOf(e));
        }
    }

    /**
     * A key from a store: SSH_PUBLIC_KEY_BLOB (the SSH wire form) or PEM_KEY_BLOB (an unencrypted
     * PKCS#8 "PRIVATE KEY" in PEM; RSA keys carry their public key, an EC key's is d times G).
     */
    public Certificate(int storeType, byte[] data, String password, String subject) {
        try {
            if (storeType == SSH_PUBLIC_KEY_BLOB) {
                sshBlob = data.clone();
                publicKey = parseSshPublicKey(data);
            } else if (storeType == PEM_KEY_BLOB) {
                String pem = new String(data, "US-ASCII");
                String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                byte[] der = Base64.getDecoder().decode(body);
                privateKey = readPkcs8(der);
                if (privateKey instanceof RSAPrivateCrtKey) {
                    RSAPrivateCrtKey k = (RSAPrivateCrtKey) privateKey;
                    publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
                } else if (privateKey instanceof java.security.interfaces.ECPrivateKey) {
                    java.security.interfaces.ECPrivateKey k = (java.security.interfaces.ECPrivateKey) privateKey;
                    org.bouncycastle.math.ec.ECPoint q = EC5Util.convertSpec(k.getParams()).getG().multiply(k.getS()).normalize();
                    publicKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(EC5Util.convertPoint(q), k.getParams()));
                }
            } else {
                throw new ProtocolException(270, "Unsupported certificate store type: " + storeType + ".");
            }
        } catch (ProtocolException e) {
            throw e;
        } catch (Exception e) {
            throw new ProtocolException(e, 271, "Cannot read the key: " + ProtocolException.messageOf(e));
        }
    }

    /** A key pair held in memory. */
    public Certificate(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    private static PrivateKey readPkcs8(byte[] der) throws Exception {
        for (String alg : new String[] { "RSA", "EC", "Ed25519", "DSA", "Ed448" }) {
            try {
                return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (Exception ignored) {
            }
        }
        throw new ProtocolException(271, "Unknown private key algorithm.");
    }

    /** Reads an SSH public key blob: ssh-rsa, ssh-dss, ecdsa-sha2-*, ssh-ed25519 (RFC 4253, 5656, 8709). */
    static PublicKey parseSshPublicKey(byte[] blob) throws Exception {
        WireBuffer r = new WireBuffer(blob);
        String type = r.readString();
        if (type.endsWith("-cert-v01@openssh.com")) {
            type = type.substring(0, type.length() - "-cert-v01@openssh.com".length());
            r.readBlob();
        }
        if (type.equals("ssh-rsa")) {
            BigInteger e = new BigInteger(1, r.readBlob());
            BigInteger n = new BigInteger(1, r.readBlob());
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
        }
        if (type.equals("ssh-dss")) {
            BigInteger p = new BigInteger(1, r.readBlob());
            BigInteger q = new BigInteger(1, r.readBlob());
            BigInteger g = new BigInteger(1, r.readBlob());
            BigInteger y = new BigInteger(1, r.readBlob());
            return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(y, p, q, g));
        }
        if (type.startsWith("ecdsa-sha2-")) {
            int curve = CurveNames.getId(r.readString());
            byte[] point = r.readBlob();
            int n = (point.length - 1) / 2;
            ECPoint w = new ECPoint(new BigInteger(1, DataUtil.copyOf(point, 1, n)), new BigInteger(1, DataUtil.copyOf(point, 1 + n, n)));
            return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, curveSpec(curve)));
        }
        if (type.equals("ssh-ed25519") || type.equals("ssh-ed448")) {
            byte[] raw = r.readBlob();
            byte[] le = raw.clone();
            boolean xOdd = (le[le.length - 1] & 0x80) != 0;
            le[le.length - 1] &= 0x7F;
            byte[] be = new byte[le.length];
            for (int i = 0; i < le.length; i++) {
                be[i] = le[le.length - 1 - i];
            }
            NamedParameterSpec spec = type.equals("ssh-ed25519") ? NamedParameterSpec.ED25519 : NamedParameterSpec.ED448;
            return KeyFactory.getInstance("EdDSA").generatePublic(new EdECPublicKeySpec(spec, new EdECPoint(xOdd, new BigInteger(1, be))));
        }
        throw new ProtocolException(271, "Unsupported SSH public key type: " + type + ".");
    }

    static ECParameterSpec curveSpec(int curveId) throws Exception {
        java.security.AlgorithmParameters p = java.security.AlgorithmParameters.getInstance("EC");
        p.init(new ECGenParameterSpec(CurveNames.getJdkName(curveId)));
        return p.getParameterSpec(ECParameterSpec.class);
    }

    /** The DER of the X.509 certificate, or an empty array. */
    public byte[] getEncoded() {
        try {
            return x509 == null ? new byte[0] : x509.getEncoded();
        } catch (Exception e) {
            throw new ProtocolException(e);
        }
    }

    public PublicKey getPublicKey() { return publicKey; }
    public PrivateKey getPrivateKey() { return privateKey; }
    public boolean hasPrivateKey() { return privateKey != null; }
    public boolean isX509Cert() { return x509 != null; }
    public boolean isSshKey() { return x509 == null; }
    public String getSubject() { return x509 == null ? "" : x509.getSubjectX500Principal().getName(); }
    public String getIssuer() { return x509 == null ? "" : x509.getIssuerX500Principal().getName(); }

    /** 1 RSA, 2 DSA, 3 EC, 4 EdDSA, 0 none. */
    public int getKeyType() {
        java.security.Key k = publicKey != null ? publicKey : privateKey;
        if (k == null) {
            return 0;
        }
        String a = k.getAlgorithm();
        return a.equals("RSA") ? 1 : a.equals("DSA") ? 2 : a.equals("EC") ? 3 : 4;
    }

    /** The key in the SSH wire form. */
    public byte[] getPublicKeyBlob() {
        if (sshBlob != null) {
            return sshBlob.clone();
        }
        WireBuffer w = new WireBuffer();
        if (publicKey instanceof RSAPublicKey) {
            RSAPublicKey k = (RSAPublicKey) publicKey;
            w.writeString("ssh-rsa").writeBlob(k.getPublicExponent().toByteArray()).writeBlob(k.getModulus().toByteArray());
        } else if (publicKey instanceof DSAPublicKey) {
            DSAPublicKey k = (DSAPublicKey) publicKey;
            w.writeString("ssh-dss").writeBlob(k.getParams().getP().toByteArray()).writeBlob(k.getParams().getQ().toByteArray())
                .writeBlob(k.getParams().getG().toByteArray()).writeBlob(k.getY().toByteArray());
        } else if (publicKey instanceof ECPublicKey) {
            EcKeyParams p = (EcKeyParams) KeyConverter.fromEcKeys(null, (ECPublicKey) publicKey);
            String c = CurveNames.getName(p.curveId);
            w.writeString("ecdsa-sha2-" + c).writeString(c).writeBlob(p.encodePoint(false));
        } else if (publicKey instanceof EdECPublicKey) {
            EcKeyParams p = (EcKeyParams) KeyConverter.fromEdKeys(null, (EdECPublicKey) publicKey);
            w.writeString(p.curveId == 3 ? "ssh-ed25519" : "ssh-ed448").writeBlob(p.publicKey);
        }
        return w.toByteArray();
    }

    /**
     * The fingerprint of the SSH key blob: "" or MD5 as colon-separated hex, SHA1/SHA256 as
     * "SHA256:" and unpadded base64 like OpenSSH prints it.
     */
    public String getFingerprint(String algorithm) {
        try {
            String alg = DataUtil.isEmpty(algorithm) ? "MD5" : algorithm.toUpperCase();
            byte[] d = MessageDigest.getInstance(alg.equals("SHA256") ? "SHA-256" : alg.equals("SHA1") ? "SHA-1" : alg)
                .digest(getPublicKeyBlob());
            if (alg.equals("MD5")) {
                StringBuilder sb = new StringBuilder();
                for (byte b : d) {
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xFF));
                }
                return sb.toString();
            }
            return alg + ":" + Base64.getEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) {
            throw new ProtocolException(e);
        }
    }

    /** The key params for signing and verifying (SignatureUtil reads them through getKeyInfo). */
    public Certificate getKeyInfo() {
        return this;
    }

    public PrivateKeyParams getKeyParams() {
        PrivateKeyParams p = new PrivateKeyParams();
        KeyPair pair = new KeyPair(publicKey, privateKey);
        switch (getKeyType()) {
            case 1: p.rsaKey = pair; break;
            case 2: p.dsaKey = pair; break;
            case 3: p.eccKey = pair; break;
            case 4: p.edDsaKey = pair; break;
            default: break;
        }
        return p;
    }
}
