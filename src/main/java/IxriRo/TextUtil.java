package IxriRo;

/**
 * StringUtils under another name; only the members no other name offers are written here.
 */
public class TextUtil extends StringUtils {
  protected TextUtil() {
  }

  public static String toText(byte[] b) {
    return toUtf8String(b);
  }

  public static byte[] base64Decode(String s) {
    return decodeBinary(s);
  }

  public static boolean isLetter(char c) {
    return Character.isLetter(c);
  }

  public static boolean columnNamesEqual(String a, String b) {
    return identifiersMatch(a, b);
  }

  public static CodedException createException(String message) {
    return new CodedException("", message);
  }

  public static String getTypeName(Object o) {
    return className(o);
  }
}
