package IxriRo;

/**
 * A condition on one part of a metadata record ("CatalogName", "TableName", "Direction"...) that
 * an InfoList applies. The mode says what kind: NONE matches everything, NAME an exact name (the
 * one kind a data access can be asked for directly), PATTERN a LIKE pattern with % and _,
 * NOT_EQUAL excludes the records whose part is the value; other modes (1001 hidden records, 1002
 * pseudo columns) are properties that the list itself tests.
 */
public class SearchFilter
{
  public static final int NONE = 0;
  public static final int NAME = 1;
  public static final int PATTERN = 2;
  public static final int NOT_EQUAL = 6;

  public int mode;
  public String value;
  public String op;
  public String column;
  public boolean caseSensitive;

  public SearchFilter(int mode, String value, String op, String column)
  {
    this.mode = mode;
    this.value = value;
    this.op = op;
    this.column = column;
  }

  /**
   * The filter for a metadata argument: none for null, "" or "%", a pattern when it holds an
   * unescaped % or _, else the name with its escapes (\_ \%) removed. Names and patterns compare
   * without case unless caseSensitive.
   */
  public static SearchFilter create(String value, String column, boolean caseSensitive)
  {
    SearchFilter f;
    if (value == null || value.length() == 0 || value.equals("%"))
      f = new SearchFilter(NONE, null, null, column);
    else if (hasWildcard(value))
      f = new SearchFilter(PATTERN, value, null, column);
    else
      f = new SearchFilter(NAME, value.replaceAll("\\\\([%_\\\\])", "$1"), null, column);
    f.caseSensitive = caseSensitive;
    return f;
  }

  /** The LIKE pattern as a regular expression; an escaped wildcard stands for itself. */
  private java.util.regex.Pattern likePattern()
  {
    StringBuilder re = new StringBuilder();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length()) re.append(java.util.regex.Pattern.quote(String.valueOf(value.charAt(++i))));
      else if (c == '%') re.append(".*");
      else if (c == '_') re.append('.');
      else re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
    }
    return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL | (caseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE));
  }

  private static boolean hasWildcard(String value)
  {
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '\\') i++;
      else if (c == '%' || c == '_') return true;
    }
    return false;
  }

  /** Whether a record whose part is part passes; false for modes the list must test itself. */
  boolean matches(String part)
  {
    switch (mode)
    {
      case NONE:
        return true;
      case NAME:
        return caseSensitive ? value.equals(part) : value.equalsIgnoreCase(part == null ? "" : part);
      case PATTERN:
        return part != null && likePattern().matcher(part).matches();
      case NOT_EQUAL:
        return !StringUtils.equalsIgnoreCase(value, part);
      default:
        return false;
    }
  }
}
