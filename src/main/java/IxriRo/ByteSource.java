package IxriRo;

import java.io.InputStream;
import java.io.OutputStream;

/** A store of bytes that can be read back and seen as streams. */
public interface ByteSource
{
  int read(byte[] buf, int off, int len);
  InputStream getInputStream();
  OutputStream getOutputStream();
}
