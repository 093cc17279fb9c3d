/*
 * Reads and writes a length-prefixed list of signature entries. When extended is true, the list is
 * preceded by a payload with a one-byte length, and each entry is followed by an EntryList of
 * extensions. parse starts reading data at pos[0] and writes back the position just after the
 * list. New entries are added to the existing vectors without clearing them first.
 */
package IxriRo;

import java.util.Vector;

 class SigEntryList
{
 public boolean extended = true;
 public byte[] payload = Constants.EMPTY_BYTES;
 public Vector entries = new Vector();
 public Vector extensions = new Vector();
  public SigEntryList(boolean extended)
  {
    this.extended = extended;
  }
  public void parse(byte[] data, int[] pos) {
    WireBuffer encoding =
      new  WireBuffer(data, pos[0], data.length - pos[0]);
    if (extended) {
      payload = encoding.readBytes(encoding.readUInt8());
    } 
    int length = encoding.readUInt16();
    // A list length of zero leaves entries unchanged and only moves pos[0] past the header.
    if (length == 0) {
      pos[0] = encoding.position();
      return;
    } 
    byte[] sigs = encoding.readBytes(length);
    pos[0] = encoding.position();
     WireBuffer reader = new  WireBuffer(sigs);
    while (reader.remaining() > 0) {
      int sigLength = reader.readUInt16();
      // Entries of length zero are skipped, and no extension is read for them. An extension is
      // read only while bytes remain.
      if (sigLength > 0) {
        entries.add(reader.readBytes(sigLength));
        if (extended && reader.remaining() > 0) {
          EntryList sigExt = new  EntryList();
          sigExt.parse(reader);
          extensions.add(sigExt);
        } 
      } 
    } 
  }
 public byte[] encode() {
     WireBuffer alpn = new  WireBuffer();
    if (extended) {
      // The payload length is written in a single byte.
      alpn.writeUInt8(payload.length);
      if (payload.length > 0) {
        alpn.writeBytes(payload);
      } 
    } 
     WireBuffer writer = new  WireBuffer();
    for (int i = 0; i < entries.size(); i++) {
      byte[] encSig = (byte[]) entries.get(i);
      writer.writeUInt16(encSig.length);
      writer.writeBytes(encSig);
      if (extended) {
        EntryList ext;
        // An entry without a stored extension gets an empty EntryList, so in extended mode every
        // entry is followed by one.
        if (i < extensions.size()) {
          ext = (EntryList)extensions.get(i);
        } else {
          ext = new  EntryList();
        } 
        writer.writeBytes(ext.encode());
      } 
    } 
    // The list content is built first so that its total length can be written before it.
    alpn.writeUInt16(writer.length());
    if (writer.length() > 0) {
      alpn.writeBytes(writer.toByteArray());
    } 
    return alpn.toByteArray();
  }
}
