package IxriRo;

/** TLS registry values by name. */
class TlsUtil {
  /** TLS 1.3 SignatureScheme names (RFC 8446, section 4.2.3) and their codes. */
  private static final Object[] SIGNATURE_SCHEMES = {
    "rsa_pkcs1_sha256", 0x0401, "rsa_pkcs1_sha384", 0x0501, "rsa_pkcs1_sha512", 0x0601,
    "ecdsa_secp256r1_sha256", 0x0403, "ecdsa_secp384r1_sha384", 0x0503, "ecdsa_secp521r1_sha512", 0x0603,
    "rsa_pss_rsae_sha256", 0x0804, "rsa_pss_rsae_sha384", 0x0805, "rsa_pss_rsae_sha512", 0x0806,
    "ed25519", 0x0807, "ed448", 0x0808,
    "rsa_pss_pss_sha256", 0x0809, "rsa_pss_pss_sha384", 0x080a, "rsa_pss_pss_sha512", 0x080b,
    "rsa_pkcs1_sha1", 0x0201, "ecdsa_sha1", 0x0203,
  };

  /** The code of a signature scheme given by name (any case) or as a number such as 0x0804. */
  public static int getSignatureSchemeCode(String name) {
    String n = name.trim();
    for (int i = 0; i < SIGNATURE_SCHEMES.length; i += 2)
      if (((String) SIGNATURE_SCHEMES[i]).equalsIgnoreCase(n)) return (Integer) SIGNATURE_SCHEMES[i + 1];
    try {
      return n.toLowerCase().startsWith("0x") ? Integer.parseInt(n.substring(2), 16) : Integer.parseInt(n);
    } catch (NumberFormatException e) {
      throw new ProtocolException(202, "Unknown signature algorithm: " + name);
    }
  }
}
