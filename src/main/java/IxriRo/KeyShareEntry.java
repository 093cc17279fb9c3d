/*
 * Holds an int value defaulting to -1 and byte data starting as Constants.EMPTY_BYTES.
 */
package IxriRo;

class KeyShareEntry {
   public int value = -1;
   public byte[] data;

   public KeyShareEntry() {
      this.data = Constants.EMPTY_BYTES;
   }
}
