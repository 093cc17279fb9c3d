/*
 * Encodes and decodes a DER element under tag 48 that holds three nested elements of any type, in
 * a fixed order. Encoding writes the three parts into a builder of their own, wraps them with the
 * tag and copies the result out. Decoding reads the parts back in the same order.
 */
package IxriRo;

 class CompositeMessage extends Element
{

 AnyElement partOne = new  AnyElement();

 AnyElement partTwo = new  AnyElement();

 AnyElement partThree = new  AnyElement();

 public CompositeMessage() {
    tag = 48;
  }

  @Override
  public void encode(DerElementBuilder encoder) throws ProtocolFailureException {
   // The parts are written into a separate builder so that wrapWithTag applies to these three
   // parts only, and not to whatever the outer encoder already holds.
   DerElementBuilder realEncoder = new  DerElementBuilder();
   partOne.encode(realEncoder);
   partTwo.encode(realEncoder);
   partThree.encode(realEncoder);
   realEncoder.wrapWithTag(tag);
    encoder.writeBytes(realEncoder.toBytes());
  }

  @Override
  protected int decodeContent(byte[] buffer, int offset) {
    int idx = offset, outval;

    // Each part starts at the offset where the previous one ended. If a part is invalid, decoding
    // stops and returns the offset that part produced. finishDecode runs only after all three
    // parts are valid.
    outval = partOne.decode(buffer, idx);
    if (!partOne.valid) return outval;

    idx = outval;
    outval = partTwo.decode(buffer, idx);
    if (!partTwo.valid) return outval;

    idx = outval;
    outval = partThree.decode(buffer, idx);
    if (!partThree.valid) return outval;

    idx = outval;
    return finishDecode(buffer, idx);
  }

}
