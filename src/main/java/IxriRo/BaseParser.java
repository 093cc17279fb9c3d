package IxriRo;

/**
 * Base of the parser components: a document context, settings given as "Name=Value" text through
 * config (each component answers the names it knows in getProperty/handleProperty), and progress.
 */
public class BaseParser
{
  public static final byte[] EMPTY_BYTES = new byte[0];

  protected final ParserContext parserContext = new ParserContext();
  protected final Object owner;

  public BaseParser()
  {
    this(null);
  }

  public BaseParser(Object owner)
  {
    this.owner = owner;
  }

  /** The document the component works on (for a RosettaNet response, its service content). */
  public void setDocument(Object document)
  {
    parserContext.setDocument(document);
  }

  public Object getDocument()
  {
    return parserContext.getDocument();
  }

  /** Reads ("Name") or writes ("Name=Value") one setting; a write returns "". */
  public String config(String setting)
  {
    return getProperty(new PropertyRequest(setting));
  }

  protected String getProperty(PropertyRequest request) throws ProtocolException
  {
    return handleProperty(request);
  }

  protected String handleProperty(PropertyRequest request) throws ProtocolException
  {
    throw new ProtocolException(1018, "Unknown configuration setting: " + request.getName() + ".");
  }

  public void onProgress(int percent, String text)
  {
  }
}
