package IxriRo;

/** Raw deflate decoder (no zlib header or trailer): the JDK's inflater does the work. */
public class Inflater extends java.util.zip.Inflater
{
  public Inflater()
  {
    super(true);
  }
}
