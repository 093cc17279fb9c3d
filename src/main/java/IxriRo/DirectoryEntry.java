package IxriRo;

/** One entry of a remote directory listing. */
public class DirectoryEntry {
    private final String longName;
    private final String fileName;
    private final boolean directory;
    private final boolean symlink;
    private final long size;
    private final String fileTime;
    private int permissions;
    private int ownerId;
    private int groupId;

    public DirectoryEntry(String longName, String fileName, boolean directory, boolean symlink, long size, String fileTime) {
        this.longName = longName;
        this.fileName = fileName;
        this.directory = directory;
        this.symlink = symlink;
        this.size = size;
        this.fileTime = fileTime;
    }

    public String getLongName() { return longName; }
    public String getFileName() { return fileName; }
    public boolean isDirectory() { return directory; }
    public boolean isSymlink() { return symlink; }
    public long getSize() { return size; }
    public String getFileTime() { return fileTime; }
    public int getPermissions() { return permissions; }
    public void setPermissions(int permissions) { this.permissions = permissions; }
    public int getOwnerId() { return ownerId; }
    public void setOwnerId(int ownerId) { this.ownerId = ownerId; }
    public int getGroupId() { return groupId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }
}
