package IxriRo;

class SegmentHolder {

  public SegmentData    segment = null;
  public HeaderData     header  = null;

  /**
   * Each call sets exactly one of header or segment, chosen by peeking tag 161. The other field
   * keeps its earlier value.
   */
  public void           parse(AsnReader reader) {

    //we need peek to see if the next part is a header or segment
    long  lVal = reader.peekTag();
    if (lVal == 161) {
      //could be a header
      header = new HeaderData();
      header.read(reader, 161);
    }
    else {
      //must be a segment
      segment = new SegmentData();
      segment.read(reader);
    }
  }

}
