package IxriRo;

/**
 * Receives progress of a transfer or a codec. Each caller reports in its own form; a listener
 * overrides the forms it cares about and the rest are ignored.
 */
public abstract class ProgressListener
{
  protected final Object source;
  protected final Object extra;

  protected ProgressListener()
  {
    this(null, null);
  }

  protected ProgressListener(Object source, Object extra)
  {
    this.source = source;
    this.extra = extra;
  }

  /** Progress as a percentage with a text. */
  public void onProgress(int percent, String text)
  {
  }

  /** A block of data at a byte offset of the whole. */
  public void onProgress(long offset, int count)
  {
  }

  /** A block of output, the bytes of input done so far and the percentage that makes. */
  public void onProgress(byte[] data, String text, long bytesDone, int percent)
  {
  }

  public void onData(byte[] data)
  {
  }

  public void onStatus(int bytes, String text)
  {
  }
}
