package IxriRo;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.XECPublicKeySpec;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto facade of the protocol components, done by the JDK: a symmetric cipher (CBC, raw
 * blocks for counter mode, RC4, AES-GCM), an HMAC, a message digest, Diffie-Hellman and
 * elliptic-curve key agreement, and RSA/DSA/ECDSA/EdDSA signatures over a key pair.
 */
public class AeadCipher {
    /** Algorithm ids: getAlgorithmId(). */
    public static final int NONE = 0, AES = 1, TRIPLE_DES = 2, ARCFOUR = 3, BLOWFISH = 4, AES_GCM = 15, CHACHA20_POLY1305 = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private int algorithmId = NONE;
    private Cipher cipher;
    private SecretKeySpec key;
    private boolean decrypting;
    private byte[] nonce;
    private int tagLength = 16;
    private byte[] aad;
    private Mac mac;
    private byte[] macValue;
    private MessageDigest digest;
    private byte[] hashValue;
    private KeyPair keyPair;

    // ----- symmetric cipher

    /**
     * Sets up the cipher. mode 1: the algorithm's chaining mode (CBC, RC4 stream, GCM); mode 2:
     * raw block encryption in the given direction (the SSH transport builds counter mode on it).
     */
    public void init(String algorithm, byte[] keyBytes, byte[] iv, boolean decrypt, int mode, int padding) throws CryptoException {
        String a = algorithm.toLowerCase();
        decrypting = decrypt;
        try {
            if (a.equals("none")) {
                algorithmId = NONE;
                return;
            }
            if (a.startsWith("chacha20")) {
                throw new CryptoException("Could not create symmetric algorithm: \"" + algorithm + "\" is not supported.");
            }
            if (a.equals("aes-gcm")) {
                algorithmId = AES_GCM;
                key = new SecretKeySpec(keyBytes, "AES");
                return;
            }
            String jdk;
            if (a.startsWith("aes")) {
                algorithmId = AES;
                jdk = "AES";
            } else if (a.startsWith("3des")) {
                algorithmId = TRIPLE_DES;
                jdk = "DESede";
            } else if (a.startsWith("blowfish")) {
                algorithmId = BLOWFISH;
                jdk = "Blowfish";
            } else if (a.startsWith("arcfour")) {
                algorithmId = ARCFOUR;
                jdk = "ARCFOUR";
            } else {
                throw new CryptoException("Could not create symmetric algorithm: \"" + algorithm + "\" is not supported.");
            }
            key = new SecretKeySpec(keyBytes, jdk);
            int op = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
            if (algorithmId == ARCFOUR) {
                cipher = Cipher.getInstance("ARCFOUR");
                cipher.init(op, key);
            } else if (mode == 2) {
                cipher = Cipher.getInstance(jdk + "/ECB/NoPadding");
                cipher.init(op, key);
            } else {
                cipher = Cipher.getInstance(jdk + "/CBC/NoPadding");
                cipher.init(op, key, new IvParameterSpec(iv, 0, blockSizeBits(algorithmId) / 8));
            }
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException("Could not create symmetric algorithm: \"" + algorithm + "\": " + e.getMessage(), e);
        }
    }

    public int getAlgorithmId() { return algorithmId; }
    public boolean isNone() { return algorithmId == NONE; }
    public boolean isAead() { return algorithmId == AES_GCM || algorithmId == CHACHA20_POLY1305; }

    public static int blockSizeBits(int algorithmId) {
        return algorithmId == AES || algorithmId == AES_GCM ? 128 : 64;
    }

    /** Runs the cipher over the bytes in the direction it was set up for. */
    public byte[] encrypt(byte[] data, int offset, int length, boolean last) throws CryptoException {
        if (algorithmId == NONE) {
            return DataUtil.copyOf(data, offset, length);
        }
        try {
            byte[] out = last ? cipher.doFinal(data, offset, length) : cipher.update(data, offset, length);
            return out == null ? new byte[0] : out;
        } catch (Exception e) {
            throw new CryptoException(e.getMessage(), e);
        }
    }

    public byte[] decrypt(byte[] data, int offset, int length, boolean last) throws CryptoException {
        return encrypt(data, offset, length, last);
    }

    /** The nonce, tag length (bytes) and additional data of the next AEAD packet. */
    public void initNonce(byte[] nonce, int tagLength, byte[] aad, boolean unused) {
        this.nonce = nonce.clone();
        this.tagLength = tagLength;
        this.aad = aad;
    }

    /** AEAD: the ciphertext followed by its tag. */
    public byte[] encryptFinal(byte[] data, int offset, int length, boolean unused) throws CryptoException {
        return aead(Cipher.ENCRYPT_MODE, data, offset, length);
    }

    /** AEAD: checks the tag at the end of the data and returns the plaintext. */
    public byte[] decryptFinal(byte[] data, int offset, int length, boolean unused) throws CryptoException {
        return aead(Cipher.DECRYPT_MODE, data, offset, length);
    }

    private byte[] aead(int op, byte[] data, int offset, int length) throws CryptoException {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(op, key, new GCMParameterSpec(tagLength * 8, nonce));
            if (aad != null) {
                c.updateAAD(aad);
            }
            return c.doFinal(data, offset, length);
        } catch (Exception e) {
            throw new CryptoException("Integrity check failed.", e);
        }
    }

    public static void fillRandom(byte[] data, int offset, int length) {
        byte[] r = new byte[length];
        RANDOM.nextBytes(r);
        System.arraycopy(r, 0, data, offset, length);
    }

    // ----- MAC

    /** name: hmacsha1, hmacsha256, hmacsha512, hmacmd5 (also hmac-sha2-256 and the like). */
    public void initMac(String name, byte[] keyBytes) throws CryptoException {
        String n = name.toLowerCase().replace("-", "");
        String jdk = n.contains("sha2256") || n.contains("sha256") || n.contains("hmac256") ? "HmacSHA256"
            : n.contains("sha2384") || n.contains("sha384") ? "HmacSHA384"
            : n.contains("sha2512") || n.contains("sha512") ? "HmacSHA512"
            : n.contains("md5") ? "HmacMD5" : "HmacSHA1";
        try {
            mac = Mac.getInstance(jdk);
            mac.init(new SecretKeySpec(keyBytes, jdk));
        } catch (Exception e) {
            throw new CryptoException("Could not create keyed hash algorithm: \"" + name + "\": " + e.getMessage(), e);
        }
    }

    public void resetMac() {
        mac.reset();
        macValue = null;
    }

    public void updateMac(byte[] data, boolean last) {
        updateMac(data, 0, data.length, last);
    }

    /** Adds bytes; with last the MAC is computed and getMac returns it. */
    public void updateMac(byte[] data, int offset, int length, boolean last) {
        mac.update(data, offset, length);
        if (last) {
            macValue = mac.doFinal();
        }
    }

    public byte[] getMac() { return macValue; }
    public int getMacSize() { return mac.getMacLength(); }

    /** UMAC is not in the JDK: refused. */
    public void initUmac(byte[] keyBytes, int bits) throws CryptoException {
        throw new CryptoException("Could not create keyed hash algorithm: \"umac\" is not supported.");
    }

    public void updateUmac(byte[] data, int offset, int length) {
        throw new CryptoException("UMAC is not supported.");
    }

    public void setUmacNonce(byte[] nonce) {
        throw new CryptoException("UMAC is not supported.");
    }

    public byte[] finishUmac() {
        throw new CryptoException("UMAC is not supported.");
    }

    // ----- digest

    static String jdkHashName(String name) {
        String n = name.toUpperCase().replace("-", "").replace("_", "");
        switch (n) {
            case "SHA1": case "SHA": return "SHA-1";
            case "SHA224": return "SHA-224";
            case "SHA256": return "SHA-256";
            case "SHA384": return "SHA-384";
            case "SHA512": return "SHA-512";
            case "MD5": return "MD5";
            default: return name;
        }
    }

    public void setHashAlgorithm(String name) throws CryptoException {
        try {
            digest = MessageDigest.getInstance(jdkHashName(name));
        } catch (Exception e) {
            throw new CryptoException("Could not create hash algorithm: \"" + name + "\" not supported.", e);
        }
    }

    public void setAlgorithm(String name) throws CryptoException {
        setHashAlgorithm(name);
    }

    public byte[] hash(byte[] data) throws CryptoException {
        digest.reset();
        return digest.digest(data);
    }

    public void update(byte[] data, int offset, int length, boolean unused) {
        digest.update(data, offset, length);
    }

    public void finish(byte[] data, boolean unused) {
        digest.update(data);
        hashValue = digest.digest();
    }

    public byte[] getHash() { return hashValue; }

    public static byte[] hash(String algorithm, byte[] data) throws CryptoException {
        try {
            return MessageDigest.getInstance(jdkHashName(algorithm)).digest(data);
        } catch (Exception e) {
            throw new CryptoException("Could not create hash algorithm: \"" + algorithm + "\" not supported.", e);
        }
    }

    public static byte[] digest(String algorithm, byte[] data) throws CryptoException {
        return hash(algorithm, data);
    }

    // ----- Diffie-Hellman

    /** A private exponent x (twice the group's security in bits, at most its size) and e = g^x mod p. */
    public static BigInteger[] generateKeyPair(BigInteger g, BigInteger p, int bits) throws CryptoException {
        int xBits = Math.min(Math.max(2 * Math.min(bits / 8, 256), 256), p.bitLength() - 1);
        BigInteger x;
        do {
            x = new BigInteger(xBits, RANDOM);
        } while (x.signum() == 0);
        return new BigInteger[] { x, g.modPow(x, p) };
    }

    public static BigInteger[] generateDhKeyPair(BigInteger g, BigInteger p, int bits) throws CryptoException {
        return generateKeyPair(g, p, bits);
    }

    public static BigInteger[] deriveGroupParams(BigInteger g, BigInteger p, int bits) throws CryptoException {
        return generateKeyPair(g, p, bits);
    }

    /** K = f^x mod p, after checking 1 < f < p-1. */
    public static BigInteger computeDhSecret(BigInteger f, BigInteger x, BigInteger p, BigInteger g) throws CryptoException {
        if (f.compareTo(BigInteger.ONE) <= 0 || f.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            throw new CryptoException("Invalid Diffie-Hellman public value.");
        }
        return f.modPow(x, p);
    }

    // ----- elliptic-curve key agreement (curve ids as in CurveNames: 0-2 NIST, 5 X25519)

    public static EcKeyParams createEcKeyPair(int curveId) throws CryptoException {
        try {
            EcKeyParams p = new EcKeyParams();
            p.curveId = curveId;
            p.generator = curveId;
            p.params = curveId;
            if (curveId == 5) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("X25519");
                p.keyPair = g.generateKeyPair();
                p.publicValue = KeyConverter.rawEdPublicKey(p.keyPair.getPublic());
                p.publicKeyBytes = p.publicValue;
            } else {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(new ECGenParameterSpec(CurveNames.getJdkName(curveId)));
                p.keyPair = g.generateKeyPair();
                ECPoint w = ((ECPublicKey) p.keyPair.getPublic()).getW();
                p.x = w.getAffineX();
                p.y = w.getAffineY();
            }
            return p;
        } catch (Exception e) {
            throw new CryptoException("Cannot create an EC key pair: " + e.getMessage(), e);
        }
    }

    public static EcKeyParams createEcdhKey(int curveId) throws CryptoException {
        return createEcKeyPair(curveId);
    }

    /** The shared secret: the X25519 result or the x coordinate of the NIST curve point. */
    public static byte[] computeEcdhSecret(EcKeyParams mine, EcPoint peer) throws CryptoException {
        return computeEcdhSecret(mine, peer.curveId, peer.encoded);
    }

    public static byte[] computeEcdhSecret(EcKeyParams mine, EcPublicKeySpec peer) throws CryptoException {
        return computeEcdhSecret(mine, peer.curveId, peer.encoded);
    }

    private static byte[] computeEcdhSecret(EcKeyParams mine, int curveId, byte[] peer) throws CryptoException {
        try {
            PublicKey peerKey;
            KeyAgreement ka;
            if (curveId == 5) {
                if (peer.length != 32) {
                    throw new CryptoException("Invalid X25519 public value.");
                }
                byte[] be = new byte[32];
                for (int i = 0; i < 32; i++) {
                    be[i] = peer[31 - i];
                }
                be[0] &= 0x7F;
                peerKey = KeyFactory.getInstance("X25519").generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, be)));
                ka = KeyAgreement.getInstance("X25519");
            } else {
                int n = (peer.length - 1) / 2;
                if (peer.length < 3 || peer[0] != 4) {
                    throw new CryptoException("Invalid EC public point.");
                }
                ECPoint w = new ECPoint(new BigInteger(1, DataUtil.copyOf(peer, 1, n)), new BigInteger(1, DataUtil.copyOf(peer, 1 + n, n)));
                peerKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, Certificate.curveSpec(curveId)));
                ka = KeyAgreement.getInstance("ECDH");
            }
            ka.init(mine.keyPair.getPrivate());
            ka.doPhase(peerKey, true);
            return ka.generateSecret();
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException("Key agreement failed: " + e.getMessage(), e);
        }
    }

    // ----- signatures over a key pair

    public void setRsaKey(KeyPair k) { keyPair = k; }
    public void setEccKey(KeyPair k) { keyPair = k; }
    public void setDsaKey(KeyPair k) { keyPair = k; }
    public void setEdDsaKey(KeyPair k) { keyPair = k; }

    /** An RSA public key from its numbers (a CA key). */
    public void setPublicKey(RsaKeyParams p) throws CryptoException {
        try {
            byte[] e = p.exponent != null ? p.exponent : p.publicExponent;
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, p.modulus), new BigInteger(1, e)));
            keyPair = new KeyPair(pub, null);
        } catch (Exception ex) {
            throw new CryptoException("Invalid RSA key: " + ex.getMessage(), ex);
        }
    }

    public static boolean isSha1Allowed() {
        return true;
    }

    /** PKCS#1 v1.5 DigestInfo prefixes (RFC 8017, 9.2 note 1). */
    private static byte[] digestInfo(String hashName, byte[] hash) {
        String h = jdkHashName(hashName);
        String prefix = h.equals("SHA-1") ? "3021300906052b0e03021a05000414"
            : h.equals("SHA-224") ? "302d300d06096086480165030402040500041c"
            : h.equals("SHA-256") ? "3031300d060960864801650304020105000420"
            : h.equals("SHA-384") ? "3041300d060960864801650304020205000430"
            : h.equals("SHA-512") ? "3051300d060960864801650304020305000440"
            : h.equals("MD5") ? "3020300c06082a864886f70d020505000410" : "";
        byte[] p = new BigInteger("01" + prefix, 16).toByteArray();
        byte[] out = new byte[p.length - 1 + hash.length];
        System.arraycopy(p, 1, out, 0, p.length - 1);
        System.arraycopy(hash, 0, out, p.length - 1, hash.length);
        return out;
    }

    private byte[] sign(String alg, byte[] data) throws CryptoException {
        try {
            Signature s = Signature.getInstance(alg);
            s.initSign(keyPair.getPrivate());
            s.update(data);
            return s.sign();
        } catch (Exception e) {
            throw new CryptoException("Signing failed: " + e.getMessage(), e);
        }
    }

    private boolean verify(String alg, byte[] data, byte[] signature) {
        try {
            Signature s = Signature.getInstance(alg);
            s.initVerify(keyPair.getPublic());
            s.update(data);
            return s.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** RSA-PSS over a precomputed hash (MGF1; salt length -1: the hash length). */
    private static org.bouncycastle.crypto.signers.PSSSigner pssSigner(String hashName, String mgfHash, int saltLength, int hashLength) {
        return org.bouncycastle.crypto.signers.PSSSigner.createRawSigner(new org.bouncycastle.crypto.engines.RSABlindedEngine(),
            bcDigest(hashName), bcDigest(mgfHash == null ? hashName : mgfHash), saltLength < 0 ? hashLength : saltLength,
            org.bouncycastle.crypto.signers.PSSSigner.TRAILER_IMPLICIT);
    }

    private static org.bouncycastle.crypto.Digest bcDigest(String name) {
        switch (jdkHashName(name)) {
            case "SHA-1": return new org.bouncycastle.crypto.digests.SHA1Digest();
            case "SHA-224": return new org.bouncycastle.crypto.digests.SHA224Digest();
            case "SHA-384": return new org.bouncycastle.crypto.digests.SHA384Digest();
            case "SHA-512": return new org.bouncycastle.crypto.digests.SHA512Digest();
            default: return new org.bouncycastle.crypto.digests.SHA256Digest();
        }
    }

    /** RSA PKCS#1 v1.5 or PSS over a hash. */
    public byte[] signRsa(byte[] hash, String hashName, boolean pss, String mgfHash, int saltLength, boolean pssVariable) throws CryptoException {
        if (pss) {
            try {
                org.bouncycastle.crypto.signers.PSSSigner s = pssSigner(hashName, mgfHash, saltLength, hash.length);
                s.init(true, org.bouncycastle.crypto.util.PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded()));
                s.update(hash, 0, hash.length);
                return s.generateSignature();
            } catch (Exception e) {
                throw new CryptoException("Signing failed: " + e.getMessage(), e);
            }
        }
        return sign("NONEwithRSA", digestInfo(hashName, hash));
    }

    public boolean verifyRsa(byte[] signature, byte[] hash, String hashName, boolean pss, String mgfHash, int saltLength, boolean pssVariable) throws CryptoException {
        if (pss) {
            try {
                org.bouncycastle.crypto.signers.PSSSigner s = pssSigner(hashName, mgfHash, saltLength, hash.length);
                s.init(false, org.bouncycastle.crypto.util.PublicKeyFactory.createKey(keyPair.getPublic().getEncoded()));
                s.update(hash, 0, hash.length);
                return s.verifySignature(signature);
            } catch (Exception e) {
                return false;
            }
        }
        return verify("NONEwithRSA", digestInfo(hashName, hash), signature);
    }

    /** Verifies an RSA signature over a SHA-1 digest with the key of setPublicKey. */
    public boolean verifySignature(byte[] signature, byte[] hash, String hashName) throws CryptoException {
        return verifyRsa(signature, hash, hashName, false, hashName, 0, false);
    }

    /** ECDSA over a hash; the signature is r||s, each the size of the curve. */
    public byte[] signEcc(byte[] hash, String hashName, int unused) throws CryptoException {
        return sign("NONEwithECDSAinP1363Format", hash);
    }

    public boolean verifyEcc(byte[] signature, byte[] hash, String hashName) throws CryptoException {
        return verify("NONEwithECDSAinP1363Format", hash, signature);
    }

    /** DSA over a hash of any length (its leftmost bits as q needs, FIPS 186); the signature is r||s, each the size of q. */
    public byte[] signDsa(byte[] hash, int unused) throws CryptoException {
        try {
            org.bouncycastle.crypto.signers.DSADigestSigner s = dsaSigner();
            s.init(true, org.bouncycastle.crypto.util.PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded()));
            s.update(hash, 0, hash.length);
            return s.generateSignature();
        } catch (Exception e) {
            throw new CryptoException("Signing failed: " + e.getMessage(), e);
        }
    }

    public boolean verifyDsa(byte[] hash, byte[] signature) throws CryptoException {
        try {
            org.bouncycastle.crypto.signers.DSADigestSigner s = dsaSigner();
            s.init(false, org.bouncycastle.crypto.util.PublicKeyFactory.createKey(keyPair.getPublic().getEncoded()));
            s.update(hash, 0, hash.length);
            return s.verifySignature(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** The JDK's raw DSA takes 20-byte hashes only. */
    private static org.bouncycastle.crypto.signers.DSADigestSigner dsaSigner() {
        return new org.bouncycastle.crypto.signers.DSADigestSigner(new org.bouncycastle.crypto.signers.DSASigner(),
            new org.bouncycastle.crypto.digests.NullDigest(), org.bouncycastle.crypto.signers.PlainDSAEncoding.INSTANCE);
    }

    public byte[] signEdDsa(byte[] data) throws CryptoException {
        return sign(keyPair.getPrivate().getAlgorithm(), data);
    }

    public boolean verifyEdDsa(byte[] data, byte[] signature) throws CryptoException {
        return verify(keyPair.getPublic().getAlgorithm(), data, signature);
    }

    public byte[] signStream(InputStream in, String hashName, boolean unused, int saltLength) throws CryptoException {
        return signRsa(hash(hashName, readAll(in)), hashName, false, hashName, saltLength, false);
    }

    public boolean verifyStream(byte[] signature, InputStream in, String hashName, boolean unused, int saltLength) throws CryptoException {
        return verifyRsa(signature, hash(hashName, readAll(in)), hashName, false, hashName, saltLength, false);
    }

    private static byte[] readAll(InputStream in) throws CryptoException {
        try {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new CryptoException(e.getMessage(), e);
        }
    }

    public byte[] rsaEncrypt(byte[] data) throws CryptoException {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, keyPair.getPublic() != null ? keyPair.getPublic() : keyPair.getPrivate());
            return c.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException("RSA encryption failed: " + e.getMessage(), e);
        }
    }

    public byte[] rsaDecrypt(byte[] data) throws CryptoException {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return c.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException("RSA decryption failed: " + e.getMessage(), e);
        }
    }

    /** One HMAC over data (names as initMac: hmacsha1, HMAC256, hmacsha512, hmacmd5 ...). */
    public static byte[] hmac(String name, byte[] key, byte[] data) throws CryptoException {
        AeadCipher c = new AeadCipher();
        c.initMac(name, key);
        c.updateMac(data, true);
        return c.macValue;
    }

    // ----- (crypto) incremental hashing as Pkcs12Kdf calls it
    public static int digestLength(String algorithm) throws CryptoException {
        try {
            return MessageDigest.getInstance(jdkHashName(algorithm)).getDigestLength();
        } catch (Exception e) {
            throw new CryptoException("Could not create hash algorithm: \"" + algorithm + "\" not supported.", e);
        }
    }

    public void reset() { digest.reset(); }

    public void update(byte[] data, boolean unused) { digest.update(data); }

    /** The hash of what was updated since the last reset. */
    public byte[] digest() { hashValue = digest.digest(); return hashValue; }
}
