package IxriRo;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes and decodes data in a text format: format 3 is URL (percent) encoding, where the
 * encode flag also encodes the reserved characters (':' '/' ...) and a space becomes "%20".
 */
public class Encoder {
  public static final int FORMAT_URL = 3;

  private final Object owner;
  private final Object connection;
  private int format = FORMAT_URL;
  private boolean encodeFlag = false;
  private byte[] decodedData = new byte[0];
  private byte[] encodedData = new byte[0];

  public Encoder(Object owner, Object connection) {
    this.owner = owner;
    this.connection = connection;
  }

  public void setFormat(int value) {
    format = value;
  }

  public void setEncodeFlag(boolean value) { encodeFlag = value; }
  public void setDecodedData(byte[] data) { decodedData = data; }
  public byte[] getDecodedData() { return decodedData; }
  public void setEncodedData(byte[] data) { encodedData = data; }
  public byte[] getEncodedData() { return encodedData; }

  public void encode() {
    String text = new String(decodedData, StandardCharsets.UTF_8);
    String out = URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    if (!encodeFlag) {
      out = out.replace("%3A", ":").replace("%2F", "/");
    }
    encodedData = out.getBytes(StandardCharsets.UTF_8);
  }

  public void decode() {
    String text = new String(encodedData, StandardCharsets.UTF_8).replace("+", "%2B");
    decodedData = URLDecoder.decode(text, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
  }

  /** The data as hex text (lower case unless upper). */
  public static byte[] toHex(byte[] data, boolean upper) {
    StringBuilder sb = new StringBuilder();
    for (byte b : data) {
      sb.append(String.format(upper ? "%02X" : "%02x", b & 0xff));
    }
    return sb.toString().getBytes(StandardCharsets.US_ASCII);
  }
}
