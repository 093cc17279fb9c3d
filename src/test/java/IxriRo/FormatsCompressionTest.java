package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** Compression jobs against the reference tools: xz (LZMA2, delta), compress and gzip (.Z), zlib. */
class FormatsCompressionTest {

  /** Text with repeats, then random bytes: both literals and matches get coded. */
  static byte[] sample(int size) {
    StringBuilder sb = new StringBuilder();
    Random r = new Random(7);
    while (sb.length() < size / 2)
      sb.append("row ").append(r.nextInt(500)).append(", the quick brown fox; ");
    byte[] text = sb.toString().getBytes(StandardCharsets.US_ASCII);
    byte[] out = new byte[size];
    System.arraycopy(text, 0, out, 0, size / 2);
    for (int i = size / 2; i < size; i++) out[i] = (byte) r.nextInt(256);
    return out;
  }

  /** Runs a tool with stdin and returns its stdout; skips the test when the tool is missing. */
  static byte[] run(byte[] stdin, String... cmd) throws Exception {
    Process p;
    try {
      p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    } catch (IOException e) {
      Assumptions.abort(cmd[0] + " is not installed");
      return null;
    }
    Thread w = new Thread(() -> {
      try (OutputStream o = p.getOutputStream()) { o.write(stdin); } catch (IOException ignored) { }
    });
    w.start();
    byte[] out = p.getInputStream().readAllBytes();
    w.join();
    assertEquals(0, p.waitFor(), String.join(" ", cmd));
    return out;
  }

  static byte[] readAll(InputStream in, int chunk) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[chunk];
    int n;
    while ((n = in.read(b, 0, chunk)) != -1) out.write(b, 0, n);
    return out.toByteArray();
  }

  @Test
  void lzma2RawStreamsFromXzDecode() throws Exception {
    byte[] data = sample(300_000);
    byte[] xz = run(data, "xz", "--format=raw", "--lzma2=preset=6,dict=64KiB", "-c");
    assertArrayEquals(data, readAll(new LzmaInputStream(new ByteArrayInputStream(xz), 1 << 16), 65536));
    // byte-at-a-time reads stop inside chunks and resume pending matches
    LzmaInputStream one = new LzmaInputStream(new ByteArrayInputStream(xz), 1 << 16);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; (b = one.read()) != -1; ) out.write(b);
    assertArrayEquals(data, out.toByteArray());

    byte[] bad = xz.clone();
    bad[40] ^= 0x55; // inside the first, LZMA-coded chunk
    assertThrows(IOException.class, () -> readAll(new LzmaInputStream(new ByteArrayInputStream(bad), 1 << 16), 4096));
    // a chunk that continues a dictionary never reset is corrupt
    assertThrows(CorruptDataException.class, () -> new LzmaInputStream(new ByteArrayInputStream(new byte[] {2, 0, 0, 'x'}), 1 << 16).read());
    assertThrows(IllegalArgumentException.class, () -> new LzmaInputStream(new ByteArrayInputStream(xz), 100));
  }

  @Test
  void sevenZipHelpers() throws Exception {
    byte[] data = sample(20_000);
    CRC32 ref = new CRC32();
    ref.update(data);

    ChecksumInputStream ok = new ChecksumInputStream(new ByteArrayInputStream(data), (int) ref.getValue(), true);
    assertArrayEquals(data, readAll(ok, 1000));
    ok.close();
    ChecksumInputStream wrong = new ChecksumInputStream(new ByteArrayInputStream(data), (int) ref.getValue() + 1, true);
    readAll(wrong, 1000);
    assertThrows(ProtocolException.class, wrong::close);

    BoundedInputStream bounded = new BoundedInputStream(new ByteArrayInputStream(data), 100, 50, true);
    assertArrayEquals(java.util.Arrays.copyOfRange(data, 100, 150), bounded.readAllBytes());
    InputStream cat = new ConcatenatedInputStream(new ByteArrayInputStream(data, 0, 10), new ByteArrayInputStream(new byte[0]),
        new ByteArrayInputStream(data, 10, data.length - 10));
    assertArrayEquals(data, readAll(cat, 7));

    // counted output and the temp store keep the 7z CRC of what passes through them
    ByteArrayOutputStream sink = new ByteArrayOutputStream(), heard = new ByteArrayOutputStream();
    CountingOutputStream counted = new CountingOutputStream(sink, heard::write);
    counted.write(data, 0, 5000);
    for (int i = 5000; i < data.length; i++) counted.write(data[i]);
    counted.close();
    assertArrayEquals(data, sink.toByteArray());
    assertArrayEquals(data, heard.toByteArray());
    assertEquals(data.length, counted.getBytesWritten());
    assertEquals((int) ref.getValue(), counted.getCrc());
    for (String tempDir : new String[] {null, System.getProperty("java.io.tmpdir")}) {
      TempBackedStream store = new TempBackedStream(tempDir);
      store.getOutputStream().write(data, 0, 7000);
      store.getOutputStream().write(data, 7000, data.length - 7000);
      assertEquals((int) ref.getValue(), store.getCrc());
      store.reset();
      store.getOutputStream().write(data);
      assertEquals((int) ref.getValue(), store.getCrc());
      assertEquals(data.length, store.getMark());
      assertArrayEquals(data, readAll(store.getInputStream(), 999), "temp dir " + tempDir);
      store.reset();
    }
  }

  @Test
  void deltaFilterMatchesXzDelta() throws Exception {
    // a distance over 128 is stored as a negative byte
    for (int dist : new int[] {4, 200}) {
      byte[] data = sample(10_000);
      byte[] xz = run(data, "xz", "--format=raw", "--delta=dist=" + dist, "--lzma2=dict=64KiB", "-c");
      byte[] deltaOnly = run(xz, "xz", "-d", "--format=raw", "--lzma2=dict=64KiB", "-c");

      DeltaFilter delta = new DeltaFilter();
      delta.setState(new byte[] {(byte) (dist - 1)});
      byte[] encoded = data.clone();
      // in two calls, so the last bytes carry over between them
      delta.transform(encoded, 1001, true);
      byte[] rest = java.util.Arrays.copyOfRange(encoded, 1001, encoded.length);
      delta.transform(rest, rest.length, true);
      System.arraycopy(rest, 0, encoded, 1001, rest.length);
      assertArrayEquals(deltaOnly, encoded);

      byte[] decoded = readAll(new LzmaInputStream(new ByteArrayInputStream(xz), 1 << 16), 1 << 16);
      DeltaFilter undo = new DeltaFilter();
      undo.setState(new byte[] {(byte) (dist - 1)});
      undo.transform(decoded, decoded.length, false);
      assertArrayEquals(data, decoded);
    }
  }

  @Test
  void zlibStreamsDecodeWithAdler32Checked() throws Exception {
    byte[] data = sample(50_000);
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) { d.write(data); }
    byte[] zlib = z.toByteArray();
    assertArrayEquals(data, readAll(new ZlibInputStream(new ByteArrayInputStream(zlib)), 3000));

    byte[] badSum = zlib.clone();
    badSum[badSum.length - 1] ^= 1;
    assertThrows(ProtocolException.class, () -> readAll(new ZlibInputStream(new ByteArrayInputStream(badSum)), 3000));
    assertThrows(IOException.class, () -> new ZlibInputStream(new ByteArrayInputStream(new byte[] {0x78, 0x00})));
  }

  @Test
  void lzwMatchesCompressAndGzip() throws Exception {
    byte[] data = sample(120_000);
    byte[] dotZ = run(data, "compress", "-c");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    LzwCodec.decompress(new ByteArrayInputStream(dotZ), out, null, 0);
    assertArrayEquals(data, out.toByteArray());

    ByteArrayOutputStream mine = new ByteArrayOutputStream();
    LzwCodec.compress(new ByteArrayInputStream(data), mine, null, data.length);
    assertArrayEquals(data, run(mine.toByteArray(), "gzip", "-d", "-c"));

    assertThrows(ProtocolException.class, () -> LzwCodec.decompress(new ByteArrayInputStream(new byte[] {0x1f, (byte) 0x8b, 0}), null, null, 0));
  }
}
