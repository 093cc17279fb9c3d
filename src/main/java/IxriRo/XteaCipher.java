/*
 * Applies the XTEA block cipher in place to one 8-byte block, handled as two big-endian 32-bit
 * words, with a 128-bit key given as four ints from bytesToIntKey. decipher runs encipher's rounds
 * in reverse and needs the same key, rounds and algorithm to restore the block.
 */
package IxriRo;

public class XteaCipher extends XteaCipherBase
{
  /**
   * Big-endian read in which each mask drops the sign extension a negative byte gets when promoted
   * to int. Example: bytes 0x00 0xFF 0x00 0x00 give 0x00FF0000, not 0xFFFF0000.
   */
  private static int readInt(byte[] sourceArray, int offset)
  {
    return 0xFF000000 & sourceArray[offset] << 24 | 0xFF0000 & sourceArray[(offset + 1)] << 16 | 0xFF00 & sourceArray[(offset + 2)] << 8 | 0xFF & sourceArray[(offset + 3)] << 0;
  }

  private static void writeInt(int value, byte[] dest, int offset)
  {
    dest[offset] = (byte)(value >>> 24);
    dest[(offset + 1)] = (byte)(value >>> 16);
    dest[(offset + 2)] = (byte)(value >>> 8);
    dest[(offset + 3)] = (byte)(value >>> 0);
  }

  /**
   * Needs at least 16 source bytes and a 4-element dest; word i comes from bytes 4i to 4i + 3.
   */
  static void bytesToIntKey(byte[] src, int[] dest)
  {
    for (int i = 0; i < 4; i++)
      dest[i] = readInt(src, i * 4);
  }

  /**
   * Enciphers one 8-byte block in place. The two branches group the mixing term differently, so a
   * block must be deciphered with the same algorithm value.
   */
  static void encipher(byte[] sourcePlainText, int[] encryptionKey, int rounds, int algorithm)
  {
    final int DELTA = -1640531527;	//0x9e3779b9;
    
    int v0 = 0;
    int v1 = 0;
    int sum = 0;
    
    v0 = readInt(sourcePlainText, 0);
    v1 = readInt(sourcePlainText, 4);
    // Algorithm 0 mixes v1 << 4 ^ ((v1 >>> 5) + v1), and any other value mixes ((v1 << 4) ^ (v1
    // >>> 5)) + v1. Both then XOR with sum plus a key word picked by the low two bits of sum, or
    // by bits 11 and 12 in the second half-round.
    if(algorithm == 0)
    {
      for (int i = 0; i < rounds; i++)
      {
        v0 += ((v1 << 4 ^ (v1 >>> 5) + v1) ^ sum + encryptionKey[(sum & 0x3)]);
        sum += DELTA;
        v1 += ((v0 << 4 ^ (v0 >>> 5) + v0) ^ sum + encryptionKey[(sum >>> 11 & 0x3)]);
      }
    }
    else {
      for (int i = 0; i < rounds; i++)
      {
        v0 += ((v1 << 4 ^ v1 >>> 5) + v1 ^ sum + encryptionKey[(sum & 0x3)]);
        sum += DELTA;
        v1 += ((v0 << 4 ^ v0 >>> 5) + v0 ^ sum + encryptionKey[(sum >>> 11 & 0x3)]);
      }
    }
  
    writeInt(v0, sourcePlainText, 0);
    writeInt(v1, sourcePlainText, 4);
  }

  static void decipher(byte[] sourceCypherText, int[] encryptionKey, int rounds, int algorithm) {
    final int DELTA = -1640531527;	//	0x9e3779b9;
    
    // Starts where encipher's sum ends, at rounds * DELTA with int overflow; the 32-round constant
    // is that same product.
    int sum = rounds == 32 ? -957401312 : rounds * DELTA;
    int v0 = 0;
    int v1 = 0;
    v0 = readInt(sourceCypherText, 0);
    v1 = readInt(sourceCypherText, 4);
    if(algorithm == 0) {
      // Undoes encipher's half-rounds in reverse order: v1 first, then sum steps back, then v0.
      for (int i = 0; i < rounds; i++)
      {
        v1 -= ((v0 << 4 ^ (v0 >>> 5) + v0) ^ sum + encryptionKey[(sum >>> 11 & 0x3)]);
        sum -= DELTA;
        v0 -= ((v1 << 4 ^ (v1 >>> 5) + v1) ^ sum + encryptionKey[(sum & 0x3)]);
      }
    } 
    else {
      for (int i = 0; i < rounds; i++)
      {
        v1 -= ((v0 << 4 ^ v0 >>> 5) + v0 ^ sum + encryptionKey[(sum >>> 11 & 0x3)]);
        sum -= DELTA;
        v0 -= ((v1 << 4 ^ v1 >>> 5) + v1 ^ sum + encryptionKey[(sum & 0x3)]);
      }
    }
    
    writeInt(v0, sourceCypherText, 0);
    writeInt(v1, sourceCypherText, 4);
  }
}
