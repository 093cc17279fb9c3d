/*
 * Tracks one file transfer. setInput picks a caller stream or opens a local file, and sets
 * fileName; setOutput picks a caller stream or opens fileName inside a local directory. readBytes
 * and writeBytes move the data and count bytes for progress. When a local directory is the
 * destination, setInput must come first so that fileName is known. closeStreams closes only the
 * streams this object opened, unless forced.
 */
package IxriRo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

class FileTransfer extends TransferProgress {
    String remoteDirectory = "";
    String remoteFileName = "";
    OutputStream outputStream = null;
    /**
     * True when setOutput opened the output file itself, which lets closeStreams close it without
     * force.
     */
    boolean writingLocalFile = false;
    InputStream inputStream = null;
    boolean readingLocalFile = false;
    long bytesTransferred = 0L;
    String fileName = "";
    String lastModifiedText = "";
    int offset = 0;
    int bufferSize = 0;
    boolean deleteOnClose = false;

    FileTransfer(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * A non-null stream wins over localDirectory, which is joined with fileName,
     * so fileName must already be set. If neither branch applies, the output stream is left as it
     * was.
     */
    public void setOutput(String localDirectory, OutputStream outputStream, boolean overwrite) throws ProtocolException {
        if (outputStream != null) {
            this.writingLocalFile = false;
            this.outputStream = outputStream;
        } else if ((localDirectory != null) && (localDirectory.length() > 0) && (this.fileName != null) && (this.fileName.length() > 0)) {
            this.writingLocalFile = true;
            if (!localDirectory.endsWith("/")) {
                localDirectory = localDirectory + "/";
            }
            // Without overwrite, an existing target fails with code 613 before anything is opened,
            // so that file is left as it is.
            if ((!overwrite) && (new File(localDirectory + this.fileName).exists())) {
                throw new ProtocolException(613, "LocalFile exists and Overwrite is set to False.");
            }
            try {
                this.outputStream = new BufferedOutputStream(new FileOutputStream(localDirectory + this.fileName));
            } catch (IOException e) {
                throw new ProtocolException(e);
            }
        }
    }

    public void setInput(String localFile, InputStream inputStream, String uniqueFileKey) throws IOException {
        if (inputStream != null) {
            this.readingLocalFile = false;
            this.inputStream = inputStream;
            // A caller stream has no file name, so the key or the fixed placeholder becomes
            // fileName.
            if ((uniqueFileKey != null) && (uniqueFileKey.length() > 0)) {
                this.fileName = uniqueFileKey;
            } else {
                this.fileName = "unnamedfile";
            }
        } else if ((localFile != null) && (localFile.length() > 0)) {
            this.readingLocalFile = true;
            this.inputStream = new BufferedInputStream(new FileInputStream(localFile));

            File f = new File(localFile);
            this.fileName = f.getName();
            // lastModifiedText is set only for local files; caller streams keep whatever value it
            // held before.
            this.lastModifiedText = TimePoint.formatDate(new Date(f.lastModified()), "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
        }
        if (this.inputStream != null) {
            // available() seeds the total for progress; for a caller stream it may be only the
            // count readable without blocking.
            setTotalBytes(this.inputStream.available());
        }
    }

    public void writeBytes(byte[] bytesToWrite) throws IOException {
        if ((bytesToWrite != null) && (bytesToWrite.length > 0)) {
            // Bytes are counted even when no output stream is set, so progress still advances.
            this.bytesTransferred += bytesToWrite.length;
            if (this.outputStream != null) {
                this.outputStream.write(bytesToWrite);
            }
        }
    }

    public int readBytes(byte[] bytesToRead) throws IOException {
        // Requires setInput to have set a stream. The -1 end-of-stream result is not added to the
        // count.
        int ret = this.inputStream.read(bytesToRead);
        if (ret > 0) {
            this.bytesTransferred += ret;
        }
        return ret;
    }

    public void closeStreams(boolean force) throws IOException {
        if ((this.outputStream != null) && ((this.writingLocalFile) || (force))) {
            this.outputStream.close();
        }
        if ((this.inputStream != null) && ((this.readingLocalFile) || (force))) {
            this.inputStream.close();
        }
    }

    public void closeQuietly(boolean force) {
        try {
            closeStreams(force);
        } catch (IOException ignored) {
        }
    }

    /**
     * Passes the raw count through the base class's computeProgress instead of returning it
     * directly.
     */
    public int getBytesTransferred() {
        return computeProgress(this.bytesTransferred);
    }
}
