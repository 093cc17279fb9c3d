package IxriRo;

/** Reads a delimited list ("a, -b, c") item by item; empty items are skipped. */
public class ListTokenizer
{
  private final String text;
  private int pos;
  private char delimiter = ',';
  private boolean trimTokens;

  public ListTokenizer(String text)
  {
    this.text = text == null ? "" : text;
  }

  public void setDelimiter(char delimiter)
  {
    this.delimiter = delimiter;
  }

  public void setTrimTokens(boolean trimTokens)
  {
    this.trimTokens = trimTokens;
  }

  /** The next item, or null at the end. */
  public ListToken next()
  {
    while (pos < text.length())
    {
      int end = text.indexOf(delimiter, pos);
      if (end < 0) end = text.length();
      String item = text.substring(pos, end);
      pos = end + 1;
      if (trimTokens) item = item.trim();
      if (item.length() > 0) return new ListToken(item);
    }
    return null;
  }
}
