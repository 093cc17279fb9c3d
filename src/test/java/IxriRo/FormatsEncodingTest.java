package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;
import org.junit.jupiter.api.Test;

/** Base64 and quoted-printable streams against java.util.Base64 and Python's quopri. */
class FormatsEncodingTest {

  /** Writes data through a Base64OutputStream in uneven pieces and returns what came out. */
  static byte[] through(boolean decode, byte[] data) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Base64OutputStream s = new Base64OutputStream(out, decode);
    for (int off = 0, step = 1; off < data.length; off += step, step = step % 7 + 1) {
      byte[] piece = java.util.Arrays.copyOfRange(data, off, Math.min(data.length, off + step));
      s.write(piece, 0, piece.length);
    }
    s.flush();
    return out.toByteArray();
  }

  @Test
  void base64StreamsMatchJavaUtilBase64() throws Exception {
    Random r = new Random(3);
    for (int len : new int[] {0, 1, 2, 1002}) {
      byte[] data = new byte[len];
      r.nextBytes(data);
      String expected = Base64.getEncoder().encodeToString(data);
      assertEquals(expected, new String(through(false, data), StandardCharsets.US_ASCII));
      assertArrayEquals(data, through(true, expected.getBytes(StandardCharsets.US_ASCII)));
    }
    // unpadded input decodes too
    assertArrayEquals("ab".getBytes(), through(true, "YWI".getBytes()));
    assertThrows(IOException.class, () -> through(true, "Y===".getBytes()));
    assertThrows(IOException.class, () -> new Base64OutputStream(new ByteArrayOutputStream(), true).write('Y'));
  }

  static String python(String script, byte[] stdin) throws Exception {
    return new String(FormatsCompressionTest.run(stdin, "python3", "-c", script), StandardCharsets.ISO_8859_1);
  }

  @Test
  void quotedPrintableMatchesPythonQuopri() throws Exception {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 40; i++)
      sb.append("Line ").append(i).append(" caf\u00e9 = ").append("x".repeat(i * 3)).append(i % 5 == 0 ? " \r\n" : "\r\n");
    byte[] text = sb.append("tail\tend").toString().getBytes(StandardCharsets.ISO_8859_1);

    // ours encodes, quopri decodes
    byte[] encoded = new QuotedPrintableInputStream(new ByteArrayInputStream(text)).readAllBytes();
    for (String line : new String(encoded, StandardCharsets.ISO_8859_1).split("\r\n"))
      assertTrue(line.length() <= 76, line);
    assertEquals(new String(text, StandardCharsets.ISO_8859_1),
        python("import sys,quopri; sys.stdout.buffer.write(quopri.decodestring(sys.stdin.buffer.read()))", encoded));

    // quopri encodes (its line breaks made CRLF), ours decodes, fed in pieces that split escapes
    String fromPython = python("import sys,quopri; sys.stdout.buffer.write(quopri.encodestring(sys.stdin.buffer.read().replace(b'\\r\\n', b'\\n')))", text)
        .replace("\n", "\r\n");
    byte[] q = fromPython.getBytes(StandardCharsets.ISO_8859_1);
    QuotedPrintableDecoder decoder = new QuotedPrintableDecoder();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int off = 0; off < q.length; off += 5)
      out.write(decoder.decode(q, off, Math.min(5, q.length - off)));
    assertEquals(new String(text, StandardCharsets.ISO_8859_1), out.toString(StandardCharsets.ISO_8859_1));

    assertThrows(ProtocolException.class, () -> new QuotedPrintableDecoder().decode("a=G1b".getBytes(), 0, 5));
  }
}
