package IxriRo;

 class RevocationReasonSubpacket extends SignatureSubpacket
{

  private int code = 0;
  private ByteTextBuffer reason = new  ByteTextBuffer();
  public RevocationReasonSubpacket() {
    initialize(29, false);
    code = 0;
  }
  /**
   * Reading goes through ensureParsed so a received packet is decoded before its fields are
   * returned.
   */
  public int getCode() {
    ensureParsed();
    return code;
  }
  /**
   * Marks the packet modified only on a real change, so unchanged values don't force re-encoding.
   */
  public void setCode(int value) {
    if (code != value) {
      code = value;
      markModified();
    } 
  }

  public String getReason() {
    ensureParsed();
    return reason.getText();
  }

  public void setReason(String value) {
    if (reason.textEquals(value)) return;
    reason.setText(value);
    markModified();
  }

  @Override
  protected void writeFields(ByteTextBuffer buffer) throws ProtocolFailureException {
    // The code occupies a single byte on the wire.
    writeValue(buffer, code, 1);
    writeString(buffer, reason.getText());
  }

  @Override
  protected void readFields() throws ProtocolFailureException {
    code = readValue(1);
    reason.clear();
    readBytes(reason, -1);
  }

  @Override
  public String toString() {
    // Called for its effect on description; the returned string is not used.
    super.toString();
    description.append("\r\n\t\t\tCode: ");
    description.append(getCode());
    description.append("\r\n\t\t\tReason: ");
    description.append(getReason());
    return description.getText();
  }

}
