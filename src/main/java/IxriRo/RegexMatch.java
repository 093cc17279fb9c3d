package IxriRo;

import java.util.regex.Matcher;

/** One match of a Regex; a group that took no part in it is null. */
public class RegexMatch
{
  private final Matcher matcher;

  RegexMatch(Matcher matcher)
  {
    this.matcher = matcher;
  }

  public String group(int index)
  {
    return matcher.group(index);
  }
}
