package IxriRo;

/**
 * data starts as the shared empty array rather than null, and value starts at -1.
 */
class ChecksumState {
   public int value = -1;
   public byte[] data;

   public ChecksumState() {
      this.data = Constants.EMPTY_BYTES;
   }
}
