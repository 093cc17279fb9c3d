/*
 * Builds and parses HTTP/2 HEADERS frames and their HPACK-style header blocks. `toBytes` lays out
 * the optional pad length, the priority fields and the encoded header block, and `parse` reads
 * them back in the same order. The encoder and decoder update the session's dynamic header tables
 * as they go, so frames must be processed in stream order for the tables to stay in step. Flag
 * bits are 0x01 end-stream, 0x04 end-headers, 0x08 padded and 0x20 priority.
 */
package IxriRo;

import java.util.Vector;

class HeadersFrame extends PacketHeader {

    /**
     * Header names that `isForbiddenHeader` rejects outright, compared case-insensitively.
     */
    private static final String[] connectionSpecificHeaders = new String[]{"connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade"};

    /**
     * Passed to `encodeHeaders` as its `huffman` argument, so it selects Huffman-coded names and
     * values.
     */
    private boolean headersComplete = true;
    /**
     * When above zero, `toBytes` writes this count as a prefix byte and appends that many zero
     * bytes of padding. `parse` sets it from the received frame.
     */
    private int padLength = 0;
    private int weight = 0;
    private int streamDependency = 0;
    private Vector headers = new Vector();
    private Http2Connection connection = null;

    public void setHeadersComplete(boolean headersComplete) {
        this.headersComplete = headersComplete;
    }

    public Vector getHeaders() {
        return headers;
    }

    public boolean isEndStream() {
        return (getFlags() & 0x01) == 0x01;
    }

    public boolean isEndHeaders() {
        return (getFlags() & 0x04) == 0x04;
    }

    public boolean isPriority() {
        return (getFlags() & 0x20) == 0x20;
    }

    public void setEndStreamFlag() {
        setFlags(getFlags() | 0x01);
    }

    public void setEndHeadersFlag() {
        setFlags(getFlags() | 0x04);
    }

    public HeadersFrame(Http2Connection conn) {
        connection = conn;
    }

    /**
     * Returns true for any listed connection header, and for `te` unless its value is "trailers".
     * `value` is only consulted when the name is `te`.
     */
    public static boolean isForbiddenHeader(String name, String value) {
        for (int i = 0; i < connectionSpecificHeaders.length; i++) {
            if (name.equalsIgnoreCase(connectionSpecificHeaders[i])) {
                return true;
            }
            if (name.equalsIgnoreCase("te") && !value.equalsIgnoreCase("trailers")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Layout is: optional pad-length byte, then stream dependency and weight when the priority
     * flag is set, then the header block, then padding. The encoder table and connection headers
     * come from the connection's session, so `connection` must be non-null.
     */
    @Override
    public byte[] toBytes() {
        WireBuffer out = new WireBuffer();
        if (padLength > 0) {
            out.writeByte(padLength);
            // The padded flag is set while building, so the flags passed on with `super.toBytes()`
            // include it.
            setFlags(getFlags() | 0x08);
        }
        if (isPriority()) {
            out.writeInt(streamDependency);
            out.writeByte(weight);
        }
        out.write(encodeHeaders(headersComplete, connection.headers, connection.getSession().getEncoderTable(), connection.getSession().getConnectionHeaders()));
        if (padLength > 0) {
            out.write((new byte[padLength]));
        }
        setType(1);
        setPayload(out.toByteArray());
        return super.toBytes();
    }

    /**
     * The base parse runs first so flags and payload are available. Fields are then read in the
     * same order `toBytes` writes them.
     */
    @Override
    public void parse(byte[] data) {
        super.parse(data);
        WireBuffer in = new WireBuffer(getPayload());
        if ((getFlags() & 0x08) == 0x08) {
            padLength = in.readByte() & 0xff;
            // A pad length not smaller than `getSize()` is rejected with error code 1.
            if (padLength >= getSize()) {
                throw new ProtocolException(1, "PROTOCOL_ERROR: Received HeadersFrame has padLength greater than dataLength");
            }
        }
        if (isPriority()) {
            streamDependency = in.readInt();
            weight = in.readByte() & 0xff;
        }
        byte[] headerBytes = in.readRemaining();
        // Decoding stops `padLength` bytes early, so trailing padding is never parsed as headers.
        headers = decodeHeaders(headerBytes, 0, headerBytes.length - padLength, connection);
    }

    /**
     * Prefix-integer encoding: values below 2^prefix - 1 fit in the first byte, otherwise the
     * first byte is all ones and the rest follows in 7-bit groups, low first, with 0x80 marking
     * continuation. For 1337 with prefix 5: first byte 31, leaving 1306; 1306 % 128 = 26 gives
     * 154; then 10. The bytes are 31, 154, 10.
     */
    public static byte[] encodeInteger(int number, int prefix) {
        ByteArrayBuilder buffer = new ByteArrayBuilder();
        int maximum = (1 << prefix) - 1;
        // A value equal to the maximum takes the else branch. It is encoded as the full prefix
        // followed by a 0 byte.
        if (number < maximum) {
            buffer.append((byte) (number & 0xff));
        } else {
            buffer.append((byte) (maximum & 0xff));
            number = number - maximum;
            while (number >= 128) {
                buffer.append((byte) ((number % 128 + 128) & 0xff));
                number /= 128;
            }
            buffer.append((byte) (number & 0xff));
        }

        return buffer.toByteArray();
    }

    /**
     * Inverse of `encodeInteger`; only the low `prefix` bits of the first byte count, so callers'
     * flag bits are ignored. For 31, 154, 10 with prefix 5: start at 31, add 26 to get 57, then
     * add 10*128 to get 1337. The loop stops at the first byte without 0x80.
     */
    public static int decodeInteger(WireBuffer in, int prefix) {
        int maximum = (1 << prefix) - 1;
        int number = (in.readByte() & 0xff) & maximum;
        if (number < maximum) {
            return number;
        } else {
            int M = 0;
            int B = 0;
            while (true) {
                B = in.readByte() & 0xff;
                // Rejects a non-zero 7-bit group when the shift already exceeds 28 or when group *
                // 2^M would push the total past `Integer.MAX_VALUE`. Zero groups are allowed at
                // any length.
                if ((B & 0x7f) != 0 && (M > 28 || (B & 0x7f) > ((Integer.MAX_VALUE - number) >> M))) {
                    throw new ProtocolException(1, "PROTOCOL_ERROR: Received header integer exceeds the maximum value");
                }
                if ((B & 0x7f) != 0) {
                    number = number + ((B & 0x7f) * (1 << M));
                }
                M += 7;
                if ((B & 0x80) != 128) {
                    break;
                }
            }
        }
        return number;
    }

    /**
     * For each header, an exact table match is sent as an index. A name match is sent with the
     * indexed name plus a literal value. Otherwise the name and value are both sent as literals.
     * Names listed in `connectionHeaders` use the without-indexing form and never enter the table;
     * all other literals are added to `headerTable`, which mutates the caller's encoder state.
     */
    public static byte[] encodeHeaders(boolean huffman, Vector headers, HeaderTable headerTable, String connectionHeaders) {

        String[] connectionSpecific = connectionHeaders.length() > 0 ? ByteCodec.split(connectionHeaders, ",", true) : new String[0];

        WireBuffer out = new WireBuffer();

        for (int i = 0; i < headers.size(); i++) {
            String name = ((HeaderField) headers.get(i)).getName().toLowerCase();
            String value = ((HeaderField) headers.get(i)).getValue();

            /** Look if header is connection specific. If it is, don't index it, send as Literal Header Field without indexing name*/
            boolean isConnectionSpecific = false;
            for (int j = 0; j < connectionSpecific.length; j++) {
                if (name.equalsIgnoreCase(connectionSpecific[j])) {
                    isConnectionSpecific = true;
                    break;
                }
            }

            int n = headerTable.indexOf(new HeaderField(name, value));
            if (n != -1) {
                // Sets the 0x80 indexed bit on top of a 7-bit-prefix index. The table is left
                // unchanged.
                byte[] data = encodeInteger(n, 7);
                data[0] |= 0x80;
                out.write(data);
            } else {
                int n2 = headerTable.indexOfName(name);
                if (n2 != -1) {
                    byte[] data = null;
                    if (isConnectionSpecific) {
                        // A 4-bit prefix with the top nibble cleared marks a literal without
                        // indexing.
                        data = encodeInteger(n2, 4);
                        data[0] &= 0x0f;
                    } else {
                        data = encodeInteger(n2, 6);
                        data[0] |= 0x40;
                    }
                    out.write(data);
                } else {
                    /** Send Literal Header Field with a new name */
                    if (isConnectionSpecific) {
                        // 0x00 means a literal name without indexing, and 0x40 a literal name with
                        // incremental indexing. The name string follows.
                        out.append((byte) 0x00);
                    } else {
                        out.append((byte) 0x40);
                    }
                    /** Encode and send name */
                    if (huffman) {
                        byte[] data = HuffmanCodec.encode(name);
                        int l = data.length;
                        byte[] dataLength = encodeInteger(l, 7);
                        dataLength[0] |= 0x80;
                        out.write(dataLength);
                        out.write(data, 0, l);
                    } else {
                        out.write(encodeInteger(ByteCodec.toBytes(name).length, 7));
                        out.write(ByteCodec.toBytes(name));
                    }
                }
                /** Encode and send value. Connection specific headers are not added to the header table */
                if (huffman) {
                    byte[] data = HuffmanCodec.encode(value);
                    int l = data.length;
                    byte[] dataLength = encodeInteger(l, 7);
                    dataLength[0] |= 0x80;
                    out.write(dataLength);
                    out.write(data, 0, l);
                } else {
                    out.write(encodeInteger(ByteCodec.toBytes(value).length, 7));
                    out.write(ByteCodec.toBytes(value));
                }

                // Only reached for literal representations, so exact matches never re-add an
                // entry.
                if (!isConnectionSpecific) {
                    headerTable.add(name, value);
                    /** Keep the header table at 4096 octets */
                    headerTable.setMaxSize(4096);
                }

            }
        }

        return out.toByteArray();
    }

    /**
     * The Huffman bit is peeked before `decodeInteger` consumes the length byte, which carries
     * both the bit and a 7-bit-prefix length.
     */
    private static String decodeString(WireBuffer in) {
        boolean huffman = (in.peek(in.getPosition()) & 0x80) == 0x80;
        int length = decodeInteger(in, 7);
        if (huffman) {
            return HuffmanCodec.decode(in.readBytes(length));
        } else {
            return ByteCodec.fromBytes(in.readBytes(length));
        }
    }

    /**
     * Walks the block one representation at a time and returns the decoded fields in order.
     * Incrementally indexed literals are added to the session's decoder table, and size updates
     * change the table limit without producing a field.
     */
    public static Vector decodeHeaders(byte[] headerBytes, int offset, int length, Http2Connection conn) {
        HeaderTable headerTable = conn.getSession().getDecoderTable();
        Vector headers = new Vector();
        WireBuffer in = new WireBuffer(headerBytes);

        // Stops at `length`, which lets callers cut off trailing padding.
        while (in.getPosition() + offset < length) {
            int n = 0, size = 0;
            String name = "", value = "";
            // Peeked rather than read, so each branch's `decodeInteger` or `readByte` consumes it.
            // Every byte value falls into exactly one branch: 0x80–0xFF indexed, 0x40–0x7F
            // incremental indexing, 0x10–0x1F never indexed, 0x00–0x0F without indexing, 0x20–0x3F
            // size update.
            byte header = in.peek(in.getPosition());
            /** Check for Indexed Header Field */
            if ((header & 0x80) == 0x80) {
                n = decodeInteger(in, 7);
                name = headerTable.get(n).getName();
                value = headerTable.get(n).getValue();
            } /** Check for Literal Header Field with Incremental Indexing */
            else if ((header & 0x40) == 0x40) {
                /* Indexed name */
                if (header != (byte) 0x40) {
                    n = decodeInteger(in, 6);
                    name = headerTable.get(n).getName();
                } /* Literal name */ else {
                    in.readByte();
                    name = decodeString(in);
                }
                value = decodeString(in);
                // Only this form grows the decoder table. The limit is then reapplied from the
                // session's current table size.
                headerTable.add(name, value);
                headerTable.setMaxSize(conn.getSession().getHeaderTableSize());
            } /** Check for Literal Header Field never indexed */
            else if ((header & 0xf0) == 0x10) {

                // Non-zero low bits mean a name index. Exactly 0x10 means the prefix byte is
                // skipped and a literal name follows.
                if (header != (byte) 0x10) {
                    n = decodeInteger(in, 4);
                    name = headerTable.get(n).getName();
                } else {
                    in.readByte();
                    name = decodeString(in);
                }
                value = decodeString(in);
            } /** Check for Literal Header Field without Indexing */
            else if ((header & 15) == header) {
                // Same rule as the never-indexed branch, but with 0x00 as the literal-name marker.
                if (header != (byte) 0) {
                    n = decodeInteger(in, 4);
                    name = headerTable.get(n).getName();
                } else {
                    in.readByte();
                    name = decodeString(in);
                }
                value = decodeString(in);
            } /** Check for Header Table Size Update */
            else if ((header & 0x20) == 0x20) {
                // Updates both the session setting and the table limit, then continues so no empty
                // field is added.
                size = decodeInteger(in, 5);
                conn.getSession().setHeaderTableSize(size);
                headerTable.setMaxSize(size);
                String message = "HTTP/2 Headers frame received. SETTINGS_HEADER_TABLE_SIZE : " + size + ".";
                conn.getSession().log(message, "Info");
                continue;
            }
            headers.add(new HeaderField(name, value));
        }
        return headers;
    }
}
