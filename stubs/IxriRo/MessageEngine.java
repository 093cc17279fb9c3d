package IxriRo;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the MIME message engine behind MessageFileList (the product's engine is not part
 * of this code, and no package offers its interface). It reads and writes one MIME message: its
 * header block, a multipart body whose parts are the files (type, Content-ID, description,
 * location, file name; base64 and quoted-printable decoded), the text before the first part
 * (body) and after the last (footer). A message that isn't multipart is all body. The MIME work
 * is handed to Jakarta Mail; only the footer (which it doesn't keep) is found here.
 */
public class MessageEngine
{
  public boolean initializing;
  private final MessageEventSink events;
  private final Vector files = new Vector();
  private String header = "";
  private String body = "";
  private String footer = "";
  private String boundary = "";
  private String target = "";
  private boolean defaultMode;
  private boolean valid = true;
  private boolean flagged = true;
  private boolean encoded;
  private byte[] raw = new byte[0];

  public MessageEngine(MessageEventSink events, Object source)
  {
    this.events = events;
  }

  public void setDefaultMode(boolean mode) { defaultMode = mode; }
  public String getHeader() { return header; }
  public void setHeader(String value) { header = value == null ? "" : value; }
  public String getBody() { return body; }
  public void setBody(String value) { body = value == null ? "" : value; }
  public String getFooter() { return footer; }
  public void setFooter(String value) { footer = value == null ? "" : value; }
  public boolean isValid() { return valid; }
  public void setValid(boolean v) { valid = v; }
  public boolean isFlagged() { return flagged; }
  public void setFlagged(boolean v) { flagged = v; }
  /** Whether written parts are base64 encoded. */
  public boolean isEncoded() { return encoded; }
  public void setEncoded(boolean v) { encoded = v; }
  public Vector getFiles() { return files; }
  /** The boundary written between parts. */
  public void setKey(String key) { boundary = key == null ? "" : key; }
  public void setRawData(byte[] data) { raw = data == null ? new byte[0] : data; }
  public void setTarget(String path) { target = path; }

  /** The charset named by the header's Content-Type, or "". */
  public String getCharset()
  {
    String cs = parameter(lookupValue("Content-Type"), "charset");
    return cs == null ? "" : cs;
  }

  /** A header field's value (any case, folded lines joined), or "". */
  public String lookupValue(String name)
  {
    String value = headers().getHeader(name, null);
    return value == null ? "" : MimeUtility.unfold(value).trim();
  }

  /** Sets a header field, replacing one of the same name. */
  public void setPair(String name, String value)
  {
    InternetHeaders h = headers();
    h.setHeader(name, value);
    header = lines(h.getAllHeaderLines());
  }

  public void resetState()
  {
    files.clear();
    header = body = footer = "";
    raw = new byte[0];
  }

  public void release() { resetState(); }
  public void closeStream() { }

  /** Parses the raw data set last. */
  public void flushBuffer() { io(() -> parse(raw)); }

  /** Builds the message into the raw data. */
  public void commitChanges() { raw = build(); }

  public void setSource(String path) { io(() -> parse(Files.readAllBytes(Paths.get(path)))); }

  /** Writes the built message to the target file. */
  public void finishWriting() { io(() -> Files.write(Paths.get(target), build())); }

  public void readFrom(InputStream input) { io(() -> parse(input.readAllBytes())); }

  public void writeTo(OutputStream output) { io(() -> { output.write(build()); return output; }); }

  /** The header block, adding MIME-Version and a multipart Content-Type where it has none, then the parts. */
  private byte[] build()
  {
    String head = header, type = lookupValue("Content-Type");
    if(parameter(type, "boundary") == null)
    {
      if(lookupValue("MIME-Version").isEmpty())
        head += "MIME-Version: 1.0\r\n";
      type = "multipart/mixed; boundary=\"" + (boundary.isEmpty() ? "----=_Part_" + Long.toHexString(System.nanoTime()) : boundary) + "\"";
      head += "Content-Type: " + type + "\r\n";
    }
    String multipartType = type;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes((head + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    return io(() ->
    {
      MimeMultipart parts = new MimeMultipart() {{ contentType = multipartType; }};
      if(!body.isEmpty())
        parts.setPreamble(body);
      for(Object o : files)
      {
        FileEntry f = (FileEntry)o;
        String mimeType = f.getMimeType().isEmpty() ? "application/octet-stream" : f.getMimeType();
        MimeBodyPart p = new MimeBodyPart();
        p.setDataHandler(new DataHandler(new ByteArrayDataSource(f.getData(), mimeType)));
        p.setHeader("Content-Type", mimeType);
        if(!f.getName().isEmpty())
          p.setFileName(f.getName());
        if(!f.getContentId().isEmpty())
          p.setContentID(f.getContentId());
        if(!f.getDescription().isEmpty())
          p.setDescription(f.getDescription());
        if(!f.getLocation().isEmpty())
          p.setHeader("Content-Location", f.getLocation());
        if(encoded)
          p.setHeader("Content-Transfer-Encoding", "base64");
        parts.addBodyPart(p);
      }
      parts.writeTo(out);
      out.writeBytes(footer.getBytes(StandardCharsets.ISO_8859_1));
      return out.toByteArray();
    });
  }

  /** Reads a message into header, body, files and footer; returns the files. */
  private Vector parse(byte[] message) throws IOException, MessagingException
  {
    files.clear();
    footer = "";
    MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(message));
    header = lines(m.getAllHeaderLines());
    String b = parameter(m.getContentType(), "boundary");
    if(b == null)
    {
      body = new String(m.getRawInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
      return files;
    }
    MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(m.getRawInputStream(), m.getContentType()));
    body = parts.getPreamble() == null ? "" : parts.getPreamble().replaceFirst("\r?\n$", "");
    for(int i = 0; i < parts.getCount(); i++)
      readPart((MimeBodyPart)parts.getBodyPart(i), i);
    // Jakarta Mail doesn't keep the epilogue: the footer is what follows the closing delimiter
    String text = new String(message, StandardCharsets.ISO_8859_1);
    int end = text.lastIndexOf("--" + b + "--");
    footer = end < 0 ? "" : text.substring(end + b.length() + 4).replaceFirst("^\r?\n", "");
    return files;
  }

  private void readPart(MimeBodyPart part, int index) throws IOException, MessagingException
  {
    FileEntry f = new FileEntry();
    String type = part.getContentType();
    f.setMimeType(type.contains(";") ? type.substring(0, type.indexOf(';')).trim() : type);
    f.setName(Objects.toString(part.getFileName(), ""));
    f.setContentId(Objects.toString(part.getContentID(), ""));
    f.setDescription(Objects.toString(part.getDescription(), ""));
    f.setLocation(Objects.toString(part.getHeader("Content-Location", null), ""));
    byte[] bytes = part.getInputStream().readAllBytes();
    f.setData(bytes);
    files.add(f);
    if(events != null && !initializing)
    {
      events.onIndex(index);
      var lines = Collections.list(part.getAllHeaderLines());
      for(String line : lines)
        if(line.indexOf(':') > 0)
          events.onRecord(line.substring(0, line.indexOf(':')).trim(), index, lines.size(), MimeUtility.unfold(line.substring(line.indexOf(':') + 1)).trim(), null);
      events.onData(bytes, f.getMimeType(), bytes.length, index);
    }
  }

  private InternetHeaders headers()
  {
    return io(() -> new InternetHeaders(new ByteArrayInputStream((header + "\r\n").getBytes(StandardCharsets.ISO_8859_1))));
  }

  private interface Io<T> { T run() throws IOException, MessagingException; }

  /** Runs a step of Jakarta Mail or of I/O, its failures rethrown as ProtocolException. */
  private static <T> T io(Io<T> step)
  {
    try
    {
      return step.run();
    }
    catch(IOException | MessagingException e)
    {
      throw new ProtocolException(e);
    }
  }

  private static String lines(Enumeration<String> lines)
  {
    StringBuilder sb = new StringBuilder();
    while(lines.hasMoreElements())
      sb.append(lines.nextElement()).append("\r\n");
    return sb.toString();
  }

  private static String parameter(String value, String name)
  {
    try
    {
      return value == null || value.isEmpty() ? null : new ContentType(value).getParameter(name);
    }
    catch(MessagingException e)
    {
      return null;
    }
  }
}
