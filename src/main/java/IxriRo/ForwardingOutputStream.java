package IxriRo;

import java.io.OutputStream;

/** An OutputStream that hands every byte written on to a CountingByteSink. */
class ForwardingOutputStream extends OutputStream
{
  private final CountingByteSink target;

  ForwardingOutputStream(CountingByteSink target)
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
