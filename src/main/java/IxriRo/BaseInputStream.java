/*
 * Declares an abstract InputStream whose subclasses must implement both the single-byte read and
 * the ranged read.
 */
package IxriRo;

import java.io.IOException;
import java.io.InputStream;

public abstract class BaseInputStream extends InputStream
{
  protected static final int END_OF_STREAM = -1;

  @Override
  public abstract int read() throws IOException;

  @Override
  public abstract int read(byte[] buffer, int offset, int length) throws IOException;
}
