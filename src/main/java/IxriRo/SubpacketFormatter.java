package IxriRo;

/** Text forms of OpenPGP signature subpacket values for the subpackets' descriptions. */
class SubpacketFormatter {
  private static final String[] SYMMETRIC = {"Plaintext", "IDEA", "TripleDES", "CAST5", "Blowfish", null, null,
      "AES-128", "AES-192", "AES-256", "Twofish", "Camellia-128", "Camellia-192", "Camellia-256"};
  private static final String[] AEAD = {null, "EAX", "OCB", "GCM"};

  /** Appends the first length bytes as hex. */
  public static void appendHex(byte[] data, int length, ByteTextBuffer out) {
    CipherUtil.appendHex(data, length, out);
  }

  private static String name(String[] names, int code) {
    return code < names.length && names[code] != null ? names[code] : "Unknown(" + code + ")";
  }

  /** Subpacket 39 (preferred AEAD ciphersuites): pairs of symmetric and AEAD algorithm, e.g. "AES-256/OCB". */
  public static String describe(int subpacketType, byte[] data) {
    StringBuilder sb = new StringBuilder();
    if (subpacketType == 39) {
      for (int i = 0; i + 1 < data.length; i += 2) {
        if (sb.length() > 0) sb.append(", ");
        sb.append(name(SYMMETRIC, data[i] & 0xFF)).append('/').append(name(AEAD, data[i + 1] & 0xFF));
      }
    } else {
      for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
    }
    return sb.toString();
  }
}
