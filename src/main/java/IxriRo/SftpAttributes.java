/*
 * Holds the attributes of one SFTP file entry. It reads them from a WireBuffer for a given
 * protocol version and writes them back through readFrom for a version. The flags word decides
 * which fields follow and in what order, and the layout differs below version 4, at 4, at 5 and at
 * 6, so each call must be given the version in use. Times are kept in milliseconds and sent in
 * seconds, and getPermissionString renders the permission bits as ls-style text.
 */
package IxriRo;

public class SftpAttributes implements Cloneable {
    /**
     * Scale between the seconds on the wire and the milliseconds kept in the time fields. It is
     * static, so it applies to every instance.
     */
    public static long millisPerSecond = 1000L;
    int flags = 0;
    /**
     * Stays 1 when no type byte is read, as happens below version 4.
     */
    int fileType = 1;
    boolean directory = false;
    boolean symlink = false;
    long size = 0L;
    long extendedSize = 0L;
    String uidText = "";
    String gidText = "";
    int permissions = 0;
    long accessTime = 0L;
    int uid = 0;
    long modifiedTime = 0L;
    int linkCount = 0;
    long createdTime = 0L;
    int permissionBits = 0;
    String owner = "";
    int specialBits = 0;
    int specialFlags = 0;
    int extraFlags = 0;
    String groupName = "";
    int fileMode = 0;
    String group = "";

    SftpAttributes() {
    }

    SftpAttributes(WireBuffer r, int prot) {
        // Field order is fixed: flags, then the type byte for version 4 and up, then each field
        // whose flag bit is set, in the order below.
        this.flags = r.readInt();
        if (prot >= 4) {
            this.fileType = r.readByte();
            this.directory = (this.fileType == 2);
            this.symlink = (this.fileType == 3);
        }
        if ((this.flags & 0x1) == 1) {
            this.size = r.readLong();
        }
        // Version 6 only: a second 64-bit value under 0x400, stored in extendedSize.
        if ((prot >= 6) && ((this.flags & 0x400) == 1024)) {
            this.extendedSize = r.readLong();
        }
        // Below version 4, owner and group are numeric ids under 0x2, stored as text. From version
        // 4 they are strings under 0x80.
        if (prot < 4) {
            if ((this.flags & 0x2) == 2) {
                this.uidText = (r.readInt() + "");
                this.gidText = (r.readInt() + "");
            }
        } else if ((this.flags & 0x80) == 128) {
            this.uidText = r.readString();
            this.gidText = r.readString();
        }
        if ((this.flags & 0x4) == 4) {
            this.permissions = r.readInt();
            // Before version 4 there is no type byte, so directory and symlink come from the
            // file-type bits of the mode (mask 0xF000).
            if (prot < 4) {
                this.directory = ((this.permissions & 0xF000) == 16384);
                this.symlink = ((this.permissions & 0xF000) == 40960);
            }
        }
        if (prot < 4) {
            if ((this.flags & 0x8) == 8) {
                // readInt is widened to long before the multiply, so 90 seconds becomes 90000 with
                // no int overflow. Access and modified times share flag 0x8 here.
                this.accessTime = (r.readInt() * millisPerSecond);
                this.modifiedTime = (r.readInt() * millisPerSecond);
            }
        } else {
            // From version 4, each time has its own flag and a 64-bit seconds value. When 0x100 is
            // set an extra int follows each time; it is kept after the access and modified times
            // and discarded after the others.
            if ((this.flags & 0x8) == 8) {
                this.accessTime = (r.readLong() * millisPerSecond);
                if ((this.flags & 0x100) == 256) {
                    this.uid = r.readInt();
                }
            }
            if ((this.flags & 0x10) == 16) {
                this.modifiedTime = (r.readLong() * millisPerSecond);
                if ((this.flags & 0x100) == 256) {
                    this.linkCount = r.readInt();
                }
            }
            if ((this.flags & 0x20) == 32) {
                this.createdTime = (r.readLong() * millisPerSecond);
                if ((this.flags & 0x100) == 256) {
                    r.readInt();
                }
            }
            // Read and discarded so that later fields are taken from the right position.
            if ((this.flags & 0x8000) == 32768) {
                r.readLong();
                if ((this.flags & 0x100) == 256) {
                    r.readInt();
                }
            }
        }
        if ((prot >= 4) && ((this.flags & 0x40) == 64)) {
            this.owner = r.readString();
        }
        if ((prot >= 5) && ((this.flags & 0x200) == 512)) {
            this.specialBits = r.readInt();
            if (prot >= 6) {
                this.specialFlags = r.readInt();
            }
        }
        if (prot >= 6) {
            if ((this.flags & 0x800) == 2048) {
                this.extraFlags = r.readByte();
            }
            if ((this.flags & 0x1000) == 4096) {
                this.groupName = r.readString();
            }
            if ((this.flags & 0x2000) == 8192) {
                this.fileMode = r.readInt();
            }
            if ((this.flags & 0x4000) == 16384) {
                this.group = r.readString();
            }
        }
        // extended attributes are read and skipped
        if ((this.flags & 0x80000000) == -2147483648) {
            int extensionCount = r.readInt();
            for (int i = 0; i < extensionCount; i++) {
                r.readString();
                r.readString();
            }
        }
    }

    /**
     * Writes these attributes into w, using the same flag-driven layout that the constructor reads
     * for version prot.
     */
    public void readFrom(WireBuffer w, int prot) {
        // Flags are masked per version to the bits this method writes. 15 keeps 0x1 to 0x8 below
        // version 4; 509 keeps 0x1 and 0x4 to 0x100 for version 4; 1021 adds 0x200 for version 5;
        // and 31741 adds 0x800 to 0x4000 for version 6. Bits 0x400, 0x8000 and the extension bit
        // are never written.
        int tmpFlags = this.flags;
        if (prot >= 6) {
            tmpFlags &= 31741;
        } else if (prot >= 5) {
            tmpFlags &= 1021;
        } else if (prot >= 4) {
            tmpFlags &= 509;
        } else {
            tmpFlags &= 15;
        }
        w.writeInt(tmpFlags);
        if (prot >= 4) {
            w.writeByte(this.fileType);
        }
        if ((tmpFlags & 0x1) == 1) {
            w.writeLong(this.size);
        }
        if (prot < 4) {
            if ((tmpFlags & 0x2) == 2) {
                // Empty id text is replaced with 0 in the fields themselves, and text that fails
                // to parse is sent as 0.
                if (this.uidText.length() == 0) {
                    this.uidText = "0";
                }
                if (this.gidText.length() == 0) {
                    this.gidText = "0";
                }
                try {
                    w.writeInt(Integer.parseInt(this.uidText));
                } catch (Exception e) {
                    w.writeInt(0);
                }
                try {
                    w.writeInt(Integer.parseInt(this.gidText));
                } catch (Exception e) {
                    w.writeInt(0);
                }
            }
        } else if ((tmpFlags & 0x80) == 128) {
            w.writeString(this.uidText);
            w.writeString(this.gidText);
        }
        if ((tmpFlags & 0x4) == 4) {
            w.writeInt(this.permissions);
        }
        if (prot < 4) {
            if ((tmpFlags & 0x8) == 8) {
                // Milliseconds go back to whole seconds by truncation, and below version 4 they
                // are cast to int.
                w.writeInt((int) (this.accessTime / millisPerSecond));
                w.writeInt((int) (this.modifiedTime / millisPerSecond));
            }
        } else {
            if ((tmpFlags & 0x8) == 8) {
                w.writeLong(this.accessTime / millisPerSecond);
                if ((tmpFlags & 0x100) == 256) {
                    w.writeInt(this.uid);
                }
            }
            if ((tmpFlags & 0x10) == 16) {
                w.writeLong(this.modifiedTime / millisPerSecond);
                if ((tmpFlags & 0x100) == 256) {
                    w.writeInt(this.linkCount);
                }
            }
            if ((tmpFlags & 0x20) == 32) {
                w.writeLong(this.createdTime / millisPerSecond);
                // Writes permissionBits in the slot where the constructor reads and discards the
                // int after the created time.
                if ((tmpFlags & 0x100) == 256) {
                    w.writeInt(this.permissionBits);
                }
            }
        }
        if ((prot >= 4) && ((tmpFlags & 0x40) == 64)) {
            w.writeString(this.owner);
        }
        if ((prot >= 5) && ((tmpFlags & 0x200) == 512)) {
            w.writeInt(this.specialBits);
            if (prot >= 6) {
                w.writeInt(this.specialFlags);
            }
        }
        if (prot >= 6) {
            if ((tmpFlags & 0x800) == 2048) {
                w.writeByte(this.extraFlags);
            }
            if ((tmpFlags & 0x1000) == 4096) {
                w.writeString(this.groupName);
            }
            if ((tmpFlags & 0x2000) == 8192) {
                w.writeInt(this.fileMode);
            }
            if ((tmpFlags & 0x4000) == 16384) {
                w.writeString(this.group);
            }
        }
    }

    public String getPermissionString() {
        // Starts from a full permission template. The type character is replaced for directories
        // and then for symlinks, so the symlink flag wins.
        byte[] bytes = ByteUtils.toBytes("-rwxrwxrwx");

        if (this.directory || getFileType() == 2) {
            bytes[0] = 100;
        }
        if (this.symlink || getFileType() == 3) {
            bytes[0] = 108;
        }

        int i = 1;
        // mask halves from 256 to 1 across the nine letters and blanks each letter whose bit is
        // clear. Permissions 0644 keep only bits 256, 128, 32 and 4, which leaves read-write for
        // the owner and read for the rest.
        for (int mask = 256; mask > 0; i++) {
            if ((mask & this.permissions) != mask) {
                bytes[i] = 45;
            }
            mask /= 2;
        }
        return ByteUtils.toText(bytes);
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public long getAccessTime() {
        return this.accessTime;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    public int getUid() {
        return this.uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getOwner() {
        return this.owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Returns the value read under flag 0x400 in version 6.
     */
    public long getGid() {
        return this.extendedSize;
    }

    public void setGid(long gid) {
        this.extendedSize = gid;
    }

    public int getSpecialBits() {
        return this.specialBits;
    }

    public void setSpecialBits(int specialBits) {
        this.specialBits = specialBits;
    }

    public int getSpecialFlags() {
        return this.specialFlags;
    }

    public void setSpecialFlags(int specialFlags) {
        this.specialFlags = specialFlags;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getLinkCount() {
        return this.linkCount;
    }

    public void setLinkCount(int linkCount) {
        this.linkCount = linkCount;
    }

    public long getModifiedTime() {
        return this.modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public int getFileType() {
        return this.fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getUidText() {
        return this.uidText;
    }

    public void setUidText(String uidText) {
        this.uidText = uidText;
    }

    public String getGroupText() {
        return this.gidText;
    }

    public void setGroupText(String gidText) {
        this.gidText = gidText;
    }

    public boolean isDirectory() {
        return this.directory;
    }

    public boolean isSymlink() {
        return this.symlink;
    }

    public int getFileMode() {
        return this.fileMode;
    }

    public void setFileMode(int fileMode) {
        this.fileMode = fileMode;
    }

    /**
     * Returns the string read under flag 0x4000 in version 6.
     */
    public String getOwnerText() {
        return this.group;
    }

    public void setOwnerText(String owner) {
        this.group = owner;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the created time in milliseconds, read under flag 0x20.
     */
    public long getAccessTimeNanos() {
        return this.createdTime;
    }

    public void setAccessTimeNanos(long accessTimeNanos) {
        this.createdTime = accessTimeNanos;
    }

    public int getPermissionBits() {
        return this.permissionBits;
    }

    public void setPermissionBits(int permissionBits) {
        this.permissionBits = permissionBits;
    }

    public int getPermissionsOctalSource() {
        return this.permissions;
    }

    public void setPermissionsOctalSource(int permissions) {
        this.permissions = permissions;
    }

    /**
     * Renders the value in base 8, e.g. 493 gives "755".
     */
    public String getOctalPermissions() {
        return Integer.toOctalString(this.permissions);
    }

    public void setOctalPermissions(String octalPermissions) {
        // Null or empty text clears the permissions. Other text must be octal, so "755" gives 493
        // and "9" makes Integer.parseInt throw NumberFormatException.
        if (ByteUtils.isNullOrEmpty(octalPermissions)) {
            this.permissions = 0;
        } else {
            this.permissions = Integer.parseInt(octalPermissions, 8);
        }
    }

    public int getExtraFlags() {
        return this.extraFlags;
    }

    public void setExtraFlags(int extraFlags) {
        this.extraFlags = extraFlags;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field. Since every field is a primitive or a string, the copy
        // shares nothing mutable.
        return super.clone();
    }
}
