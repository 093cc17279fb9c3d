package IxriRo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Vector;

/**
 * Stand-in for the MIME message engine behind MessageFileList (the product's engine is not part
 * of this code, and no package offers its interface). It reads and writes one MIME message: its
 * header block, a multipart body whose parts are the files (type, Content-ID, description,
 * location, file name; base64 and quoted-printable decoded), the text before the first part
 * (body) and after the last (footer). A message that isn't multipart is all body.
 */
public class MessageEngine
{
  public boolean initializing;
  private final FileListenerSource events;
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

  public MessageEngine(FileListenerSource events, Object source)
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

  /** A header field's value (any case), or "". */
  public String lookupValue(String name)
  {
    return field(header, name);
  }

  /** Sets a header field, replacing one of the same name. */
  public void setPair(String name, String value)
  {
    StringBuilder sb = new StringBuilder();
    for(String line : header.split("\r?\n"))
      if(!line.isEmpty() && !line.toLowerCase().startsWith(name.toLowerCase() + ":"))
        sb.append(line).append("\r\n");
    header = sb.append(name).append(": ").append(value).append("\r\n").toString();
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
  public void flushBuffer() { parse(raw); }

  /** Builds the message into the raw data. */
  public void commitChanges() { raw = build(); }

  public void setSource(String path)
  {
    try
    {
      parse(Files.readAllBytes(Paths.get(path)));
    }
    catch(IOException e)
    {
      throw new ProtocolException(e);
    }
  }

  /** Writes the built message to the target file. */
  public void finishWriting()
  {
    try
    {
      Files.write(Paths.get(target), build());
    }
    catch(IOException e)
    {
      throw new ProtocolException(e);
    }
  }

  public void readFrom(InputStream input)
  {
    try
    {
      parse(input.readAllBytes());
    }
    catch(IOException e)
    {
      throw new ProtocolException(e);
    }
  }

  public void writeTo(OutputStream output)
  {
    try
    {
      output.write(build());
    }
    catch(IOException e)
    {
      throw new ProtocolException(e);
    }
  }

  private byte[] build()
  {
    String b = boundary.isEmpty() ? "----=_Part_" + Long.toHexString(System.nanoTime()) : boundary;
    StringBuilder head = new StringBuilder(header);
    if(parameter(field(header, "Content-Type"), "boundary") == null)
    {
      if(field(header, "MIME-Version").isEmpty())
        head.append("MIME-Version: 1.0\r\n");
      head.append("Content-Type: multipart/mixed; boundary=\"").append(b).append("\"\r\n");
    }
    else
      b = parameter(field(header, "Content-Type"), "boundary");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    write(out, head + "\r\n" + body);
    for(Object o : files)
    {
      FileEntry f = (FileEntry)o;
      StringBuilder h = new StringBuilder("\r\n--").append(b).append("\r\n");
      h.append("Content-Type: ").append(f.getMimeType().isEmpty() ? "application/octet-stream" : f.getMimeType()).append("\r\n");
      if(!f.getName().isEmpty())
        h.append("Content-Disposition: attachment; filename=\"").append(f.getName()).append("\"\r\n");
      if(!f.getContentId().isEmpty())
        h.append("Content-ID: ").append(f.getContentId()).append("\r\n");
      if(!f.getDescription().isEmpty())
        h.append("Content-Description: ").append(f.getDescription()).append("\r\n");
      if(!f.getLocation().isEmpty())
        h.append("Content-Location: ").append(f.getLocation()).append("\r\n");
      if(encoded)
        h.append("Content-Transfer-Encoding: base64\r\n");
      write(out, h.append("\r\n").toString());
      if(encoded)
        write(out, Base64.getMimeEncoder().encodeToString(f.getData()));
      else
        out.write(f.getData(), 0, f.getData().length);
    }
    write(out, "\r\n--" + b + "--\r\n" + footer);
    return out.toByteArray();
  }

  private static void write(ByteArrayOutputStream out, String text)
  {
    byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
    out.write(b, 0, b.length);
  }

  private void parse(byte[] message)
  {
    files.clear();
    String text = new String(message, StandardCharsets.ISO_8859_1);
    int split = headerEnd(text);
    header = split < 0 ? text : text.substring(0, split);
    String content = split < 0 ? "" : text.substring(split).replaceFirst("^\r?\n", "");
    String b = parameter(field(header, "Content-Type"), "boundary");
    if(b == null)
    {
      body = content;
      footer = "";
      return;
    }
    String delimiter = "--" + b;
    int at = content.startsWith(delimiter) ? 0 : content.indexOf("\n" + delimiter);
    if(at < 0)
      throw new ProtocolException(4101, "The multipart message has no part.");
    body = at == 0 ? "" : content.substring(0, content.charAt(at - 1) == '\r' ? at - 1 : at);
    int pos = content.indexOf(delimiter, at) + delimiter.length();
    while(true)
    {
      if(content.startsWith("--", pos))
      {
        footer = content.substring(Math.min(content.length(), pos + 2)).replaceFirst("^\r?\n", "");
        return;
      }
      int next = content.indexOf("\n" + delimiter, pos);
      if(next < 0)
        throw new ProtocolException(4102, "The multipart message is not closed.");
      int end = content.charAt(next - 1) == '\r' ? next - 1 : next;
      readPart(content.substring(pos, end).replaceFirst("^[ \t]*\r?\n", ""));
      pos = next + 1 + delimiter.length();
    }
  }

  private void readPart(String part)
  {
    int split = headerEnd(part);
    String h = split < 0 ? part : part.substring(0, split);
    String data = split < 0 ? "" : part.substring(split).replaceFirst("^\r?\n", "");
    FileEntry f = new FileEntry();
    int index = files.size();
    String type = field(h, "Content-Type");
    f.setMimeType(type.contains(";") ? type.substring(0, type.indexOf(';')).trim() : type);
    String name = parameter(field(h, "Content-Disposition"), "filename");
    f.setName(name != null ? name : parameter(type, "name") != null ? parameter(type, "name") : "");
    f.setContentId(field(h, "Content-ID"));
    f.setDescription(field(h, "Content-Description"));
    f.setLocation(field(h, "Content-Location"));
    String encoding = field(h, "Content-Transfer-Encoding").toLowerCase();
    byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
    if(encoding.equals("base64"))
      bytes = Base64.getMimeDecoder().decode(bytes);
    else if(encoding.equals("quoted-printable"))
      bytes = new QuotedPrintableDecoder().decode(bytes, 0, bytes.length);
    f.setData(bytes);
    files.add(f);
    if(events != null && !initializing)
    {
      events.onIndex(index);
      String[] lines = h.split("\r?\n");
      for(String line : lines)
        if(line.indexOf(':') > 0)
          events.onRecord(line.substring(0, line.indexOf(':')).trim(), index, lines.length, line.substring(line.indexOf(':') + 1).trim(), null);
      events.onData(bytes, f.getMimeType(), bytes.length, index);
    }
  }

  /** Where the blank line after a header block starts, or -1. */
  private static int headerEnd(String text)
  {
    int crlf = text.indexOf("\r\n\r\n"), lf = text.indexOf("\n\n");
    if(crlf >= 0 && (lf < 0 || crlf < lf))
      return crlf + 2;
    return lf < 0 ? -1 : lf + 1;
  }

  /** A field of a header block, folded lines joined, or "". */
  private static String field(String block, String name)
  {
    String[] lines = block.split("\r?\n");
    for(int i = 0; i < lines.length; i++)
    {
      int colon = lines[i].indexOf(':');
      if(colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name))
      {
        StringBuilder v = new StringBuilder(lines[i].substring(colon + 1).trim());
        while(i + 1 < lines.length && (lines[i + 1].startsWith(" ") || lines[i + 1].startsWith("\t")))
          v.append(' ').append(lines[++i].trim());
        return v.toString();
      }
    }
    return "";
  }

  private static String parameter(String value, String name)
  {
    return CookieParser.findValue(CookieParser.parse(value), name);
  }
}
