package IxriRo;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * OpenPGP compressed data (packet tag 8): an algorithm byte (0 none, 1 ZIP = raw deflate,
 * 2 ZLIB; BZip2 is not supported) and the compressed packets.
 */
public class CompressedDataPacket extends BasePacket {
  public CompressedDataPacket() {
    setTag(8);
  }

  /** The packets inside, uncompressed. */
  public byte[] decompress() throws ProtocolException {
    byte[] body = getBody();
    if (body.length == 0) throw new ProtocolException(105, CipherUtil.getErrorMessage(105));
    int algorithm = body[0] & 0xFF;
    if (algorithm == 0) return java.util.Arrays.copyOfRange(body, 1, body.length);
    if (algorithm != 1 && algorithm != 2)
      throw new ProtocolException(130, "Unsupported compression algorithm " + algorithm + ".");
    Inflater inflater = new Inflater(algorithm == 1);
    inflater.setInput(body, 1, body.length - 1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    try {
      while (!inflater.finished()) {
        int n = inflater.inflate(buf);
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
          throw new ProtocolException(105, CipherUtil.getErrorMessage(105));
        out.write(buf, 0, n);
      }
    } catch (DataFormatException e) {
      throw new ProtocolException(e, 105, CipherUtil.getErrorMessage(105));
    } finally {
      inflater.end();
    }
    return out.toByteArray();
  }
}
