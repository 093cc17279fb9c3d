package IxriRo;

import java.io.OutputStream;

/** An OutputStream that hands every byte written on to a ByteSink2. */
class ForwardingOutputStream extends OutputStream
{
  private final ByteSink2 target;

  ForwardingOutputStream(ByteSink2 target)
  {
    this.target = target;
  }

  @Override
  public void write(int b)
  {
    target.write(new byte[] {(byte)b}, 0, 1);
  }

  @Override
  public void write(byte[] buf, int off, int len)
  {
    target.write(buf, off, len);
  }
}
