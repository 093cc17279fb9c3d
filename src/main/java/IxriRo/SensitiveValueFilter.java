package IxriRo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names whose values must not reach the log, and the masking of those values in a text: in
 * "Password = 'x'" or "Password=x;" the value becomes ******. Names compare case-insensitively and
 * a leading '@' is ignored.
 */
public class SensitiveValueFilter {
  public static final String DEFAULT_NAMES = "Password,Pwd,Secret,Token,ApiKey,AccessKey,SecretKey,ClientSecret,OAuthAccessToken,OAuthRefreshToken,OAuthClientSecret";

  private final List<String> names = new ArrayList<>();

  public void add(String name) {
    if (!StringUtils.isNullOrEmpty(name) && !names.contains(name.toLowerCase())) {
      names.add(name.toLowerCase());
    }
  }

  public void add(String[] list) {
    for (String name : list) {
      add(name);
    }
  }

  public boolean isSensitive(String kind, String name) {
    if (name == null) {
      return false;
    }
    return names.contains((name.startsWith("@") ? name.substring(1) : name).toLowerCase());
  }

  /** The text with the value after each sensitive name and '=' replaced by ******. */
  public String mask(String text, String kind) {
    if (text == null || names.isEmpty()) {
      return text;
    }
    StringBuilder alternatives = new StringBuilder();
    for (String name : names) {
      alternatives.append(alternatives.length() == 0 ? "" : "|").append(Pattern.quote(name));
    }
    Pattern pattern = Pattern.compile("(@?\\b(?:" + alternatives + ")\\b\\s*=\\s*)('(?:[^']|'')*'|[^\\s;,)]+)", Pattern.CASE_INSENSITIVE);
    Matcher m = pattern.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + (m.group(2).startsWith("'") ? "'******'" : "******")));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
