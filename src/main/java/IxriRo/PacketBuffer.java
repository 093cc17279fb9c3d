/*
 * Fills itself from one DER sequence at offset: it decodes the header, then the payload, then
 * reads bytes, then exits the sequence.
 */
package IxriRo;

class PacketBuffer {
  public PacketHeader header = new PacketHeader();
  public AlgorithmIdentifier payload = new AlgorithmIdentifier();
  public byte[] bytes = Constants.DEFAULT_BYTES;

  public PacketBuffer() {
  }

  public void write(DerDecoder decoder, int offset) {
    decoder.enterSequence(offset);
    this.header.decode(decoder);
    this.payload.decode(decoder);
    this.bytes = decoder.readBytes();
    decoder.exitSequence();
  }
}
