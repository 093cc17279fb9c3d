/*
 * Plain mutable holder for one message's parts: title, header and trailer attributes, body bytes,
 * status and address pieces. Fields default to empty values, except status (-1) and checksum,
 * signature and key (null).
 */
package IxriRo;

class MessageData {
  public String title="";
  public Attributes header = new Attributes();
  public byte[] body = new byte[0];
  public int status = -1;
  public byte[] rawBody=new byte[0];
  public String contentType="";

  public Attributes trailer = new Attributes();
  public byte[] checksum = null;

  public String host = "";
  public String path = "";
  public String query = "";
  public String fragment = "";
  public byte[] signature = null;
  public byte[] key = null;
}
