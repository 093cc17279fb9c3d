/*
 * Keeps a growing byte store in a ByteQueue, with a read cursor, a write cursor and a write limit,
 * for callers that add literal bytes and copies of earlier output. writeBytes, copyWithin and
 * writeRepeat write either through writeAt or straight into the backing array, and each advances
 * writePos. Each returns false when the room left before limit is too small. The limit field
 * starts at zero, so nothing can be written until extendLimit is called. read hands out bytes from
 * readPos up to writePos, so available() shrinks as reads catch up.
 */
package IxriRo;

public class GrowableBuffer {
  /**
   * Added to 16 to give the smallest distance that writeRepeat accepts.
   */
  static int windowMinimum;
  /**
   * Spare room, beyond len, that copyWithin needs before it uses copyBytes instead of copyLoop.
   */
  static int copyThreshold;

  static {
    windowMinimum = 5;
    copyThreshold = 10;
  }

  private long readPos;
  private long startPos;
  private long writePos;
  private long limit;
  ByteQueue buffer;

  public GrowableBuffer() {
    this.readPos = 0;
    this.startPos = 0;
    this.writePos = 0;
    this.buffer = new ByteQueue();
  }

  public void extendLimit(long delta) {
    // The limit is measured from the current write cursor and ignores the old limit: with writePos
    // 100 and delta 50, limit becomes 150.
    this.limit = writePos + delta;
  }

  public int available() {
    return (int) (writePos - readPos);
  }

  public int read(byte[] txt, int nSrcOff, int asked) {
    // Clamped so a read never passes writePos: with readPos 10, asked 20 and writePos 25, it
    // returns 15 bytes.
    int position = (int) (readPos + asked);

    if (position > writePos) {
      position = (int) writePos;
    }
    byte[] w = buffer.getRange((int) readPos, position);
    System.arraycopy(w, 0, txt, nSrcOff, w.length);
    readPos += w.length;
    return w.length;
  }

  public boolean writeBytes(byte[] buffer, int offset, int length) {
    int pos = (int) writePos;
    // With limit 150, pos 140 and length 11, this returns false before any byte is written.
    if (limit - pos < length) {
      return false;
    }

    writeAt(pos, buffer, offset, length);
    writePos = pos + length;
    return true;
  }

  private static void copyBytes(
      byte[] src, int fromIndex, byte[] dst, int dstOffset, int length) {
    for (int i = 0; i < length; i++) {
      dst[dstOffset + i] = src[fromIndex + i];
    }
  }

  private void writeAt(int pos, byte[] buffer, int offset, int length) {
    for (int i = 0; i < length; i++) {
      byte b = buffer[offset + i];
      int cursor = pos + i;
      // A cursor at or past the stored size appends, so the queue grows one byte at a time; a
      // cursor inside the stored bytes overwrites in place.
      if (cursor >= this.buffer.size()) {
        this.buffer.appendByte(b);
      } else {
        this.buffer.getBuffer()[cursor] = b;
      }
    }
  }

  public boolean copyWithin(int distance, int len) {
    int pos = (int) writePos;
    long window = limit - pos;
    assert (pos >= startPos);
    // The source must lie at or after startPos: with startPos 0 and pos 5, a distance of 5 passes
    // and 6 fails.
    if (pos - startPos <= distance - 1) {
      return false;
    }
    // Two 8-byte chunks are written whatever len is, so 16 bytes of room are required. The second
    // chunk is read only after the first is written.
    if (len <= 2 * 8 && distance >= 8 && window >= 2 * 8) {
      final int chunkSize = 8;
      byte[] chunk = new byte[chunkSize];
      copy8(buffer.getBuffer(), pos - distance, chunk, 0);
      writeAt(pos, chunk, 0, chunk.length);
      copy8(buffer.getBuffer(), pos - distance + chunkSize, chunk, 0);
      writeAt(pos + chunkSize, chunk, 0, chunk.length);
    } else {
      byte[] buf = buffer.getBuffer();
      // Pads with zero bytes so the array covers pos+len before the direct index writes; buf is
      // fetched again after the append.
      int extra = pos + len - buffer.size();
      if (extra > 0) {
        buffer.appendBytes(new byte[extra]);
        buf = buffer.getBuffer();
      }
      // Both paths copy forward one byte at a time, so when distance is less than len, freshly
      // written bytes are read again: distance 1 with len 4 repeats the last byte four times.
      if (window >= len + copyThreshold) {
        copyBytes(buf, pos - distance, buf, pos, len);
      } else if (window >= len) {
        copyLoop(buf, pos - distance, buf, pos, len);
      } else {
        return false;
      }
    }
    writePos = pos + len;
    return true;
  }

  static void copyLoop(byte[] src, int sOff, byte[] dst,
                       int dOff, int cnt) {
    // The do-while copies at least one byte, so cnt must be positive.
    assert cnt > 0;
    do {
      dst[dOff++] = src[sOff++];
    } while (--cnt > 0);
  }

  public boolean writeRepeat(
      byte[] buffer, int bufferOffset, int distance, int length) {

    int pos = (int) writePos;
    long window = limit - pos;
    // Copies from the caller's array rather than from earlier output; any case outside this fast
    // path returns false with nothing written.
    if (length <= 2 * 8 && distance >= 2 * 8 + windowMinimum && window >= 2 * 8) {
      final int chunkSize = 8;
      byte[] chunk = new byte[chunkSize];
      copy8(buffer, bufferOffset, chunk, 0);
      writeAt(pos, chunk, 0, chunk.length);
      copy8(buffer, bufferOffset + chunkSize, chunk, 0);
      writeAt(pos + chunkSize, chunk, 0, chunk.length);
      writePos = pos + length;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Always copies exactly 8 bytes, so both arrays need 8 bytes from their given index.
   */
  private static void copy8(
      byte[] base, int fromIndex, byte[] dest, int destIndex) {
    System.arraycopy(base, fromIndex, dest, destIndex, 8);
  }
}
