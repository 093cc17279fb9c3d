package IxriRo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** One file (part) of a message: its data and what its headers say of it. */
public class FileEntry
{
  private String name = "";
  private byte[] data = new byte[0];
  private long size = -1;
  private long time = System.currentTimeMillis();
  private String mimeType = "";
  private String location = "";
  private String contentId = "";
  private String description = "";

  public FileEntry()
  {
  }

  public FileEntry(String name)
  {
    this.name = name;
  }

  public FileEntry(String name, String content)
  {
    this(name);
    setData(content.getBytes(StandardCharsets.UTF_8));
  }

  public FileEntry(String name, InputStream input)
  {
    this(name);
    try
    {
      setData(input.readAllBytes());
    }
    catch(IOException e)
    {
      throw new ProtocolException(e);
    }
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public byte[] getData() { return data; }
  public void setData(byte[] data) { this.data = data == null ? new byte[0] : data; }
  /** The size given for the file, else the length of its data. */
  public long getSize() { return size >= 0 ? size : data.length; }
  public void setSize(long size) { this.size = size; }
  public long getLength() { return data.length; }
  public long getTime() { return time; }
  public String getMimeType() { return mimeType; }
  public void setMimeType(String mimeType) { this.mimeType = mimeType; }
  public String getLocation() { return location; }
  public void setLocation(String location) { this.location = location; }
  public String getContentId() { return contentId; }
  public void setContentId(String contentId) { this.contentId = contentId; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
}
