/*
 * Encodes and decodes framed messages. parse takes one complete frame off a byte queue, and the
 * constructor splits it into a fixed eight-byte header, an extended header, an optional typed
 * composite and a trailing payload. serialize writes the same layout back and patches the total
 * length in at offset zero. readAttribute picks a specific composite subclass from the type id.
 * Handler, callback, context and sequence travel with the frame but never reach its bytes.
 */
package IxriRo;

public class Frame {
    private int version;
    private int headerLength;
    private int flags = 0;
    private int channelId;
    private byte[] extHeader;

    private AmqpComposite content;

    private byte[] payload;
    private Handler handler;
    private Callback callback;
    private LocaleTypeConverter context;
    private int sequence = 0;

    public Frame() {
    }

    public Frame(byte[] buf) {
        WireBuffer r = new WireBuffer(buf);
        // These are the same four bytes that parse reads as the total frame length.
        version = r.readInt();
        // Header length counts 4-byte words, including the fixed eight bytes, so it must be at
        // least 2; e.g. 3 means 12 bytes and leaves a 4-byte extended header.
        headerLength = r.readByte() & 0xff;
        flags = r.readByte() & 0xff;
        channelId = r.readShort() & 0xffff;
        if (headerLength < 2 || 4 * headerLength > buf.length)
            throw new ProtocolException(601, "Malformed frame; invalid header length.");
        this.extHeader = r.readBytes(4 * headerLength - 8);

        // Any bytes after the header start with a composite, and whatever that read leaves becomes
        // the payload.
        if (r.available() > 0)
            this.content = readAttribute(r);

        this.payload = r.readRemaining();
    }

    public int getChannelId() {
        return this.channelId;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public AmqpComposite getContent() {
        return this.content;
    }

    public long getContentId() {
        if (this.content == null)
            return 0;
        return this.content.getId();
    }

    public void setFlags(int flags) {
        this.flags = flags;

    }

    public void setContent(AmqpComposite content) {
        this.content = content;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setContext(LocaleTypeConverter context) {
        this.context = context;
    }

    public int getSequence() {
        return this.sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public byte[] serialize() {
        WireBuffer buf = new WireBuffer();
        buf.writeInt(0); // length placeholder

        // Words, not bytes: a 4-byte extended header gives (8 + 4) / 4 = 3, which must fit the
        // single byte written next.
        this.headerLength = (8 + (this.extHeader == null ? 0 : this.extHeader.length)) / 4;
        if (this.headerLength > 0xff)
            throw new ProtocolException(601, "Malformed frame; extended header is to large.");

        buf.writeByte(this.headerLength);
        buf.writeByte(flags);
        buf.writeShort(channelId & 0xffff);

        if (extHeader != null)
            buf.write(extHeader);

        if (this.content != null)
            buf.write(this.content.toBytes());

        if (this.payload != null)
            buf.write(payload);

        // Patches the total frame length, header included, into the leading placeholder.
        buf.writeAt(0, (long) buf.length);

        return buf.toByteArray();
    }

    public static Frame parse(ByteQueue buffer) {
        // Returns null and consumes nothing while the length field or the rest of the frame has
        // not arrived yet.
        if (buffer.size() < 8)
            return null;

        int msgLength = ByteCodec.toInt(buffer.peek(0, 4), 0, 4);
        if (msgLength < 8)
            throw new ProtocolException(601, "Malformed frame; invalid frame length.");
        if (buffer.size() < msgLength)
            return null;

        Frame msg = new Frame(buffer.peek(0, msgLength));
        // Bytes are removed only after the frame is built, so a constructor exception leaves the
        // queue unchanged.
        buffer.remove(0, msgLength);

        return msg;
    }

    /**
     * Reads a generic composite, then for each listed type id creates the matching subclass and
     * copies the fields into it; any other id returns the generic object as read.
     */
    private AmqpComposite readAttribute(WireBuffer r) {
        AmqpComposite attr = new AmqpComposite();
        attr.read(r);

        AmqpComposite val;
        long objId = attr.getTypeId().longValue();
        if (objId == 16) {
            val = new AmqpOpen();
        } else if (objId == 17) {
            val = new AmqpBegin();
        } else if (objId == 18) {
            val = new AmqpAttach();
        } else if (objId == 19) {
            val = new AmqpFlow();
        } else if (objId == 20) {
            val = new AmqpTransfer();
        } else if (objId == 21) {
            val = new AmqpDisposition();
        } else if (objId == 22) {
            val = new AmqpDetach();
        } else if (objId == 23) {
            val = new AmqpEnd();
        } else if (objId == 24) {
            val = new AmqpClose();
        } else if (objId == 64) {
            val = new AmqpSaslMechanisms();
        } else if (objId == 65) {
            val = new AmqpSaslInit();
        } else if (objId == 68) {
            val = new AmqpSaslOutcome();
        } else {
            return attr;
        }

        val.copyFrom(attr);
        return val;
    }
}
