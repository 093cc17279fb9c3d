package IxriRo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A push XML reader: text is handed in piece by piece (characters) and processInput reports every
 * element whose tag is complete (startElement, endElement), with namespace prefixes resolved and
 * the attributes of the current element in getAttributes. An error set by a handler stops the
 * reading and is thrown.
 */
public class PushXmlReader
{
  protected boolean tolerant = false;
  private final StringBuilder pending = new StringBuilder();
  private final Vector attributes = new Vector();
  private final List<Map<String, String>> namespaces = new ArrayList<Map<String, String>>();
  private final List<String> open = new ArrayList<String>();
  private Exception error;
  private boolean buildTree;

  public PushXmlReader(Object owner, Object extra)
  {
  }

  public void setBuildTree(boolean buildTree)
  {
    this.buildTree = buildTree;
  }

  /** Accepts unprefixed stream close tags and similar slips without an error. */
  public void setTolerant(boolean tolerant)
  {
    this.tolerant = tolerant;
  }

  public void setError(Exception error)
  {
    this.error = error;
  }

  public Exception getError()
  {
    return error;
  }

  /** The attributes of the element being started, as ColumnEntry name/value pairs. */
  public Vector getAttributes()
  {
    return attributes;
  }

  /** Adds text to the input; processInput reads it. */
  public void characters(String text) throws ProtocolException
  {
    pending.append(text);
  }

  public void reset()
  {
    pending.setLength(0);
    attributes.clear();
    namespaces.clear();
    open.clear();
    error = null;
  }

  /** Reads every complete piece of markup in the input; an unfinished one waits for more text. */
  public void processInput() throws ProtocolException
  {
    while(pending.length() > 0)
    {
      int lt = pending.indexOf("<");
      if(lt != 0)
      {
        // text between elements: nothing to report
        pending.delete(0, lt < 0 ? pending.length() : lt);
        continue;
      }
      int end = markupEnd();
      if(end < 0)
        return;
      String markup = pending.substring(0, end);
      pending.delete(0, end);
      if(markup.startsWith("</"))
        endTag(markup.substring(2, markup.length() - 1).trim());
      else if(!markup.startsWith("<?") && !markup.startsWith("<!"))
        startTag(markup);
      if(error != null)
        throw error instanceof ProtocolException ? (ProtocolException)error : new ProtocolException(error);
    }
  }

  /** The length of the markup at the start of the input, or -1 while it is incomplete. */
  private int markupEnd()
  {
    String s = pending.toString();
    if(s.startsWith("<!--"))
      return endAfter(s, "-->");
    if(s.startsWith("<![CDATA["))
      return endAfter(s, "]]>");
    if(s.startsWith("<?"))
      return endAfter(s, "?>");
    if(s.length() < 9 && ("<!--".startsWith(s) || "<![CDATA[".startsWith(s)))
      return -1;
    char quote = 0;
    for(int i = 1; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if(quote != 0)
      {
        if(c == quote)
          quote = 0;
      }
      else if(c == '"' || c == '\'')
        quote = c;
      else if(c == '>')
        return i + 1;
    }
    return -1;
  }

  private static int endAfter(String s, String terminator)
  {
    int at = s.indexOf(terminator, 2);
    return at < 0 ? -1 : at + terminator.length();
  }

  private void startTag(String markup) throws ProtocolException
  {
    boolean empty = markup.endsWith("/>");
    String body = markup.substring(1, markup.length() - (empty ? 2 : 1));
    int i = 0;
    while(i < body.length() && !Character.isWhitespace(body.charAt(i)))
      i++;
    String qname = body.substring(0, i);
    if(qname.isEmpty())
      throw new ProtocolException(603, "XML data is invalid: an element has no name.");
    attributes.clear();
    Map<String, String> scope = new HashMap<String, String>();
    List<String[]> attributes = new ArrayList<String[]>();
    while(true)
    {
      while(i < body.length() && Character.isWhitespace(body.charAt(i)))
        i++;
      if(i >= body.length())
        break;
      int eq = body.indexOf('=', i);
      if(eq < 0)
        throw new ProtocolException(603, "XML data is invalid: attribute without a value in <" + qname + ">.");
      String name = body.substring(i, eq).trim();
      int q = eq + 1;
      while(q < body.length() && Character.isWhitespace(body.charAt(q)))
        q++;
      char quote = q < body.length() ? body.charAt(q) : 0;
      int close = quote == '"' || quote == '\'' ? body.indexOf(quote, q + 1) : -1;
      if(close < 0)
        throw new ProtocolException(603, "XML data is invalid: unquoted attribute in <" + qname + ">.");
      String value = unescape(body.substring(q + 1, close));
      i = close + 1;
      if(name.equals("xmlns"))
        scope.put("", value);
      else if(name.startsWith("xmlns:"))
        scope.put(name.substring(6), value);
      attributes.add(new String[] {name, value});
    }
    namespaces.add(scope);
    open.add(qname);
    for(String[] a : attributes)
      processAttribute(a[0], a[1], a[0].indexOf(':') > 0 && !a[0].startsWith("xmlns") ? resolve(prefixOf(a[0])) : "", true);
    startElement(resolve(prefixOf(qname)), localOf(qname), qname, empty);
    if(empty)
      finish(qname, true);
  }

  private void endTag(String qname) throws ProtocolException
  {
    if(open.isEmpty() || !open.get(open.size() - 1).equals(qname))
    {
      if(!tolerant)
        throw new ProtocolException(603, "XML data is invalid: unexpected close tag </" + qname + ">.");
      if(open.isEmpty())
        return;
    }
    finish(qname, false);
  }

  private void finish(String qname, boolean empty)
  {
    String ns = resolve(prefixOf(qname));
    endElement(ns, localOf(qname), qname, true);
    open.remove(open.size() - 1);
    namespaces.remove(namespaces.size() - 1);
  }

  private String resolve(String prefix)
  {
    for(int i = namespaces.size() - 1; i >= 0; i--)
    {
      String uri = namespaces.get(i).get(prefix);
      if(uri != null)
        return uri;
    }
    return "";
  }

  private static String prefixOf(String qname)
  {
    int colon = qname.indexOf(':');
    return colon < 0 ? "" : qname.substring(0, colon);
  }

  private static String localOf(String qname)
  {
    return qname.substring(qname.indexOf(':') + 1);
  }

  private static String unescape(String s)
  {
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
  }

  /** Records one attribute of the element being started. */
  public void processAttribute(String name, String value, String namespaceURI, boolean allowChecks)
  {
    attributes.add(new ColumnEntry(name, value));
  }

  public void startElement(String namespaceURI, String localName, String completeName, boolean emptyElement)
  {
  }

  public void endElement(String namespaceURI, String localName, String completeName, boolean complete)
  {
  }
}
