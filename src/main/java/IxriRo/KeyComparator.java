package IxriRo;

import java.util.Comparator;

/**
 * Orders the resolver's keys (table and column names) ignoring case, so names that differ only in
 * case meet under one key.
 */
public class KeyComparator implements Comparator<String> {
  @Override
  public int compare(String a, String b) {
    if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
    return a.compareToIgnoreCase(b);
  }
}
