package IxriRo;

/** An error found in a received EDI document, as an acknowledgement reports it. */
public class ElementError
{
  public int errorNumber;
  public String location = "";
  /** Position of the segment in its transaction set, counted from 1 (AK3-02, UCS 0096). */
  public int segmentPosition;
  public String segmentId = "";
  public String componentData = "";
  /** The segment's syntax error code (AK3-04, UCS 0085). */
  public String segmentError = "";
  /** The element's syntax error code (AK4-03, UCD 0085). */
  public String elementError = "";
  /** Position of the element in its segment; 0 when the error is the segment's. */
  public int elementPosition;
  public int errorCode;
  public int subIndex;
}
