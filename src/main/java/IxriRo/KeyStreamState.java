package IxriRo;

/**
 * The traditional PKWARE (ZipCrypto) key stream: three 32-bit keys set from the password and
 * updated with each plain byte.
 */
class KeyStreamState {
  private int key0 = 0x12345678, key1 = 0x23456789, key2 = 0x34567890;

  KeyStreamState(byte[] password) {
    for (byte b : password) update(b);
  }

  private static int crc32(int crc, byte b) {
    int c = (crc ^ b) & 0xFF;
    for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
    return (crc >>> 8) ^ c;
  }

  /** Mixes one plain byte into the keys. */
  void update(byte b) {
    key0 = crc32(key0, b);
    key1 = (key1 + (key0 & 0xFF)) * 134775813 + 1;
    key2 = crc32(key2, (byte) (key1 >>> 24));
  }

  /** The next key stream byte, to XOR with a cipher byte. */
  int nextKeyByte() {
    int t = (key2 | 2) & 0xFFFF;
    return ((t * (t ^ 1)) >>> 8) & 0xFF;
  }
}
