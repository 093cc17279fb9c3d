package IxriRo;

import cdata.sql.IExtraInfo;
import cdata.sql.InfoUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a metadata entry's extra info (its name/value pairs) as one text value for a cache
 * column, and reads it back. Each string is written as its length, a colon and the text; a null
 * string as "-1:".
 */
class InfoSerializer {
  public String serialize(IExtraInfo info) {
    StringBuilder sb = new StringBuilder();
    for (Object o : InfoUtilities.cloneExtraInfo(info)) {
      String s = (String) o;
      sb.append(s == null ? -1 : s.length()).append(':');
      if (s != null) sb.append(s);
    }
    return sb.toString();
  }

  /** The name/value pairs of a serialized value; null or empty text gives an empty list. */
  public List<String> deserialize(String text) {
    List<String> pairs = new ArrayList<String>();
    int pos = 0;
    while (text != null && pos < text.length()) {
      int colon = text.indexOf(':', pos);
      int length = Integer.parseInt(text.substring(pos, colon));
      pos = colon + 1;
      if (length < 0) {
        pairs.add(null);
      } else {
        pairs.add(text.substring(pos, pos + length));
        pos += length;
      }
    }
    return pairs;
  }

  public List<String> parse(String text) {
    return deserialize(text);
  }
}
