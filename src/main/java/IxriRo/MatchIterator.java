package IxriRo;

import java.util.regex.Matcher;

/** The search of one PatternMatcher over one text: whether it matched, its groups, replacements. */
public class MatchIterator
{
  private final String target;
  private final Matcher matcher;
  private Boolean matched;

  public MatchIterator(String target, Matcher matcher)
  {
    this.target = target;
    this.matcher = matcher;
  }

  /** True when the pattern occurs in the text; the groups then belong to its first occurrence. */
  public boolean isMatched()
  {
    if(matched == null)
      matched = matcher.find();
    return matched;
  }

  public String group(int index)
  {
    return isMatched() ? matcher.group(index) : null;
  }

  public String replaceAll(String replacement)
  {
    matched = null;
    String result = matcher.replaceAll(replacement);
    matcher.reset();
    return result;
  }

  public String getTarget()
  {
    return target;
  }
}
