package IxriRo;

import cdata.sql.ITransformEvents;

import java.util.regex.Pattern;

/**
 * The transform events a CACHE statement sets: at most transformLimit rows (0: no limit), and,
 * with the target's identifier pattern (a regular expression for one identifier character), each
 * other character of a column name replaced by '_'. cacheEnabled tells whether the rows are
 * stored (the NOCACHE option clears it).
 */
public class TransformEventsBuilder implements ITransformEvents {
  private int transformLimit;
  private boolean cacheEnabled;
  private Pattern identifierCharacter;

  public void setTransformLimit(int transformLimit) {
    this.transformLimit = transformLimit;
  }

  public void setCacheEnabled(boolean cacheEnabled) {
    this.cacheEnabled = cacheEnabled;
  }

  public boolean isCacheEnabled() {
    return cacheEnabled;
  }

  public void setIdentifierPattern(String pattern) {
    this.identifierCharacter = Pattern.compile(pattern);
  }

  public String transformColumnName(String name) {
    if (identifierCharacter == null || name == null) {
      return name;
    }
    StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      String c = name.substring(i, i + 1);
      sb.append(identifierCharacter.matcher(c).matches() ? c : "_");
    }
    return sb.toString();
  }

  public boolean transformRow(Object[] values, long rowNumber) {
    return transformLimit <= 0 || rowNumber <= transformLimit;
  }
}
