/*
 * Holds one packet header and converts it to and from bytes: a size field, type and flags bytes, a
 * short sequence number and the payload, in that order. toBytes derives the size from the payload,
 * and only parse sets the size field that getSize reads.
 */
package IxriRo;

class PacketHeader
{
    private int size = 0;
    private int type = 0;
    private int flags = 0;
    private int sequence = 0;
    private byte[] payload = null;

    public int getSize()
    {
        return size;
    }
    public int getType()
    {
        return type;
    }

    public int getFlags()
    {
        return flags;
    }

    public int getSequence()
    {
        return sequence;
    }

    public byte[] getPayload()
    {
        return payload;
    }

    public void setType(int n)
    {
        this.type = n;
    }

    public void setFlags(int n)
    {
        this.flags = n;
    }

    public void setSequence(int n)
    {
        this.sequence = n;
    }

    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }

    public byte[] toBytes()
    {
        WireBuffer reader = new WireBuffer();

		reader.writeInt(0);
        // Casting to byte keeps only the low 8 bits, so a type or flags value above 255 does not
        // survive.
        reader.writeByte((byte)this.type);
        reader.writeByte((byte)this.flags);
        reader.writeShort(this.sequence);
        if (payload != null)
            reader.writeRaw(payload);
        // The size is written as 0 first and back-filled once the payload is known; a null payload
        // records 0.
        reader.writeAt(0, (long) (payload == null ? 0 : payload.length));

        return reader.toByteArray();
    }

    public void parse(byte[] data)
    {
        WireBuffer reader = new WireBuffer(data);

		this.size = reader.readInt();
		// Masking with 0xFF undoes sign extension, so a type of 200 reads back as 200.
		this.type = reader.readByte() & 0xFF;
		this.flags = reader.readByte() & 0xFF;
		this.sequence = reader.readShort();

		// The payload length is taken from the size field just read.
		this.payload = reader.readBytes(this.size);
	}
}
