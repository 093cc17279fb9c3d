package IxriRo;

import java.nio.charset.StandardCharsets;

/** The bytes of response text (UTF-8). */
class TextCodec {
  public static byte[] encode(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
