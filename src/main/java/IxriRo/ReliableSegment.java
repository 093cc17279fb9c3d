/*
 * Builds and parses a reliable-transport segment in a WireBuffer with a 13-byte header. Byte 0
 * holds the flag bits, bytes 1-2 the header length, bytes 3-6 the sequence number, bytes 7-10 the
 * acknowledgement number and bytes 11-12 the data length. To send a segment, call the header
 * constructor, append any header options, call setTotalLength, append the data and then call
 * toBytes. The byte-array constructor parses a received segment, and describe renders the flags
 * and fields as text.
 */
package IxriRo;

class ReliableSegment extends RateSample {
    public static final byte[] EMPTY_BYTES = new byte[0];
    private WireBuffer buffer = new WireBuffer();
    /**
     * The value -1 marks a segment made by the no-argument constructor that carries no sequence
     * number.
     */
    private long sequenceNumber = -1L;
    private long acknowledgementNumber = -1L;
    public double sentTime = 0.0D;
    public int retransmitCount = 0;
    /**
     * These are public links for chaining segments, and this class never reads or sets them.
     */
    public ReliableSegment next = null;
    public ReliableSegment previous = null;

    ReliableSegment() {
    }

    public ReliableSegment(int flags, int ignoredCount, int ignoredSize, long sequence, long acknowledgement) {
        // Bit 64 is always set in the flag byte.
        this.buffer.appendByte((byte)((flags | 64) & 255));
        // Placeholder for the header length, which setTotalLength fills in later.
        this.buffer.appendShort(0);
        this.buffer.appendUnsignedInt(sequence);
        this.buffer.appendUnsignedInt(acknowledgement);
        // Placeholder for the data length, which toBytes fills in.
        this.buffer.appendShort(0);
        this.sequenceNumber = sequence;
        this.acknowledgementNumber = acknowledgement;
    }

    public ReliableSegment(byte[] data) {
        this.buffer.load(data);
        this.afterParse();
        // The sequence and acknowledgement numbers are read from offsets 3 and 7 of the received
        // bytes.
        this.sequenceNumber = this.buffer.readUnsignedInt(3);
        this.acknowledgementNumber = this.buffer.readUnsignedInt(7);
    }

    public int getHeaderLength() {
        return this.buffer.readUnsignedShort(1);
    }

    public int getDataLength() {
        return this.buffer.readUnsignedShort(11) & '\uffff';
    }

    @Override
    public int getSize() {
        return this.buffer.size();
    }

    public long getSequenceNumber() {
        return this.sequenceNumber;
    }

    public long getAcknowledgement() {
        return this.acknowledgementNumber;
    }

    public boolean isSyn() {
        return (this.buffer.byteAt(0) & 1) == 1;
    }

    public boolean isAck() {
        return (this.buffer.byteAt(0) & 2) == 2;
    }

    public boolean isEack() {
        return (this.buffer.byteAt(0) & 4) == 4;
    }

    public boolean isRst() {
        return (this.buffer.byteAt(0) & 8) == 8;
    }

    public boolean isNul() {
        return (this.buffer.byteAt(0) & 16) == 16;
    }

    // extended acknowledgements follow the 13-byte header, 4 bytes each
    public long[] getEackSequences() {
        // For example, a header length of 21 gives (21-13)/4 = 2 sequences, read at offsets 13 and
        // 17.
        int count = (this.getHeaderLength() - 13) / 4;
        long[] sequences = new long[count];

        for(int index = 0; index < count; ++index) {
            sequences[index] = this.readLong(13 + index * 4);
        }

        return sequences;
    }

    public void appendShort(int value) {
        this.buffer.appendShort(value);
    }

    public void appendLong(long value) {
        this.buffer.appendUnsignedInt(value);
    }

    public void appendBytes(byte[] data) {
        this.buffer.appendBytes(data);
    }

    public void appendBytesRange(byte[] data, int offset, int length) {
        this.buffer.appendBytesRange(data, offset, length);
    }

    public void setTotalLength() {
        // Records the buffer size as the header length, so it must run after the header options
        // and before any data is appended.
        this.buffer.writeShortAt(1, (long)this.buffer.size());
    }

    public byte[] toBytes() {
        // The data length is the size beyond the header, and it is rewritten each time toBytes is
        // called.
        this.updateLength();
        this.beforeSerialize();
        return this.buffer.toByteArray();
    }

    public byte[] getData() {
        int dataLength = this.getDataLength();
        if(dataLength == 0) {
            return EMPTY_BYTES;
        } else {
            // The payload starts right after the header.
            byte[] data = this.buffer.slice(this.getHeaderLength(), dataLength);
            return data;
        }
    }

    public int readShort(int offset) {
        return this.buffer.readUnsignedShort(offset);
    }

    public long readLong(int offset) {
        return this.buffer.readUnsignedInt(offset);
    }

    private void updateLength() {
        this.buffer.writeShortAt(11, (long)(this.buffer.size() - this.getHeaderLength()));
    }

    private void beforeSerialize() {
    }

    private void afterParse() {
    }

    public String describe(boolean sending) {
        return this.formatWith(sending?"SEND: ":"RECV: ");
    }

    private String formatWith(String prefix) {
        String start = prefix + "[";
        ByteTextBuffer text = new ByteTextBuffer();
        text.setText(start);
        if(this.isSyn()) {
            text.append("SYN");
        }

        if(this.isAck()) {
            // A comma is written only after text has already followed the bracket. For example,
            // SYN with ACK gives "[SYN,ACK]".
            if(text.length() > start.length()) {
                text.append(",");
            }

            text.append("ACK");
        }

        if(this.isEack()) {
            if(text.length() > start.length()) {
                text.append(",");
            }

            text.append("EACK");
        }

        if(this.isNul()) {
            if(text.length() > start.length()) {
                text.append(",");
            }

            text.append("NUL");
        }

        if(this.isRst()) {
            if(text.length() > start.length()) {
                text.append(",");
            }

            text.append("RST");
        }

        if(this.getDataLength() > 0) {
            if(text.length() > start.length()) {
                text.append(",");
            }

            text.append("DATA");
        }

        text.append("] Seq=");
        text.append(this.getSequenceNumber());
        text.append(", Ack=");
        text.append(this.getAcknowledgement());
        if(this.isSyn()) {
            text.append(", MaxOutstandingSegments=");
            // SYN segments carry three option shorts at offsets 13, 15 and 17.
            text.append(this.readShort(13));
            text.append(", MaxSegmentSize=");
            text.append(this.readShort(15));
            text.append(", Options=");
            text.appendHex(this.readShort(17));
        }

        if(this.isEack()) {
            long[] sequences = this.getEackSequences();

            for(int index = 0; index < sequences.length; ++index) {
                if(index > 0) {
                    text.append(",");
                } else {
                    text.append(", EACK=");
                }

                text.append(sequences[index]);
            }
        }

        text.append(", DataLen=");
        text.append(this.getDataLength());
        return text.getText();
    }

    // header length plus data length must match the packet size
    public static boolean isValidPacket(byte[] packet) {
        // The packet must be at least 13 bytes long, or indexing fails.
        int headerLength = (packet[1] & 255) << 8 | packet[2] & 255;
        int dataLength = (packet[11] & 255) << 8 | packet[12] & 255;
        return headerLength + dataLength == packet.length;
    }

    public static boolean isSynPacket(byte[] packet) {
        return (packet[0] & 1) == 1;
    }

    @Override
    public String toString() {
        return super.toString() + " " + this.formatWith("") + " RetransmitCount:" + this.retransmitCount;
    }
}
