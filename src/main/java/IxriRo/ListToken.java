package IxriRo;

/** One item of a delimited list, as ListTokenizer reads it. */
public class ListToken
{
  public final String value;

  public ListToken(String value)
  {
    this.value = value;
  }
}
