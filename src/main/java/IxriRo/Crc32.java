/*
 * Computes a table-driven reflected CRC-32. The static block fills the 256-entry table once, and
 * update folds bytes in low bits first. The register starts as all ones, getValue returns its
 * complement, and reset restores the start value.
 */
package IxriRo;

public class Crc32 {
   public static final int[] crcTable = new int[256];
   int crc = -1;

   static {
      for(int n = 0; n < 256; ++n) {
         int c = n;

         for(int k = 0; k < 8; ++k) {
            if ((c & 1) != 0) {
               c = -306674912 ^ c >>> 1;
            } else {
               c >>>= 1;
            }
         }

         crcTable[n] = c;
      }

   }

   public void reset() {
      this.crc = -1;
   }

   public void update(byte[] data, int offset, int length) {
      for(int k = 0; k < length; ++k) {
         this.crc = crcTable[(this.crc ^ data[offset + k]) & 255] ^ this.crc >>> 8;
      }

   }

   public void update(int value) {
      this.crc = crcTable[(this.crc ^ value) & 255] ^ this.crc >>> 8;
   }

   public int getValue() {
      return ~this.crc;
   }
}
