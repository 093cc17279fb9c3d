/*
 * Stores a record-type int with a byte payload and serializes it as the type, a length int, then
 * the data bytes.
 */
package IxriRo;

class ByteRecord {
    public int iRecordType;
    public byte[] lpbData;
    
    /**
     * Reads in the same order toBytes writes: type, length, then exactly that many bytes.
     */
    ByteRecord(final WireBuffer reader) {
        this.iRecordType = 0;
        this.lpbData = ByteArrays.EMPTY;
        this.iRecordType = reader.readInt();
        this.lpbData = reader.readBytes(reader.readInt());
    }
    
    public ByteRecord() {
        this.iRecordType = 0;
        this.lpbData = ByteArrays.EMPTY;
    }
    
    public ByteRecord(final int recordType, final byte[] data) {
        this.iRecordType = 0;
        this.lpbData = ByteArrays.EMPTY;
        this.iRecordType = recordType;
        this.lpbData = data;
    }
    
    public byte[] toBytes() {
        final ByteArrayBuffer buffer = new ByteArrayBuffer();
        buffer.writeInt(this.iRecordType);
        // A null payload is written as length 0 with no bytes, so null and empty payloads
        // serialize identically.
        final int length = (this.lpbData == null) ? 0 : this.lpbData.length;
        buffer.writeInt(length);
        if (length > 0) {
            buffer.writeBytes(this.lpbData);
        }
        return buffer.toByteArray();
    }
}
