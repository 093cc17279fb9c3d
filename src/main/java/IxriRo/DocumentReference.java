package IxriRo;

/** A document of a participant's service group: its id, scheme and the metadata URL. */
public class DocumentReference {
  private String documentId = "";
  private String documentScheme = "";
  private String href = "";

  public String getDocumentId() { return documentId; }
  public void setDocumentId(String value) { documentId = value; }
  public String getDocumentScheme() { return documentScheme; }
  public void setDocumentScheme(String value) { documentScheme = value; }
  public String getHref() { return href; }
  public void setHref(String value) { href = value; }
}
