package IxriRo;

import java.io.IOException;
import java.nio.charset.Charset;

/** Reads numbers, bytes and strings from binary data, in little- or big-endian order. */
public interface ReadableData
{
  boolean isEof() throws IOException;
  int readUByte() throws IOException;
  int readUShortLE() throws IOException;
  int readU24LE() throws IOException;
  int readIntLE() throws IOException;
  long readLongLE() throws IOException;
  float readFloatLE() throws IOException;
  double readDoubleLE() throws IOException;
  int readUShort() throws IOException;
  int readU24() throws IOException;
  int readInt() throws IOException;
  long readLong() throws IOException;
  float readFloat() throws IOException;
  double readDouble() throws IOException;
  byte[] readBytes(int count) throws IOException;
  String readString(int count, Charset charset) throws IOException;
}
