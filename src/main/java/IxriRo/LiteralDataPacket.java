/*
 * Models a packet of a one-byte format, a filename, a modification time and data. Getters parse
 * lazily through ensureParsed, and setters call markModified. writeFields and readFields handle
 * the fields in one fixed order. fillBuffer and flushChunk move data through the inherited buffer
 * in chunks of up to 131072 bytes.
 */
package IxriRo;

public class LiteralDataPacket extends StreamedPacket {

  private int format;
  private ByteTextBuffer filename = new ByteTextBuffer();
  private long modificationDate;
  private ByteTextBuffer data = new ByteTextBuffer();

  public LiteralDataPacket() {
    setTag(11);
    this.format = 98;
    // A new packet starts with the current time as its modification date.
    modificationDate = CipherUtil.now();
  }

  ///*********************************************************************************
  /// Getters / Setters
  ///*********************************************************************************

  public int getFormat() {
    ensureParsed();
    return format;
  }

  public void setFormat(int value) {
    if (format != value) {
      format = value;
      markModified();
    }
  }

  public String readRecordHeader() {
    ensureParsed();
    return filename.getString();
  }

  public void setFilename(String value) {
    // An empty or differing value replaces the filename and marks the packet modified; an equal
    // non-empty name changes nothing.
    if (CipherUtil.isEmpty(value) || !filename.equalsString(value)) {
      filename.setString(value);
      markModified();
    }
  }

  public long getModificationDate() {
    ensureParsed();
    return modificationDate;
  }

  public byte[] getData() {
    ensureParsed();
    return data.getBytes();
  }

  public int getDataLength() {
    ensureParsed();
    return data.length();
  }

  public void appendData(byte[] dataBlock, int len) {
    data.append(dataBlock, len);
    markModified();
  }

  ///*********************************************************************************
  /// Read / Write
  ///*********************************************************************************

  @Override
  public int getAvailable() {
    return 2;
  }

  public int getRecordSize(byte[] buf) {
    // Only buf[1] is read, so buf needs at least two bytes; a length byte of 0x0A gives 10 + 4 =
    // 14.
    return (buf[1] & 0xff) + 4;
  }

  @Override
  protected void writeFields(ByteTextBuffer out) throws ProtocolException {
    writeValue(out, this.format, 1);
    if (filename.length() <= 0)
      writeValue(out, 0, 1);
    else {
      // The length byte counts UTF-8 bytes, not characters: a name of "é.txt" is five characters
      // but six bytes.
      writeValue(out, ByteCodec.utf8Bytes(filename.getString()).length, 1);
      writeString(out, filename.getString());
    }
    writeLong(out, modificationDate);
    // Data goes last and carries no length prefix; readFields mirrors this by passing -1 as its
    // length.
    out.write(data.getBytes(), data.length());
  }

  @Override
  protected void readFields() throws ProtocolException {
    format = readValue(1);
    filename.clear();
    readBytes(filename, readValue(1));
    modificationDate = readLong();
    data.clear();

    readBytes(data, -1);
  }

  @Override
  protected void fillBuffer() throws ProtocolException {
    // fill the buffer
    readPos = 0;
    writePos = 0;
    int offset = 0;
    int len = 131072;

    int read = readFromSource(buffer, len);

    // writePos stays zero when the source returns zero or a negative count, leaving the buffer
    // empty.
    if (read > 0) writePos = read;
  }

  @Override
  protected void flushChunk() throws ProtocolException {
    writeChunk(buffer, writePos);
    writePos = 0;
  }

  ///*********************************************************************************
  /// ToString
  ///*********************************************************************************

  @Override
  public String toString() {
    // The base call's result is discarded; the fields below are appended to the shared
    // description.
    super.toString();
    description.append("\r\n\tFormat: ");
    description.append(CipherUtil.describeFormat(getFormat()));
    description.append("\r\n\tFilename: ");
    description.append(readRecordHeader());
    description.append("\r\n\tModification Date: ");
    CipherUtil.formatDate(getModificationDate(), "dd-MMM-yyyy HH:mm:ss", description);
    description.append("\r\n\tData: ");
    // Packets with a source or sink print no data bytes; only a source adds its limit.
    if (hasSource() || hasSink()) {
      description.append("[Dynamic Data]");
      if (hasSource()) {
        description.append(", len = ");
        description.appendNumber(getLimit());
      }
    }
    else if (getFormat() == 116 || getFormat() == 117) {
      CipherUtil.appendText(description, getData(), 0, getDataLength());
    }
    else {
      CipherUtil.appendHex(getData(), getDataLength(), description);
    }

    return description.getText();    
  }

}
