/*
 * Base for an encoder that reads input from a window between inputPos and inputLimit and collects
 * encoded output in a BitBuffer. readInto and readSync drain that buffer and add the drained count
 * to total. The mode field drives the state checks: reset sets 0 (fresh), markHeader sets 1,
 * markEnd sets 3, and isFinished requires 2. Subclasses implement encode.
 */
package IxriRo;

abstract class AbstractDeflateEncoder {
  byte[] buffer;
  int bufferStart;
  int bufferEnd;
  byte[] window;
  int inputPos;
  int inputLimit;
  long total;
  BitBuffer source;
  int mode;

  public void reset() {
    mode = 0;
    total = 0L;
    source.reset();
    bufferStart = 1;
    bufferEnd = 1;
  }

  public long getTotal() {
    return total;
  }

  public boolean isExhausted() {
    return inputPos == inputLimit && source.isEmpty();
  }

  public boolean isFinished() {
    return mode == 2 && source.isEmpty();
  }

  public boolean isFresh() {
    return mode == 0 && source.isEmpty();
  }

  public int readInto(byte[] buffer, int offset, int length) {
    int count = source.drain(buffer, offset, length);
    total += count;
    return count;
  }

  public int readSync(byte[] buffer, int offset, int length) {
    // Writes an empty block marker before draining the pending output
    if (source.pendingCount > 0) {
      // Three zero bits and byte alignment start a stored block; a length of 0 followed by its
      // ones' complement 65535 makes it empty.
      source.writeBits(0, 3);
      source.alignToByte();
      source.writeBits(0, 16);
      source.writeBits(65535, 16);
    }
    int count = source.drain(buffer, offset, length);
    total += count;
    return count;
  }

  public abstract int encode(byte[] buffer, int offset, int length) throws CodecException;

  public void setInput(byte[] buffer, int offset, int length) {
    window = buffer;
    inputPos = offset;
    inputLimit = offset + length;
  }

  public void markHeader() {
    mode = 1;
  }

  public void markEnd() {
    mode = 3;
  }

  int readByte() {
    // Yields the byte as 0..255 so that -1 can signal that inputPos has reached inputLimit.
    return inputPos < inputLimit ? (window[inputPos++]) & 0xFF : -1;
  }
}
