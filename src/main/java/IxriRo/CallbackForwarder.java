/*
 * Turns compression callbacks into progress reports: only onData is passed on, as an offset and a
 * count to the ProgressListener, and every other callback does nothing.
 */
package IxriRo;

class CallbackForwarder implements CompressionCallback {
  ProgressListener target;
  
  public CallbackForwarder(ProgressListener target) {
    this.target = target;
  }
  @Override
  public void onNames(String[] names, boolean[] flags) {
  }
  @Override
  public void onEntry(String varName, int originalSize, int compressedSize, String newName, boolean[] flags) {
  }
  @Override
  public void onSize(int size) {
  }
  @Override
  public void onData(byte[] buffer, String encoding, long offset, int count) {
    // With no target set, data events are dropped.
    if ( target != null )
      // forward the progress
      target.onProgress(offset, count);
  }
  @Override
  public void onFlags(int uncompressed, boolean[] flags) {
  }
}
