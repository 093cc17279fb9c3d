package IxriRo;

import java.io.ByteArrayInputStream;

/** Signs and verifies digital signatures, and encrypts and decrypts data
  * with the RSA key of a certificate. */
public class SignatureUtil {

    ///*********************************************************************************
    ///  RSA Public Key Encryption
    ///*********************************************************************************

    /** Encrypt some data using the RSA key of a certificate. */
    public static byte[] encrypt(Certificate cert, byte[] data) {
        // Only RSA keys are accepted, and the check runs before any cipher is created. The key
        // comes from the certificate's key params.
        PrivateKeyParams key = cert.getKeyInfo().getKeyParams();
        if (!key.isRsa())
            throw new ProtocolException("Public Key Encryption only supported with RSA certificates");

        AeadCipher crypto = new AeadCipher();

        try {
            crypto.setRsaKey(key.rsaKey);
            return crypto.rsaEncrypt(data);
        }
        catch (CryptoException e) {
            // Crypto failures are rethrown as ProtocolException, so callers only have to handle
            // one exception type.
            throw new ProtocolException(e);
        }
    }

    /** Decrypt some data using the RSA key of a certificate. */
    public static byte[] decrypt(Certificate cert, byte[] data) {
        PrivateKeyParams key = cert.getKeyInfo().getKeyParams();
        if (!key.isRsa())
            throw new ProtocolException("Public Key Encryption only supported with RSA certificates");

        AeadCipher crypto = new AeadCipher();

        try {
            crypto.setRsaKey(key.rsaKey);
            return crypto.rsaDecrypt(data);
        }
        catch (CryptoException e) {
            throw new ProtocolException(e);
        }
    }

    ///*********************************************************************************
    ///  rsa / dsa / ecc / eddsa
    ///  Digital signature create / verify
    ///*********************************************************************************

    /** Sign a byte array with the private key of a certificate.
      * @param cert The certificate must have an associated private key.
      * @param data Data to hash and sign.
      * @param hash The hash algorithm to use.
      * @return Encoded digital signature. */
    public static byte[] sign(Certificate cert, byte[] data, String hash) {
        // Defaults are no PSS, pssVariable true and salt length 0. The data is hashed before
        // signing.
        return signWithCertificate(cert, data, hash, false, true, 0, true);
    }

    /** Sign a byte array with the private key of a certificate.
      * @param cert The certificate must have an associated private key.
      * @param data Data to hash and sign.
      * @param hash The hash algorithm to use.
      * @param pss True to use RSA-PSS.
      * @param pssVariable Passed to the RSA signer.
      * @param pssSaltLen Passed to the ECC and DSA signers.
      * @return Encoded digital signature. */
    public static byte[] sign(Certificate cert, byte[] data, String hash, boolean pss, boolean pssVariable, int pssSaltLen) {
        return signWithCertificate(cert, data, hash, pss, pssVariable, pssSaltLen, true);
    }

    /** Sign a byte array with a private key.
      * @param key Private key.
      * @param data Data to hash and sign.
      * @param hash The hash algorithm to use.
      * @param pss True to use RSA-PSS.
      * @param pssVariable Passed to the RSA signer.
      * @param pssSaltLen Passed to the ECC and DSA signers.
      * @return Encoded digital signature. */
    public static byte[] sign(PrivateKeyParams key, byte[] data, String hash, boolean pss, boolean pssVariable, int pssSaltLen) {
        return signWithKey(key, data, hash, pss, pssVariable, pssSaltLen, true);
    }

    /** Sign a hashed byte array with the private key of a certificate.
      * Not supported for EdDSA.
      * @param cert The certificate must have an associated private key.
      * @param data Pre-hashed data to sign.
      * @param hashName The hash algorithm name.
      * @param pss True to use RSA-PSS.
      * @param pssVariable Passed to the RSA signer.
      * @param pssSaltLen Passed to the ECC and DSA signers.
      * @return Encoded digital signature. */
    public static byte[] signPrehashed(Certificate cert, byte[] data, String hashName, boolean pss, boolean pssVariable, int pssSaltLen) {
        // With hashFirst false, the data is used as an already computed digest. The EdDSA branch
        // rejects this.
        return signWithCertificate(cert, data, hashName, pss, pssVariable, pssSaltLen, false);
    }

    private static byte[] signWithCertificate(Certificate cert, byte[] data, String hash, boolean pss, boolean pssVariable, int pssSaltLen, boolean hashFirst) {
        if (!cert.hasPrivateKey())
            throw new ProtocolException("Signing Error: Cannot get the private key from the certificate.");

        // Only this path upper-cases the hash name. A key passed straight to sign() keeps the
        // caller's case, but the SHA1 check below compares case-insensitively either way.
        hash = hash.toUpperCase();
        return signWithKey(cert.getKeyInfo().getKeyParams(), data, hash, pss, pssVariable, pssSaltLen, hashFirst);
    }

    private static byte[] signWithKey(PrivateKeyParams key, byte[] data, String hash, boolean pss, boolean pssVariable, int pssSaltLen, boolean hashFirst) {
        // confirm the key is present
        if (key == null || !key.hasKey())
            throw new ProtocolException("Signing Error: Cannot get the private key from the certificate.");

        // SHA1 is refused whenever AeadCipher disallows it. EdDSA is exempt because its signer is
        // never given the hash name.
        if (!AeadCipher.isSha1Allowed() && !key.isEdDsa() && hash.toUpperCase().equals("SHA1"))
            throw new ProtocolException("Signing Error: SHA1 is disallowed in digital signature generation in FIPS compliant mode.");

        AeadCipher crypto = new AeadCipher();

        // sign
        try {
            // rsa
            if (key.isRsa()) {
                crypto.setRsaKey(key.rsaKey);

                // rsa-pss in fips compliant mode
                if (pss && Constants.fipsMode) {
                    // In FIPS mode RSA-PSS signs the raw stream and the signer hashes it itself.
                    // That is why a digest supplied by the caller cannot be used here.
                    if (hashFirst)
                        return crypto.signStream(new ByteArrayInputStream(data), hash, true, -1);
                    else
                        throw new ProtocolException("Signing Error: Hashed data is not supported with RSA-PSS in FIPS compliant mode.");
                
                }
                else {
                    if (hashFirst)
                        data = AeadCipher.hash(hash, data);

                    // The same hash name fills both hash arguments. The salt length is always -1
                    // here, so pssSaltLen has no effect on RSA signing.
                    return crypto.signRsa(data, hash, pss, hash, -1, pssVariable);

                }

            }
            // ecc
            else if (key.isEcc()) {
                crypto.setEccKey(key.eccKey);

                if (hashFirst)
                    data = AeadCipher.hash(hash, data);

                // pssSaltLen is passed to the ECC signer, unlike the RSA branch.
                return crypto.signEcc(data, hash, pssSaltLen);

            }
            // dsa
            else if (key.isDsa()) {
                crypto.setDsaKey(key.dsaKey);
                if (hashFirst)
                    data = AeadCipher.hash(hash, data);

                return crypto.signDsa(data, pssSaltLen);

            }
            // eddsa
            else if (key.isEdDsa()) {
                // EdDSA signs the message itself, so pre-hashed input is rejected rather than
                // signed.
                if (!hashFirst)
                    throw new ProtocolException("Signing Error: Hashed data is not supported with EdDSA.");

                crypto.setEdDsaKey(key.edDsaKey);

                return crypto.signEdDsa(data);

            }
            else {
                throw new ProtocolException("Unsupported private key algorithm.");
            }

        }
        catch (CryptoException e) { throw new ProtocolException(e); }
    }

    /** Verify a signature with a certificate.
      * @param cert Certificate with a public key.
      * @param signature Digital signature.
      * @param data Data to verify.
      * @param hash The hash algorithm to use.
      * @return True if valid. */
    public static boolean verify(Certificate cert, byte[] signature, byte[] data, String hash) {
        // Defaults are no PSS, salt length -1 and pssVariable true. The data is hashed first.
        return verifyWithCertificate(cert, signature, data, hash, false, -1, true, true);
    }

    /** Verify a signature with a certificate.
      * @param cert Certificate with a public key.
      * @param signature Digital signature.
      * @param data Data to verify.
      * @param hash The hash algorithm to use.
      * @param pss True to use RSA-PSS.
      * @param pssSaltLen Passed to the RSA verifier.
      * @param pssVariable Passed to the RSA verifier.
      * @return True if valid. */
    public static boolean verify(Certificate cert, byte[] signature, byte[] data, String hash, boolean pss, int pssSaltLen, boolean pssVariable) {
        return verifyWithCertificate(cert, signature, data, hash, pss, pssSaltLen, pssVariable, true);
    }

    /** Verify a signature over pre-hashed data with a certificate.
      * @param cert Certificate with a public key.
      * @param signature Digital signature.
      * @param data Pre-hashed data to verify.
      * @param hash The hash algorithm name.
      * @param pss True to use RSA-PSS.
      * @param pssSaltLen Passed to the RSA verifier.
      * @param pssVariable Passed to the RSA verifier.
      * @return True if valid. */
    public static boolean verifyPrehashed(Certificate cert, byte[] signature, byte[] data, String hash, boolean pss, int pssSaltLen, boolean pssVariable) {
        return verifyWithCertificate(cert, signature, data, hash, pss, pssSaltLen, pssVariable, false);
    }

    private static boolean verifyWithCertificate(Certificate cert, byte[] signature, byte[] data, String hash, boolean pss, int pssSaltLen, boolean pssVariable, boolean hashFirst) {
        try {
            // Any exception, including a certificate with no key info, becomes false. The verify
            // methods report failure by returning false, not by throwing.
            return verifyWithKey(cert.getKeyInfo().getKeyParams(), signature, data, hash, pss, pssSaltLen, pssVariable, hashFirst);
        }
        catch (Exception e) { return false; }
    }

    /**
     * There is no SHA1 restriction on verification; only signing enforces it.
     */
    private static boolean verifyWithKey(PrivateKeyParams key, byte[] signature, byte[] data, String hash, boolean pss, int pssSaltLen, boolean pssVariable, boolean hashFirst) {

        AeadCipher crypto = new AeadCipher();

        // verify
        try {
            // rsa
            if (key.isRsa()) {
                crypto.setRsaKey(key.rsaKey);
                
                // rsa-pss in fips compliant mode
                if (pss && Constants.fipsMode) {

                    // This mirrors signing: FIPS RSA-PSS verifies the stream, and pre-hashed input
                    // gives false instead of an exception.
                    if (hashFirst)
                        return crypto.verifyStream(signature, new ByteArrayInputStream(data), hash, true, pssSaltLen);
                    else
                        return false;
                
                }
                else {

                    if (hashFirst)
                        data = AeadCipher.hash(hash, data);

                    return crypto.verifyRsa(signature, data, hash, pss, hash, pssSaltLen, pssVariable);
                }

            }
            // ecc
            else if (key.isEcc()) {
                crypto.setEccKey(key.eccKey);
                if (hashFirst)
                    data = AeadCipher.hash(hash, data);
                return crypto.verifyEcc(signature, data, hash);

            }
            // dsa
            else if (key.isDsa()) {
                if (hashFirst)
                    data = AeadCipher.hash(hash, data);
                crypto.setDsaKey(key.dsaKey);
                // verifyDsa takes the data first and the signature second, the reverse of the
                // other verifiers.
                return crypto.verifyDsa(data, signature);

            }
            // eddsa
            else if (key.isEdDsa()) {
                // Pre-hashed input cannot be checked with EdDSA, so the result is false.
                if (!hashFirst)
                    return false;

                crypto.setEdDsaKey(key.edDsaKey);
                return crypto.verifyEdDsa(data, signature);

            }
            else {
                // An unknown key type counts as an invalid signature.
                return false;
            }

        }
        catch (Exception ude) { return false; }
    }

}
