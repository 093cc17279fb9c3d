package IxriRo;

/** Adler-32 checksum (the JDK's) that also gives its value as four big-endian bytes, as zlib stores it. */
public class Adler32 extends java.util.zip.Adler32
{
  public byte[] getBytes()
  {
    return ByteCodec.intToBytes((int)getValue());
  }
}
