/*
 * Declares the sink that result output is written through: status codes, messages, warnings and
 * details, a header, rows and records, single values, nulls, text, binary and blob data, and a
 * closing footer. The interface fixes only signatures and sets no required call order.
 */
package IxriRo;

public interface ResultWriter
{
  public abstract void writeStatus(int paramInt, String paramString);
  
  public abstract void writeNamedInt(String paramString1, int paramInt, String paramString2);
  
  public abstract void writeMessage(int paramInt, String paramString);
  
  public abstract void writeWarning(int paramInt, String paramString);
  
  public abstract void writeDetail(int paramInt, String paramString1, String paramString2);
  
  public abstract void writeLine(String paramString);
  
  /**
   * writeBytes pairs a name with raw bytes and one flag, while writeBlob, writeBlobColumn and
   * writeRecord take a boolean array instead of a single flag.
   */
  public abstract void writeBytes(String paramString1, byte[] paramArrayOfByte, boolean paramBoolean);
  
  public abstract void writeText(String paramString);
  
  public abstract void writeValue(String paramString);
  
  public abstract void writeBlob(String paramString1, String paramString2, byte[] paramArrayOfByte, boolean[] paramArrayOfBoolean);
  
  public abstract void writeNull(String paramString);
  
  public abstract void writeBlobColumn(String paramString1, String paramString2, byte[] paramArrayOfByte, boolean[] paramArrayOfBoolean);
  
  public abstract void writeBinary(String paramString1, String paramString2, byte[] paramArrayOfByte);
  
  public abstract void writeHeader(String[] paramArrayOfString);
  
  public abstract void writeRow(String paramString1, String paramString2, String paramString3, String[] paramArrayOfString, boolean paramBoolean);
  
  public abstract void writeRecord(byte[] paramArrayOfByte, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, boolean[] paramArrayOfBoolean);
  
  public abstract void writeFooter(String paramString);
}
