/*
 * Decompresses LZMA2-style chunks from an underlying stream. Each chunk starts with a control byte
 * that marks it as stored or compressed and says whether the dictionary, the properties or the
 * decoder state must be reset. read fetches chunk headers as needed and fills the window, either
 * by copying stored bytes or by running the decoder up to the chunk's remaining size. It then
 * flushes the window into the caller's buffer. Any IOException is kept and rethrown by every later
 * read or available call.
 */
package IxriRo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LzmaInputStream extends InputStream {

  private DataInputStream input;

  private final LzDecoderWindow outWindow;
  private final ChunkRangeDecoder rangeDecoder = new ChunkRangeDecoder(1 << 16);
  private LzmaDecoder lzmaDecoder;


  private int remaining = 0;
  private boolean isMatch;
  private boolean needsProps = true;
  private boolean needsDictReset = true;
  private boolean eof = false;
  private IOException pendingError = null;


  /**
   * Rounds up to a multiple of 16: for example, 5000 becomes (5000+15)&~15 = 5008. The upper bound
   * keeps the addition from overflowing.
   */
  private static int alignDictSize(int nBytes) {
    if (nBytes < 0x1000 || nBytes > Integer.MAX_VALUE - 15) {
      throw new IllegalArgumentException("Unsupported dictionary size " + nBytes);
    }
    return (nBytes + 15) & ~15;
  }


  public LzmaInputStream(InputStream in, int dictSize) {
    this(in, dictSize, null);
  }


  public LzmaInputStream(InputStream in, int dictSize, byte[] presetDict) {
    if (in == null) {
      throw new NullPointerException();
    }
    this.input = new DataInputStream(in);
    this.outWindow = new LzDecoderWindow(alignDictSize(dictSize), presetDict);

    // Without a preset dictionary, the first chunk must reset the dictionary (control 1 or at
    // least 0xE0), or readChunkHeader throws.
    if (presetDict != null && presetDict.length > 0) {
      needsProps = false;
    }
  }


  @Override
  public int read() throws IOException {
    byte[] buf = new byte[1];
    return read(buf, 0, 1) == -1 ? -1 : (buf[0] & 0xFF);
  }


  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    // A negative off + len catches an int overflow of the sum.
    if (off < 0 || len < 0 || off + len < 0 || off + len > buf.length) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return 0;
    } else if (input == null) {
      throw new StreamClosedException("Stream closed");
    } else if (pendingError != null) {
      throw pendingError;
    } else if (eof) {
      return -1;
    }

    try {
      int size = 0;
      while (len > 0) {

        if (remaining == 0) {
          readChunkHeader();
          if (eof) {
            return (size == 0) ? -1 : size;
          }
        }
        int copySize = Math.min(remaining, len);
        if (!isMatch) {
          outWindow.copyUncompressed(input, copySize);
        } else {
          outWindow.setLimit(copySize);
          lzmaDecoder.decode();
        }

        // The byte count returned by flush, not the requested size, drives the bookkeeping below.
        copySize = outWindow.flush(buf, off);
        off += copySize;
        len -= copySize;
        size += copySize;
        remaining -= copySize;
        // If a chunk ends with range-decoder input left over or window data not yet flushed, its
        // header sizes did not match its content.
        if (remaining == 0 &&
            (!rangeDecoder.isFinished() ||
            outWindow.hasPending())) {
          throw new CorruptDataException();
        }
      }
      return size;
    } catch (IOException e) {
      pendingError = e;
      throw e;
    }
  }

  private void readChunkHeader() throws IOException {
    int control = input.readUnsignedByte();
    if (control == 0) {
      eof = true;
      return;
    }
    if (control >= 0xE0 || control == 1) {
      needsDictReset = true;
      needsProps = false;
      outWindow.reset();
    } else if (needsProps) {
      throw new CorruptDataException();
    }
    if (control >= 0x80) {
      isMatch = true;
      // The uncompressed size is the low 5 control bits above 16 read bits, plus one. For example,
      // control 0x81 followed by 0x0000 gives 65536 + 0 + 1 = 65537.
      remaining = (control & 0x1F) << 16;
      remaining += input.readUnsignedShort() + 1;
      int chunkSize = input.readUnsignedShort() + 1;
      if (control >= 0xC0) {
        needsDictReset = false;
        readProps();
      } else if (needsDictReset) {
        throw new CorruptDataException();
      } else if (control >= 0xA0) {
        lzmaDecoder.reset();
      }
      rangeDecoder.fill(input, chunkSize);
    } else {
      if (control > 2) {
        throw new CorruptDataException();
      }
      isMatch = false;
      remaining = input.readUnsignedShort() + 1;
    }
  }

  private void readProps() throws IOException {
    int props = input.readUnsignedByte();
    // 224 is the largest valid value: pb=4, lp=4, lc=8 gives (4*5+4)*9+8.
    if (props > (4 * 5 + 4) * 9 + 8) {
      throw new CorruptDataException();
    }
    // props = (pb * 5 + lp) * 9 + lc
    int pb = 0;
    int lc = props;
    // For example, props 93 becomes 48, then 3 after two subtractions, giving pb=2; the next loop
    // leaves lc=3 and lp=0.
    while (lc >= 9 * 5) {
      lc -= 9 * 5;
      pb++;
    }
    int lp = 0;
    while (lc >= 9) {
      lc -= 9;
      lp++;
    }
    if (lc + lp > 4) {
      throw new CorruptDataException();
    }
    this.lzmaDecoder = new LzmaDecoder(outWindow, rangeDecoder, lc, lp, pb);
  }


  @Override
  public int available() throws IOException {
    if (input == null) {
      throw new StreamClosedException("Stream closed");
    } else if (pendingError != null) {
      throw pendingError;
    }
    return remaining;
  }


  @Override
  public void close() throws IOException {
    if (input != null) {
      try {
        input.close();
      } finally {
        input = null;
      }
    }
  }
}
