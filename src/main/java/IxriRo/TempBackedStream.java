/*
 * Byte store that is both a source and a sink, held in memory or in a temp file, chosen once by
 * whether a temp directory path was given. Writes append and update a running size and CRC, while
 * reads advance a separate position from the start. In file mode reads and writes share the file
 * pointer, so data is written before it is read back. The temp file is created on first access and
 * deleted by reset. Stream views wrap this object and are made once and reused.
 */
package IxriRo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class TempBackedStream implements ByteSource, CountingByteSink {

    /**
     * Running CRC and byte count over everything written since construction or reset; reads never
     * touch them.
     */
    private Crc32 crc = new Crc32();
    private long size = 0;
    /**
     * Read offset; while it is 0, a file-mode read first seeks the file back to its start.
     */
    private long position = 0;
    /**
     * Set only in memory mode and null in file mode.
     */
    private ByteQueue memory = null;
    private RandomAccessFile tempStream = null;
    private File tempFile = null;
    /**
     * Size given through setMark, reported by getMark in place of size when positive.
     */
    private long declaredSize;
    private File tempDir = null;
    private boolean useTempFile = false;

    private TempBackedInputStream inputView = null;
    private ForwardingOutputStream outputView = null;

    /**
     * A null or empty path selects memory mode.
     */
    public TempBackedStream(String tempPath) {
        if (tempPath != null && tempPath.length() > 0) {
            tempDir = new File(tempPath);
            useTempFile = true;
        } else {
            memory = new ByteQueue();
            useTempFile = false;
        }
    }

    public RandomAccessFile getRandomAccessFile() {
        // Creates the file on the first call in file mode; in memory mode this returns null.
        if (useTempFile && tempStream == null) {
            tempStream = createTempFile(tempDir);
        }

        return tempStream;
    }

    private RandomAccessFile createTempFile(File tempDir) throws ProtocolException {
        try {
            // Opens a uniquely named file in tempDir for read and write; IO failures are rethrown
            // as ProtocolException.
            tempFile = File.createTempFile("sevenzTemp", "tmpfile", tempDir);

            return new RandomAccessFile(tempFile, "rw");
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws ProtocolException {
        long read = -1;

        if (useTempFile) {
            try {
                // Rewinds the pointer that writing left at the end; later reads continue from
                // where the file pointer stands.
                if (position <= 0) {
                    getRandomAccessFile().seek(0);
                }

                read = getRandomAccessFile().read(buf, off, len);
            } catch (IOException e) {
                throw new ProtocolException(e);
            }
        } else {
            // Copies what remains past position, capped by len, e.g. 10 bytes written, position 6
            // and len 8 give 4 bytes; with nothing left it returns -1.
            long remain = memory.size() - position;
            if (remain > 0) {
                read = Math.min(remain, len);
                if (read > 0) {
                    byte[] bytes = memory.copyRange((int)position, (int)(position + read));

                    for (int k = 0; k < read; k++) {
                        buf[off + k] = bytes[k];
                    }
                }
            }
        }

        // Position moves only on a positive count, so -1 and 0 leave it unchanged.
        if (read > 0) {
            position += read;
        }
        return (int) read;
    }

    @Override
    public void write(byte[] buffer, int offset, int size) {
        if (useTempFile) {
            try {
                getRandomAccessFile().write(buffer, offset, size);
            } catch (IOException e) {
                throw new ProtocolException(e);
            }
        } else {
            // Any failure while appending to memory is reported as error 153, which asks for a
            // temp path, whatever the cause.
            try {
                memory.appendRange(buffer, offset, offset + size);
            }
            catch (Exception e) {
                throw new ProtocolException(153, "Out of memory, please set TempPath config.");
            }
        }

        // Size and CRC are counted only after the write succeeds, since a failure above throws
        // first.
        this.size += size;
        crc.update(buffer, offset, size);
    }

    /**
     * Follows read's rules for one byte: file mode rewinds at position 0, memory mode gives -1
     * past the end, and only a byte found advances position.
     */
    int readByte() throws ProtocolException
    {
        int b = -1;

        if (useTempFile) {
            try {
                if (position <= 0) {
                    getRandomAccessFile().seek(0);
                }

                b = getRandomAccessFile().read();
            }
            catch (IOException e) {
                throw new ProtocolException(e);
            }
        }
        else {
            if (position >= 0 && position < memory.size()) {
                // & 0xff keeps bytes above 127 positive, so none looks like end of data.
                b = memory.get((int)position) & 0xff;
            }
        }

        if (b > -1) {
            position += 1;
        }

        return b;
    }

    void writeByte(int b) throws ProtocolException {
        // Only the low 8 bits of b are stored in both modes.
        if (useTempFile) {
            try {
                getRandomAccessFile().write(b);
            } catch (IOException e) {
                throw new ProtocolException(e);
            }
        } else {
            memory.append((byte) b);
        }

        this.size += 1;
        crc.update(b);
    }

    @Override
    public long getBytesWritten() {
        return size;
    }

    @Override
    public int getCrc() {
        return crc.getValue();
    }

    public void reset() throws ProtocolException {
        // Closes and deletes any opened temp file; the next file access creates a fresh one.
        if (this.tempStream != null) {
            try {
                this.tempStream.close();
                this.tempStream = null;

                tempFile.delete();
                this.tempFile = null;
            } catch (IOException e) {
                throw new ProtocolException(e);
            }
        }
        if (memory != null) {
            memory.clear();
        }
        // The position, size and the CRC are rewound. The declared mark keeps its value.
        position = 0;
        size = 0;
        crc = new Crc32();
    }

    @Override
    public long getMark() {
        // e.g. setMark(500) makes this report 500 whatever was written; a mark of 0 or less falls
        // back to the bytes written so far.
        return declaredSize > 0 ? declaredSize : size;
    }

    @Override
    public void setMark(long size) {
        declaredSize = size;
    }

    public byte[] getBuffer() throws ProtocolException {
        // Memory mode only; file mode throws instead of loading the file.
        if (useTempFile) {
            throw new ProtocolException("Not to support get buffer when it uses temp file.");
        }
        return memory.getBuffer();
    }

    public byte[] getBytes() {
        // Null in file mode, where memory is never created.
        if (memory != null) {
            return memory.toArray();
        }

        return null;
    }

    @Override
    public InputStream getInputStream() {
        // Created once, so every caller gets the same view object.
        if (inputView == null) {
            inputView = new TempBackedInputStream(this);
        }

        return inputView;
    }

    @Override
    public OutputStream getOutputStream() {
        if (outputView == null) {
            outputView = new ForwardingOutputStream(this);
        }

        return outputView;
    }

    /**
     * Writes go straight to memory or the file, so there is nothing to flush here.
     */
    @Override
    public void flush() {

    }
}
