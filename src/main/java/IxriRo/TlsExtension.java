/*
 * Holds one TLS extension as a numeric type and its encoded body, and builds or parses bodies for
 * the kinds named in getTypeName. Each setter encodes its values with WireBuffer, sets type to
 * match and replaces data. Each getter decodes data in the matching layout. Lists mostly get a
 * one- or two-byte length prefix through writeWithLength, and readWithLength strips it.
 */
package IxriRo;

import java.util.Vector;

class TlsExtension {
    public int type = 0;
    /**
     * The extension body without the type; starts as Constants.EMPTY_BYTES.
     */
    public byte[] data;

    public TlsExtension() {
        this.data = Constants.EMPTY_BYTES;
    }

    public TlsExtension(int type, byte[] data) {
        this.data = Constants.EMPTY_BYTES;
        this.type = type;
        this.data = data;
    }

    public TlsExtension(int type, byte[] body, int lengthSize) {
        this.data = Constants.EMPTY_BYTES;
        this.type = type;
        // The body is stored behind a length prefix of lengthSize bytes; see writeWithLength.
        writeWithLength(body, lengthSize);
    }

    public String getTypeName() {
        switch (this.type) {
            case 0:  return "ServerName";
            case 10: return "SupportedGroups";
            case 13: return "SignatureAlgorithm";
            case 16: return "ALPN";
            case 23: return "ExtendedMasterSecret";
            case 35: return "SessionTicket";
            case 41: return "PreSharedKey";
            case 43: return "SupportedVersions";
            case 44: return "Cookie";
            case 51: return "KeyShare";
            case 57: return "QUICTransportsParameter";
            // Any other code prints as Unknown(n), e.g. Unknown(99).
            default: return new StringBuffer("Unknown(").append(this.type).append(")").toString();
        }
    }

    public int[] getSupportedVersions() {
        if (this.type == 43) {
            WireBuffer reader = new WireBuffer(this.data);
            // The one-byte prefix is a byte count at two bytes per version, so a prefix of 4 gives
            // two versions. Other types return an empty array.
            int count = reader.readUInt8() / 2;
            int[] versions = new int[count];
            for (int i = 0; i < versions.length; i++) {
                versions[i] = reader.readUInt16() & 65535;
            }
            return versions;
        }
        return new int[0];
    }

    public void setSupportedVersions(Vector versions) {
        WireBuffer writer = new WireBuffer();
        for (int i = 0; i < versions.size(); i++) {
            writer.writeUInt16(((Integer) versions.get(i)).intValue());
        }
        this.type = 43;
        // Uses a one-byte length prefix, e.g. two versions give prefix 4 followed by four bytes.
        writeWithLength(writer.toByteArray(), 1);
    }

    public void setSupportedVersion(int version) {
        WireBuffer writer = new WireBuffer();
        // A single version is written bare, with no prefix, which is the layout getSelectedVersion
        // reads back.
        writer.writeUInt16(version);
        this.type = 43;
        this.data = writer.toByteArray();
    }

    public int getSelectedVersion() {
        if (this.type == 43) {
            // Big-endian read of the first two bytes: bytes 3 and 4 give 772.
            return ((this.data[0] & 255) << 8) | (this.data[1] & 255);
        }
        return 0;
    }

    public void setAlpnProtocols(String protocols) {
        String[] names = ByteCodec.split(protocols, ",");
        WireBuffer writer = new WireBuffer();
        for (int i = 0; i < names.length; i++) {
            // Names longer than 255 characters are skipped, since their length must fit in one
            // byte. For example, "h2,http/1.1" yields 2 h2 8 http/1.1 under a two-byte total of
            // 12.
            if (names[i].length() <= 255) {
                writer.writeByte((byte) (names[i].length() & 255));
                writer.writeRaw(ByteCodec.toBytes(names[i]));
            }
        }
        this.type = 16;
        writeWithLength(writer.toByteArray(), 2);
    }

    public void setSupportedGroups(Vector groups) {
        WireBuffer writer = new WireBuffer();
        for (int i = 0; i < groups.size(); i++) {
            writer.writeUInt16(((Integer) groups.get(i)).intValue());
        }
        this.type = 10;
        writeWithLength(writer.toByteArray(), 2);
    }

    public Vector getSupportedGroups() {
        Vector groups = new Vector();
        // Strips the two-byte list length, then reads group codes until the list is used up.
        WireBuffer reader = new WireBuffer(readWithLength(this.data, 2));
        while (reader.remaining() > 0) {
            groups.add(Integer.valueOf(reader.readUInt16()));
        }
        return groups;
    }

    public void setKeyShares(Vector groups, Vector keys) {
        WireBuffer writer = new WireBuffer();
        // Each entry is the group, the key length and the key; groups and keys are paired by
        // index.
        for (int i = 0; i < groups.size(); i++) {
            writer.writeUInt16(((Integer) groups.get(i)).intValue());
            writer.writeUInt16(((byte[]) keys.get(i)).length);
            writer.writeRaw((byte[]) keys.get(i));
        }
        this.type = 51;
        writeWithLength(writer.toByteArray(), 2);
    }

    public void setKeyShare(int group, byte[] key) {
        WireBuffer writer = new WireBuffer();
        writer.writeUInt16(group);
        writer.writeUInt16(key.length);
        // A single key share is written without the outer list length, unlike setKeyShares.
        if (key.length > 0) {
            writer.writeRaw(key);
        }
        this.type = 51;
        this.data = writer.toByteArray();
    }

    public void setCookie(byte[] cookie) {
        this.type = 44;
        writeWithLength(cookie, 2);
    }

    /**
     * Returns the body after its two-byte length, the layout setCookie writes.
     */
    public byte[] getRawData() {
        return readWithLength(this.data, 2);
    }

    public void setServerName(String host) {
        byte[] name = ByteCodec.toServerNameBytes(host);
        WireBuffer writer = new WireBuffer();
        // Server name list: total length (name length + 3), name type 0, name length, then the
        // name. An 11-byte name gives a total of 14.
        writer.writeUInt16((name.length + 1) + 2);
        writer.writeUInt8(0);
        writer.writeUInt16(name.length);
        writer.writeRaw(name);
        this.type = 0;
        this.data = writer.toByteArray();
    }

    public void setSignatureAlgorithms(String algorithms) {
        String[] names = ByteCodec.splitWithOptions(algorithms, ",", true, false);
        WireBuffer writer = new WireBuffer();
        for (int i = 0; i < names.length; i++) {
            writer.writeUInt16(TlsUtil.getSignatureSchemeCode(names[i]));
        }
        this.type = 13;
        writeWithLength(writer.toByteArray(), 2);
    }

    public Vector getSignatureAlgorithmIds() {
        Vector ids = new Vector();
        WireBuffer reader = new WireBuffer(this.data);
        // The two-byte prefix is a byte count, so 8 means four algorithm ids.
        int count = reader.readUInt16() / 2;
        for (int i = 0; i < count; i++) {
            ids.add(Integer.valueOf(reader.readUInt16()));
        }
        return ids;
    }

    public void setPreSharedKeyId(int identity) {
        WireBuffer writer = new WireBuffer();
        writer.writeUInt16(identity);
        this.type = 41;
        this.data = writer.toByteArray();
    }

    /**
     * Reads the first two bytes as the chosen identity, the layout setPreSharedKeyId writes.
     */
    public int getSelectedPskIdentity() {
        WireBuffer reader = new WireBuffer(this.data);
        return reader.readUInt16();
    }

    public Vector<KeyShareEntry> getKeyShareEntries() {
        Vector<KeyShareEntry> entries = new Vector<>();
        WireBuffer reader = new WireBuffer(this.data);
        // Skips the list's two-byte total length, then reads group, length and key until the body
        // ends.
        reader.readUInt16();
        while (reader.remaining() > 0) {
            KeyShareEntry entry = new KeyShareEntry();
            entry.value = reader.readUInt16();
            entry.data = reader.readBytes(reader.readUInt16());
            entries.add(entry);
        }
        return entries;
    }

    public int getSelectedKeyIndex() {
        WireBuffer reader = new WireBuffer(this.data);
        return reader.readUInt16();
    }

    /**
     * Reads a single entry with no list prefix, the layout setKeyShare writes.
     */
    public KeyShareEntry getKeyShareEntry() {
        KeyShareEntry entry = new KeyShareEntry();
        WireBuffer reader = new WireBuffer(this.data);
        entry.value = reader.readUInt16();
        entry.data = reader.readBytes(reader.readUInt16());
        return entry;
    }

    public void setEarlyDataMaxSize(int i) {
        WireBuffer writer = new WireBuffer();
        // The body is a bare four-byte value with no length prefix.
        writer.writeUInt32(i);
        this.type = 42;
        this.data = writer.toByteArray();
    }

    // lengthSize 1 writes a one-byte length prefix, 2 a two-byte one
    private void writeWithLength(byte[] body, int lengthSize) {
        WireBuffer writer = new WireBuffer();
        // Any lengthSize other than 1 or 2 writes the body with no prefix.
        if (lengthSize == 1) {
            writer.writeUInt8(body.length);
        }
        if (lengthSize == 2) {
            writer.writeUInt16(body.length);
        }
        writer.writeRaw(body);
        this.data = writer.toByteArray();
    }

    private byte[] readWithLength(byte[] source, int lengthSize) {
        WireBuffer reader = new WireBuffer(source);
        // Mirrors writeWithLength: bytes after the prefixed body are ignored, and other sizes
        // return EMPTY_BYTES.
        if (lengthSize == 1) {
            return reader.readBytes(reader.readUInt8());
        }
        if (lengthSize == 2) {
            return reader.readBytes(reader.readUInt16());
        }
        return Constants.EMPTY_BYTES;
    }

    @Override
    public String toString() {
        // Shows only the type name, not the body.
        return getTypeName();
    }
}
