package IxriRo;

/** CipherUtil under the name the OpenPGP stream code uses, with its few extra helpers. */
public class CommonUtil extends CipherUtil {
  /** The key size in bits of a symmetric algorithm. */
  public static int getKeyBits(int id) {
    return getKeySize(id);
  }

  public static void appendRandom(ByteArrayBuilder out, int n) {
    out.append(RandomBytes.generate(n));
  }

  public static void appendDump(byte[] b, int length, ByteTextBuffer out) {
    appendHex(b, length, out);
  }
}
