package IxriRo;

/** RSA key numbers as unsigned big-endian bytes. */
class RsaKeyParams {
    byte[] modulus;
    byte[] publicExponent;
    /** The public exponent where a caller names it so (a CA key). */
    byte[] exponent;
    byte[] privateExponent;
    byte[] primeP;
    byte[] primeQ;
    byte[] primeExponentP;
    byte[] primeExponentQ;
    byte[] crtCoefficient;
}
