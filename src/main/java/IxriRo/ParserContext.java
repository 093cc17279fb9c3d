package IxriRo;

/** The document a parser component works on: the one it read last or the one it is to write. */
public class ParserContext
{
  private Object document;

  public Object getDocument()
  {
    return document;
  }

  public void setDocument(Object document)
  {
    this.document = document;
  }
}
