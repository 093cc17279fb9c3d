/*
 * Pairs a byte array with a start offset; neither constructor sets length, which stays 0.
 */
package IxriRo;

class ByteRange {
  public  byte[] bytes = null;
  public long offset = 0;
  public int length = 0;

  public ByteRange(byte[] b){
	  bytes = b;
  }
  
  public ByteRange(byte[] b, long o){
	  bytes = b;
	  offset = o;
  }
  
}
