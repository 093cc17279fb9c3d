/*
 * Declares the operations a record target must provide: enabling, flags, indexed name, value and
 * string setters, blob, text and positioned byte writes, logging, flushing and resetting.
 */
package IxriRo;

public interface RecordSink
{
  public void setEnabled(boolean x);
  
  
  public void setFlags(boolean[] flags);
  

  public void setStringAt(int x, String v);
  

  public void logEntry(String s1, int n, String s2);
  

  public void setValueAt(int x, String v);
  

  public void flush();
  

  public void setNameAt(int x, String n);
  

  public void setPair(int x, String n, String v);
  

  public void writeBlob(byte[] b, String s1, String s2, String s3, boolean[] columnFlags);
  

  public void writeText(String s);
  
 
  public void reset();
  

  public void writeBytesAt(long p, byte[] b);
}
