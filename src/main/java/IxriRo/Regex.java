package IxriRo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A compiled regular expression (java.util.regex; flags as Pattern's) that tests or matches a whole text. */
public class Regex
{
  private final Pattern pattern;

  public Regex(String pattern, int flags)
  {
    this.pattern = Pattern.compile(pattern, flags);
  }

  public boolean isMatch(String text)
  {
    return pattern.matcher(text).find();
  }

  /** The first match in text, or null when there is none. */
  public RegexMatch match(String text)
  {
    Matcher m = pattern.matcher(text);
    return m.find() ? new RegexMatch(m) : null;
  }
}
