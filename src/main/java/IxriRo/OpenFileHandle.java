package IxriRo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file or directory the SFTP server has open for a client: its SFTP path, the local file behind
 * it (none for a virtual handle that the application serves), the open mode, and for directories
 * the entries still to be listed.
 */
class OpenFileHandle {
    private final String path;
    private final boolean directory;
    private String id = "";
    private String localPath = "";
    private boolean virtual = false;
    private RandomAccessFile file;
    private boolean canRead;
    private boolean canWrite;
    private boolean append;
    private String[] entries;
    private int nextEntry;
    private SftpAttributes pendingAttributes;

    OpenFileHandle(String path, boolean directory) {
        this.path = path;
        this.directory = directory;
    }

    String getPath() { return path; }
    boolean isDirectory() { return directory; }
    String getId() { return id; }
    void setId(String id) { this.id = id; }
    String getLocalPath() { return localPath; }
    void setLocalPath(String localPath) { this.localPath = localPath; }
    boolean isVirtual() { return virtual; }
    boolean canRead() { return canRead; }
    boolean canWrite() { return canWrite; }
    /** Attributes of a file opened here are set on its path; none are kept for later. */
    boolean canSetAttributesDirectly() { return !virtual; }
    SftpAttributes getPendingAttributes() { return pendingAttributes; }
    void setPendingAttributes(SftpAttributes attrs) { this.pendingAttributes = attrs; }

    /** A handle whose data the application supplies; no local file is opened. */
    void openVirtual() {
        virtual = true;
        canRead = true;
        canWrite = true;
    }

    /** The names a virtual directory lists. */
    void setFileList(String[] names) {
        entries = names == null ? new String[0] : names.clone();
        nextEntry = 0;
    }

    /**
     * Opens the local file or directory. Protocol 3 and 4 flags: READ 1, WRITE 2, APPEND 4,
     * CREAT 8, TRUNC 16, EXCL 32. From 5 on, access is the ACE mask (READ_DATA 1, WRITE_DATA 2,
     * APPEND_DATA 4) and the low three bits of flags the disposition (0 create new, 1 create or
     * truncate, 2 open existing, 3 open or create, 4 truncate existing). Returns an SFTP status:
     * 0 ok, 2 no such file, 3 permission denied, 4 failure, 11 file already exists.
     */
    int open(int access, int flags, SftpAttributes attrs, int version) {
        File f = new File(localPath);
        if (directory) {
            if (!f.isDirectory()) {
                return 2;
            }
            String[] names = f.list();
            if (names == null) {
                return 3;
            }
            entries = new String[names.length + 2];
            entries[0] = ".";
            entries[1] = "..";
            System.arraycopy(names, 0, entries, 2, names.length);
            nextEntry = 0;
            canRead = true;
            return 0;
        }
        boolean create;
        boolean exclusive;
        boolean truncate;
        if (version < 5) {
            canRead = (flags & 1) != 0;
            canWrite = (flags & 2) != 0;
            append = (flags & 4) != 0;
            create = (flags & 8) != 0;
            truncate = (flags & 16) != 0;
            exclusive = (flags & 32) != 0;
        } else {
            canRead = (access & 1) != 0;
            canWrite = (access & 6) != 0;
            append = (access & 4) != 0 || (flags & 8) != 0;
            int disposition = flags & 7;
            create = disposition != 2 && disposition != 4;
            exclusive = disposition == 0;
            truncate = disposition == 1 || disposition == 4;
        }
        if (f.exists() && exclusive) {
            return 11;
        }
        if (!f.exists() && !create) {
            return 2;
        }
        if (f.isDirectory()) {
            return 4;
        }
        try {
            file = new RandomAccessFile(f, canWrite || create ? "rw" : "r");
            if (truncate && canWrite) {
                file.setLength(0);
            }
            return 0;
        } catch (IOException e) {
            return f.exists() && (!f.canRead() || ((canWrite || create) && !f.canWrite())) ? 3 : 4;
        }
    }

    /** The next name of the directory, false at the end. */
    boolean readNextEntry(String[] fileName, SftpAttributes attrs, boolean followLinks) {
        if (entries == null || nextEntry >= entries.length) {
            return false;
        }
        fileName[0] = entries[nextEntry++];
        return true;
    }

    /** Reads into data from offset; returns the count, 0 at the end of the file. */
    int read(byte[] data, long offset) throws IOException {
        if (offset >= file.length()) {
            return 0;
        }
        file.seek(offset);
        int n = file.read(data, 0, data.length);
        return Math.max(n, 0);
    }

    void write(byte[] data, long offset) throws IOException {
        file.seek(append ? file.length() : offset);
        file.write(data);
    }

    void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                throw new ProtocolException(e, 304, "Cannot close \"" + localPath + "\": " + e.getMessage());
            } finally {
                file = null;
            }
        }
    }
}
