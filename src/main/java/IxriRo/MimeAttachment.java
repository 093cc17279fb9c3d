package IxriRo;

import java.io.IOException;
import java.io.OutputStream;

/** One attachment of a received message: its file name, content type, Content-ID and data. */
public class MimeAttachment
{
  private final String fileName;
  private final String contentType;
  private final String contentId;
  private final byte[] data;

  public MimeAttachment(String fileName, String contentType, String contentId, byte[] data)
  {
    this.fileName = fileName;
    this.contentType = contentType;
    this.contentId = contentId;
    this.data = data;
  }

  public String getFileName() { return fileName; }
  public String getContentType() { return contentType; }
  public String getContentId() { return contentId; }
  public byte[] getData() { return data; }

  public void writeTo(OutputStream out)
  {
    try
    {
      out.write(data);
      out.flush();
    }
    catch(IOException e)
    {
      throw new ProtocolException(304, ProtocolException.formatCause(e));
    }
  }
}
