/*
 * Casts the ObjectCache item at an index to a byte array.
 */
package IxriRo;

class ByteArrayCache extends ObjectCache {
   public byte[] getBytes(int index) {
      return (byte[])this.items.get(index);
   }
}
