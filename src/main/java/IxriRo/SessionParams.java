/*
 * Holds session parameters and converts them to and from a byte layout. read parses from an offset
 * held in a one-element array and advances that offset past the bytes it consumed. toBytes writes
 * the same layout, and the master secret is part of neither direction.
 */
package IxriRo;

class SessionParams {
    public int version = 0x0000;
    public byte sessionId[] = Constants.EMPTY_BYTES;
    public byte ticket[] = Constants.EMPTY_BYTES;

    public int cipherSuites[] = new int[0];
    public byte compressionMethods[] = new byte[0];
    public EntryList extensions = new EntryList();

    public byte masterSecret[] = Constants.EMPTY_BYTES;

    public void read(byte[] b, int offset[] ) {
        WireBuffer br = new WireBuffer(b, offset[0], b.length-offset[0]);

        version = br.readUInt16();
        // The session identifier is read as exactly 32 bytes with no length prefix, and toBytes
        // writes sessionId raw, so it must be 32 bytes long for read and toBytes to agree.
        sessionId = br.readBytes(32);
        ticket = br.readBytes(br.readByte() & 0xFF);

        // The two-byte prefix counts bytes, two per suite, so a prefix of 6 yields three suites.
        cipherSuites = new int[br.readUInt16()/2];
        for (int i =0 ; i < cipherSuites.length; i++) {
            cipherSuites[i] = br.readUInt16();
        }

        compressionMethods = new byte[br.readByte()];
        for (int i = 0; i < compressionMethods.length; i++) {
            compressionMethods[i] = br.readByte();
        }
        // Extensions are parsed only when at least two bytes remain; otherwise the existing
        // extension list is kept.
        if (br.remaining() >= 2) {
            extensions.read(br);
        }
        // The offset advances by the bytes consumed here, leaving the caller positioned after this
        // record.
        offset[0] += br.position();
    }

    public byte[] toBytes() {
        WireBuffer br = new WireBuffer();
        br.writeUInt16(version);
        br.writeRaw(sessionId);
        if (ticket != null && ticket.length > 0) {
            br.writeUInt8(ticket.length);
            br.writeRaw(ticket);
        } else {
            br.writeUInt8(0);
        }

        br.writeUInt16(cipherSuites.length*2);
        for (int i =0 ; i < cipherSuites.length; i++) {
            br.writeUInt16(cipherSuites[i]);
        }

        br.writeUInt8(compressionMethods.length);
        for (int i = 0; i < compressionMethods.length; i++) {
            br.writeByte(compressionMethods[i]);
        }
        br.writeRaw(extensions.toBytes());

        return br.toByteArray();
    }


    public int[] getSupportedVersions() {
        // extension 43 lists the supported versions
        TlsExtension ext = extensions.find(43);
        if (ext != null) {
            return ext.getSupportedVersions();
        }
        // Without that extension the list comes from version: 0x0303 or above gives four entries
        // from 0x0303 down to 0x0300, and a version below 0x0300 gives an empty array.
        if (version >= 0x0303) {
            return new int[] {0x0303, 0x0302, 0x0301, 0x0300};
        } else if (version == 0x0302) {
            return new int[] {0x0302, 0x0301, 0x0300};
        } else if (version == 0x0301) {
            return new int[] {0x0301, 0x0300};
        } else if (version == 0x0300) {
            return new int[] {0x0300};
        } else {
            return new int[0];
        }
    }

}
