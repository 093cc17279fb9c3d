package IxriRo;

/** Receives each block of data as a stream hands it on. */
public interface DataListener
{
  void onData(byte[] data, int offset, int length);
}
