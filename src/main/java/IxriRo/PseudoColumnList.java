package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * The pseudo columns a connection accepts (its PseudoColumns property): a list of
 * Table=Column pairs separated by commas or semicolons, where * stands for any table or column.
 */
public class PseudoColumnList {
  private final List<String[]> entries = new ArrayList<String[]>();

  public static PseudoColumnList parse(String spec) {
    PseudoColumnList context = new PseudoColumnList();
    if (spec == null) return context;
    for (String part : spec.split("[,;]")) {
      int eq = part.indexOf('=');
      if (eq <= 0) continue;
      context.entries.add(new String[] {part.substring(0, eq).trim(), part.substring(eq + 1).trim()});
    }
    return context;
  }

  public boolean includesColumn(String table, String column) {
    for (String[] e : entries) {
      if (matches(e[0], table) && matches(e[1], column)) return true;
    }
    return false;
  }

  private static boolean matches(String pattern, String name) {
    return "*".equals(pattern) || (name != null && pattern.equalsIgnoreCase(name));
  }
}
