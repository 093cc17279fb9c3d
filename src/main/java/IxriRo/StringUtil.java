package IxriRo;

/**
 * StringUtils under another name; only the members no other name offers are written here.
 */
public class StringUtil extends StringUtils {
  protected StringUtil() {
  }

  public static boolean equalText(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean matchesText(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean matchesKey(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean isSameValue(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static long toLong(String s, long def) {
    if (isBlank(s)) return def;
    try {
      return Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /** A named table of the source: no nested query, nested join or table-valued function. */
  public static boolean isPlainTable(cdata.sql.SqlTable table) {
    return table != null && table.isSourceTable();
  }

  /** Only plain tables of the source have primary keys to add. */
  public static boolean requiresPrimaryKey(cdata.sql.SqlTable table) {
    return isPlainTable(table);
  }

  public static long currentThreadId() {
    return Thread.currentThread().getId();
  }

  public static String generateId() {
    return java.util.UUID.randomUUID().toString();
  }

  /** Whether the array holds the value (case-sensitive). */
  public static boolean contains(String[] values, String value) {
    return values != null && java.util.Arrays.asList(values).contains(value);
  }
}
