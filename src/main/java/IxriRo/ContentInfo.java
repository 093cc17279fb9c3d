/*
 * Decodes an ASN.1 SEQUENCE made of an object identifier and optional tagged content. It stores
 * the identifier and the content bytes, and for one content type it also decodes algorithm
 * parameters.
 */
package IxriRo;

class ContentInfo
{

  public void decode(AsnReader asnreader)
  {
    asnreader.beginSequence();
    contentType = asnreader.readObjectIdentifier();
    // The tagged content is optional. When the sequence ends after the identifier, content and
    // parameters keep their constructor defaults of null.
    if(asnreader.hasMoreData())
    {
      asnreader.beginTag(160);
      // Only for this one content type is the inner element opened as encapsulated data and parsed
      // into AlgorithmParams. Any other type keeps the whole tagged element as raw bytes.
      if(contentType.equals("1.2.840.113549.1.9.16.1.4"))
      {
        asnreader.beginTag(4);
        asnreader.beginEncapsulated();
        parameters = new AlgorithmParams();
        parameters.decode(asnreader);
        content = asnreader.getEncapsulatedBytes();
        asnreader.endTag();
      }
      else
      {
        content = asnreader.readElementBytes();
      }
      asnreader.endTag();
    }
    asnreader.endSequence();
  }

  public String contentType;
  public byte content[];
  public AlgorithmParams parameters;

  public ContentInfo()
  {
    contentType = "";
    content = null;
    parameters = null;
  }
}
