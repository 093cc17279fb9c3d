package IxriRo;

import java.util.Vector;

/** A TLS extension block: a 16-bit byte count, then per extension a 16-bit type, a 16-bit length and the body. */
class EntryList {
    private final Vector<TlsExtension> items = new Vector<>();

    /** Reads a block at the reader's position. */
    void read(WireBuffer reader) {
        items.clear();
        int end = reader.getPosition() + 2 + reader.readUInt16();
        while (reader.getPosition() + 4 <= end) {
            int type = reader.readUInt16();
            items.add(new TlsExtension(type, reader.readBytes(reader.readUInt16())));
        }
    }

    void parse(WireBuffer reader) {
        read(reader);
    }

    byte[] toBytes() {
        WireBuffer body = new WireBuffer();
        for (TlsExtension e : items) {
            body.writeUInt16(e.type);
            body.writeUInt16(e.data.length);
            body.writeRaw(e.data);
        }
        WireBuffer out = new WireBuffer();
        out.writeUInt16(body.getLength());
        out.writeRaw(body.toByteArray());
        return out.toByteArray();
    }

    byte[] encode() {
        return toBytes();
    }

    /** The extension of the type, or null. */
    TlsExtension find(int type) {
        for (TlsExtension e : items) {
            if (e.type == type) {
                return e;
            }
        }
        return null;
    }

    /** The extension of the type; a new empty one is added when there is none and create is set. */
    TlsExtension getOrCreate(int type, boolean create) {
        TlsExtension e = find(type);
        if (e == null && create) {
            e = new TlsExtension(type, Constants.EMPTY_BYTES);
            items.add(e);
        }
        return e;
    }

    int size() {
        return items.size();
    }
}
