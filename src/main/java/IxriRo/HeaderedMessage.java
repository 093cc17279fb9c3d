/*
 * Decodes a DER structure holding an algorithm-identifier header and then one byte string into its
 * two public fields.
 */
package IxriRo;

class HeaderedMessage {
  public AlgorithmIdentifier header = new AlgorithmIdentifier();

  public byte[] body = Constants.EMPTY_BYTES;

  /**
   * Reads this packet from the decoder.
   */
  public void read(DerDecoder decoder) {
    decoder.begin();
    header.decode(decoder);
    body = decoder.readBytes();
    decoder.end();
  }
}
