package IxriRo;

/**
 * The body is a single version byte followed by the fingerprint bytes.
 */
class FingerprintPacket
  extends SignatureSubpacket
{
  private ByteTextBuffer fingerprint = new ByteTextBuffer();
  private int version;
  
  public FingerprintPacket()
  {
    initialize(33, 4, false);
    version = 4;
    mode = 3;
  }
  
  public int getVersion()
  {
    // The getters parse before reading, so values parsed from received data are returned.
    ensureParsed();
    return version;
  }
  
  public void setVersion(int version)
  {
    this.version = version;
  }
  
  public byte[] getFingerprint()
  {
    ensureParsed();
    return fingerprint.getBytes();
  }
  
  public int getFingerprintLength()
  {
    ensureParsed();
    return fingerprint.getLength();
  }
  
  public void setFingerprint(byte[] bytes, int length)
  {
    fingerprint.set(bytes, length);
  }
  
  @Override
  protected void writeFields(ByteTextBuffer buffer)
    throws ProtocolException
  {
    // Only the low 8 bits are written, and readFields reads a single byte, so versions above 255 do
    // not survive a round trip.
    buffer.append((char)(version & 0xFF));
    buffer.append(fingerprint.getBytes(), fingerprint.getLength());
  }
  
  @Override
  protected void readFields()
    throws ProtocolException
  {
    version = readValue(1);
    // Cleared first so bytes from an earlier parse are not kept.
    fingerprint.clear();
    readBytes(fingerprint, -1);
  }
  
  @Override
  public String toString()
  {
    // Called for its effect on description; its return value is not used.
    super.toString();
    description.append("\r\n\t\t\tVersion: ");
    description.append(getVersion());
    description.append("\r\n\t\t\tIssuer Fingerprint: ");
    CipherUtil.appendBytes(getFingerprint(), getFingerprintLength(), description);
    return description.getText();
  }
}
