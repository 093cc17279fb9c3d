package IxriRo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The canonical Huffman code of HPACK (RFC 7541, Appendix B), used by HTTP/2 HPACK and HTTP/3
 * QPACK string literals.
 */
class HuffmanCodec {
  /** Code length of each symbol 0..256 (256 is EOS): the character minus 'A' plus 5. */
  private static final String LENGTHS =
      "ISXXXXXXXTZXXZXXXXXXXXZXXXXXXXXXBFFHIBDGFFDGDBBBAAABBBBBBBCDKBHFIBCCCCCCCCCCCCCCCCCCCCCCDCDIOIJBKABABABBBACCBBBABCBAABCCCCCKGJIXPRPPRRRSRSSSSSTSTTRSTSSSSQRSRSSTRQPRRSSQSRRTQRSSQQRQSRSSPRRRSRRSVVPORSRUVVVWWVTUOQVWWVWTQQVVXWWWPTPQRQQSRRUUTTVSVWVVWWWWWXWWWWWVZ";
  private static final int[] CODES = new int[257];
  private static final int[] LENGTH = new int[257];
  /** Per code length: the first code, and the index in SYMBOLS of its first symbol. */
  private static final int[] FIRST_CODE = new int[32];
  private static final int[] FIRST_INDEX = new int[32];
  private static final int[] COUNT = new int[32];
  private static final int[] SYMBOLS = new int[257];

  static {
    int code = 0, n = 0, previous = 0;
    for (int len = 5; len <= 30; len++) {
      for (int s = 0; s < 257; s++) {
        if (LENGTHS.charAt(s) - 'A' + 5 != len) continue;
        if (previous != 0) code = (code + 1) << (len - previous);
        if (COUNT[len] == 0) {
          FIRST_CODE[len] = code;
          FIRST_INDEX[len] = n;
        }
        previous = len;
        COUNT[len]++;
        CODES[s] = code;
        LENGTH[s] = len;
        SYMBOLS[n++] = s;
      }
    }
  }

  public static byte[] encode(String text) {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    long bits = 0;
    int count = 0;
    for (byte b : data) {
      int s = b & 0xff;
      bits = (bits << LENGTH[s]) | CODES[s];
      count += LENGTH[s];
      while (count >= 8) {
        count -= 8;
        out.write((int) (bits >> count));
      }
    }
    if (count > 0) {
      // pad with the most significant bits of EOS (all ones)
      out.write((int) ((bits << (8 - count)) | (0xff >> count)));
    }
    return out.toByteArray();
  }

  public static String decode(byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int code = 0, len = 0;
    for (byte b : data) {
      for (int i = 7; i >= 0; i--) {
        code = (code << 1) | ((b >> i) & 1);
        len++;
        if (len > 30) throw new ProtocolException(9, "COMPRESSION_ERROR: invalid Huffman code");
        if (len >= 5 && COUNT[len] > 0 && code - FIRST_CODE[len] >= 0 && code - FIRST_CODE[len] < COUNT[len]) {
          int s = SYMBOLS[FIRST_INDEX[len] + code - FIRST_CODE[len]];
          if (s == 256) throw new ProtocolException(9, "COMPRESSION_ERROR: EOS in Huffman string");
          out.write(s);
          code = 0;
          len = 0;
        }
      }
    }
    // what is left must be a prefix of EOS, shorter than one byte
    if (len > 7 || code != (1 << len) - 1)
      throw new ProtocolException(9, "COMPRESSION_ERROR: invalid Huffman padding");
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
