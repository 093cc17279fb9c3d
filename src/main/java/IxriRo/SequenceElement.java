/*
 * Encodes and decodes an element holding three AsnFields in fixed order under the tag set in the
 * constructor.
 */
package IxriRo;

class SequenceElement extends AsnElement {
  AsnField first = new AsnField();

  AsnField second = new AsnField();

  AsnField third = new AsnField();

  public SequenceElement() {
  this.tag = 48;
  }

  @Override
  public void writeContents(DerWriter dataOut) throws CodecException {
  // Fields are written to a scratch writer so all three can be wrapped under this tag before
  // reaching dataOut.
  DerWriter temp = new DerWriter();
  this.first.writeContents(temp);
  this.second.writeContents(temp);
  this.third.writeContents(temp);
  temp.wrapInTag(this.tag);
  dataOut.write(temp.toByteArray());
  }

  @Override
  protected int parseContents(byte[] buf, int offs) {
    // Stops at the first field that fails and returns the offset reached; finishParse runs only
    // after all three have parsed.
    int underlyingOffs = this.first.parse(buf, offs);
    if (!this.first.parsed)
      return underlyingOffs;
    underlyingOffs = this.second.parse(buf, underlyingOffs);
    if (!this.second.parsed)
      return underlyingOffs;
    underlyingOffs = this.third.parse(buf, underlyingOffs);
    if (!this.third.parsed)
      return underlyingOffs;
    return finishParse(buf, underlyingOffs);
  }
}
