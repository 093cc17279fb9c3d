package IxriRo;

import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Combines the ranges of conditions (AND: both hold; OR: only what both sides share is known,
 * which this keeps as no range) and keeps the ranges found for each table alias.
 */
public class RangeCombiner {
  private final Hashtable<String, ColumnRange> ranges = new Hashtable<String, ColumnRange>();

  public static ColumnRange intersect(ColumnRange left, ColumnRange right, RangeMode mode, PushdownPlannerContext helper) {
    if (left == null) return right;
    if (right == null) return left;
    return left.and(right);
  }

  public static ColumnRange union(ColumnRange left, ColumnRange right, RangeMode mode, PushdownPlannerContext helper) {
    return null;
  }

  private static String key(SqlTable table) {
    String alias = table.getAlias() != null ? table.getAlias() : table.getName();
    return alias == null ? "" : alias.toUpperCase();
  }

  /** Adds the range to those of the table: both hold. */
  public void add(SqlTable table, ColumnRange range, PushdownPlannerContext helper) {
    if (range == null) return;
    ColumnRange current = ranges.get(key(table));
    ranges.put(key(table), intersect(current, range, RangeMode.Optimized, helper));
  }

  /** The range of the table, or null when none is known. */
  public ColumnRange getRange(SqlTable table, int depth, RangeMode mode, PushdownPlannerContext helper) {
    return ranges.get(key(table));
  }

  public List<ColumnRange> getRanges() {
    return new ArrayList<ColumnRange>(ranges.values());
  }
}
