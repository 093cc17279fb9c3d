package IxriRo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that starts a new file each time rolloverSize bytes have been written. A
 * rolloverSize of 0 or less disables rolling.
 */
class RollingFileOutputStream extends OutputStream {

  OutputStream out = null;
  private boolean overwrite = false;
  private String fileName = "";
  private long rolloverSize = 0;
  private long bytesWritten = 0;
  private int fileIndex = 0;

  public RollingFileOutputStream(String fileName, long rolloverSize,
                                 boolean overwrite) throws ProtocolException {
    this.rolloverSize = rolloverSize;
    this.fileName = fileName;
    this.overwrite = overwrite;
    openFile(fileName);
  }

  /**
   * Called for every rollover with the template name, so the placeholder is expanded again each
   * time.
   */
  private void openFile(String name) throws ProtocolException {
    // Close the current file (if any)
    try {
      if (out != null) {
        out.close();
      }
    } catch (IOException ex) {
      throw new ProtocolException(304, "Error closing file \"" + name +
                                  "\".");
    }
    // Create the new file
    bytesWritten = 0;
    // A run of '?' after the first character is replaced by fileIndex, zero-padded to the run
    // length: "log??.txt" with index 3 gives "log03.txt". A wider index is not cut: 123 gives
    // "log123.txt". A leading '?' is left as is, and without one every rollover reopens the same
    // name.
    if (rolloverSize > 0 && name.indexOf("?") > 0) {
      int pos = name.indexOf("?");
      int zeroPad = 0;
      for (int i1 = pos; i1 < name.length(); i1++) {
        if (name.charAt(i1) == '?') {
          zeroPad++;
        } else
          break;
      }
      String id = "" + fileIndex;
      while (zeroPad > id.length()) {
        id = "0" + id;
      }
      name = name.substring(0, pos) + id + name.substring(pos + zeroPad);
      fileIndex++;
    }

    // Create the file
    boolean exists = new File(name).exists();
    // Refuse to replace an existing file unless overwriting is allowed
    if (!overwrite && exists) {
      // This check also applies on rollover, so reopening an existing name with overwrite off
      // throws.
      throw new ProtocolException(8, "File \"" + name +
                                  "\" exists and Overwrite is set to false.");
    }
    try {
      out = new BufferedOutputStream(new FileOutputStream(name));
    } catch (IOException ex1) {
      throw new ProtocolException(3, "Cannot create file \"" + name + "\".");
    }
  }

  /**
   * Writes <code>b.length</code> bytes from the specified byte array to this
   * output stream. The general contract for <code>write(b)</code> is that it
   * should have exactly the same effect as the call
   * <code>write(b, 0, b.length)</code>.
   *
   * @param b the data.
   * @exception IOException if an I/O error occurs.
   * @see RollingFileOutputStream#write(byte[], int, int)
   */
  @Override
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array starting at
   * offset <code>off</code> to this output stream. The general contract for
   * <code>write(b, off, len)</code> is that some of the bytes in the array
   * <code>b</code> are written to the output stream in order; element
   * <code>b[off]</code> is the first byte written and
   * <code>b[off+len-1]</code> is the last byte written by this operation.
   *
   * @param b the data.
   * @param off the start offset in the data.
   * @param len the number of bytes to write.
   * @exception IOException if an I/O error occurs.
   * @see RollingFileOutputStream#write(int)
   */
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException();
    } else if ((off < 0) || (off > b.length) || (len < 0) ||
               ( (off + len) > b.length) || ( (off + len) < 0)) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return;
    }
    // The write is split at each rollover boundary. With rolloverSize 100 and 30 bytes already
    // written, a 150-byte write goes out as 70 bytes, then 80 bytes into the next file.
    while (len > 0) {
      int writeSize = len;
      if (rolloverSize > 0) {
        writeSize = (int) Math.min(len, rolloverSize - bytesWritten);
      }

      out.write(b, off, writeSize);
      off += writeSize;
      len -= writeSize;
      bytesWritten += writeSize;
      // The next file is opened as soon as the limit is reached, even if no more bytes follow.
      if (rolloverSize > 0 && bytesWritten >= rolloverSize) {
        openFile(fileName);
      }
    }
  }

  /**
   * Flushes this output stream and forces any buffered output bytes to be
   * written out. The general contract of <code>flush</code> is that calling
   * it is an indication that, if any bytes previously written have been
   * buffered by the implementation of the output stream, such bytes should
   * immediately be written to their intended destination.
   *
   * @exception IOException if an I/O error occurs.
   */
  @Override
  public void flush() throws IOException {
    out.flush();
  }

  /**
   * Closes this output stream and releases any system resources associated
   * with the stream.
   *
   * @exception IOException if an I/O error occurs.
   */
  @Override
  public void close() throws IOException {
    out.close();
  }

  @Override
  public void write(int b) throws ProtocolException {
    // Single-byte writes roll over before writing, while array writes roll over right after
    // filling a file. Either way no file exceeds rolloverSize.
    if (rolloverSize > 0 && bytesWritten >= rolloverSize) {
      openFile(fileName);
    }
    try {
      out.write(b);
    } catch (IOException ex) {
      throw new ProtocolException(3, "Cannot create file \"" + fileName + "\".");
    }
    bytesWritten++;
  }

  /**
   * Number of names generated so far, which is also the next index. It stays 0 when rolling is off
   * or the name has no '?'.
   */
  public int getFileIndex() {
    return fileIndex;
  }

}
