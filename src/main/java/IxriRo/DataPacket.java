/*
 * Holds an algorithm identifier and three byte strings, decoded from and encoded to one enclosing
 * DER structure in the same fixed order.
 */
package IxriRo;

class DataPacket {
  public AlgorithmIdentifier algorithm = new AlgorithmIdentifier();

  /**
   * The byte fields start as EMPTY_BYTES rather than null, so write can run on a packet that was
   * never read.
   */
  public byte[] firstBytes = Constants.EMPTY_BYTES;

  public byte[] secondBytes = Constants.EMPTY_BYTES;

  public byte[] thirdBytes = Constants.EMPTY_BYTES;

  /**
   * Reads this packet from the decoder.
   */
  public void read(DerDecoder decoder) {
    decoder.begin();
    algorithm.decode(decoder);
    firstBytes = decoder.readBytes();
    secondBytes = decoder.readBytes();
    thirdBytes = decoder.readBytes();
    decoder.end();
  }

  /**
   * Writes this packet to the encoder.
   */
  public void write(DerEncoder encoder) {
    encoder.begin();
    algorithm.encode(encoder);
    encoder.writeBytes(firstBytes);
    encoder.writeBytes(secondBytes);
    // The last field is written with writeTrailingBytes while the first two use writeBytes; read
    // takes all three with readBytes in this order.
    encoder.writeTrailingBytes(thirdBytes);
    encoder.end();
  }
}
