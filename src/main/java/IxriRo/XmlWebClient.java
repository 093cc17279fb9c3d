package IxriRo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Posts an XML request (buildXml) to a URL and reads the XML response element by element: each
 * element's text goes to onElementText while currentPath names the element ("/soap:Envelope/...").
 * The texts of the elements below the base path are kept as results. An error stored in error
 * while reading is thrown at the end.
 */
public class XmlWebClient {
  protected final ExecutionContext3 context;
  /** The path of the element being read, with the prefixes of the document. */
  protected StringBuilder currentPath = new StringBuilder();
  /** Set by a subclass that finds an error in the response. */
  protected Exception error = null;
  /** Path (without prefixes) and text of each element below the base path, in document order. */
  private final Vector results = new Vector();
  private String basePath = "/";
  private boolean addNulls = false;
  private String localPath = "";
  private int timeout = 60;

  public XmlWebClient(ExecutionContext3 context) throws CodedException {
    this.context = context;
  }

  public void setTimeout(int seconds) {
    timeout = seconds;
  }

  /** The XML to post; subclasses build their request here. */
  public String buildXml() throws CodedException {
    return "";
  }

  /** Pairs of path and text, as String[2]. */
  public Vector getResults() {
    return results;
  }

  /** The text of an element; the base keeps it as a result when it lies below the base path. */
  public void onElementText(String text) {
    if (localPath.equalsIgnoreCase(basePath) || localPath.toLowerCase().startsWith(basePath.toLowerCase() + "/") || basePath.equals("/")) {
      if (addNulls || text.length() > 0) results.add(new String[] {localPath, text});
    }
  }

  public void executeRequest(String url, Hashtable headers, String baseXPath, boolean addNulls) throws CodedException {
    this.basePath = baseXPath;
    this.addNulls = addNulls;
    results.clear();
    error = null;
    byte[] body;
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(timeout * 1000);
      conn.setReadTimeout(timeout * 1000);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      if (headers != null) {
        for (Enumeration e = headers.keys(); e.hasMoreElements();) {
          String name = (String) e.nextElement();
          conn.setRequestProperty(name, String.valueOf(headers.get(name)));
        }
      }
      try (OutputStream out = conn.getOutputStream()) {
        out.write(buildXml().getBytes(StandardCharsets.UTF_8));
      }
      int status = conn.getResponseCode();
      try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
        body = in == null ? new byte[0] : in.readAllBytes();
      }
      if (status >= 400 && body.length == 0)
        throw new CodedException("http", "HTTP error " + status + ": " + conn.getResponseMessage());
    } catch (java.io.IOException e) {
      throw new CodedException("http", "The request to " + url + " failed: " + e.getMessage(), e);
    }
    parse(body);
    if (error != null) {
      if (error instanceof CodedException) throw (CodedException) error;
      throw new CodedException("xml", error.getMessage(), error);
    }
  }

  private void parse(byte[] xml) throws CodedException {
    currentPath.setLength(0);
    localPath = "";
    try {
      SAXParserFactory f = SAXParserFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      f.newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
        private final Vector texts = new Vector();

        @Override
        public void startElement(String uri, String local, String qName, Attributes atts) {
          currentPath.append('/').append(qName);
          localPath = localPath + "/" + local;
          texts.add(new StringBuilder());
        }

        @Override
        public void characters(char[] ch, int start, int length) {
          ((StringBuilder) texts.lastElement()).append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String local, String qName) {
          onElementText(texts.remove(texts.size() - 1).toString().trim());
          currentPath.setLength(currentPath.lastIndexOf("/"));
          localPath = localPath.substring(0, localPath.lastIndexOf('/'));
        }
      });
    } catch (Exception e) {
      throw new CodedException("xml", "The response is not well-formed XML: " + e.getMessage(), e);
    }
  }
}
