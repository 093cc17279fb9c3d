package IxriRo;

import java.util.List;

/**
 * One WHERE condition pushed to a table (one statement's worth): its SQL text, whether the source
 * can take it, and its result where that is known without the source (TRUE needs no WHERE).
 */
public class WhereClause {
  private final boolean pushable;
  private final String sql;
  private final Boolean result;
  private final boolean standalone;
  private final ColumnRange range;

  public WhereClause(boolean pushable, String sql, Boolean result, boolean standalone, ColumnRange range) {
    this.pushable = pushable;
    this.sql = sql;
    this.result = result;
    this.standalone = standalone;
    this.range = range;
  }

  public boolean isPushable() {
    return pushable;
  }

  public Boolean getResult() {
    return result;
  }

  /** Written as is, not nested in a larger condition yet. */
  public boolean isStandalone() {
    return standalone;
  }

  public ColumnRange getRange() {
    return range;
  }

  /** The WHERE text; null when the clause holds for every row. */
  public String toSql() {
    if (Boolean.TRUE.equals(result)) return null;
    if (Boolean.FALSE.equals(result)) return "1 = 0";
    return sql;
  }

  /** Adds to out the clause that requires both this and other. */
  public void combine(WhereClause other, List<WhereClause> out, EvaluatorContext context) {
    out.add(and(this, other));
  }

  static WhereClause and(WhereClause a, WhereClause b) {
    if (Boolean.FALSE.equals(a.result) || Boolean.FALSE.equals(b.result)) return new WhereClause(true, null, Boolean.FALSE, true, null);
    if (Boolean.TRUE.equals(a.result)) return b;
    if (Boolean.TRUE.equals(b.result)) return a;
    return new WhereClause(a.pushable && b.pushable, "(" + a.sql + ") AND (" + b.sql + ")", null, false, null);
  }

  static WhereClause or(WhereClause a, WhereClause b) {
    if (Boolean.TRUE.equals(a.result) || Boolean.TRUE.equals(b.result)) return new WhereClause(true, null, Boolean.TRUE, true, null);
    if (Boolean.FALSE.equals(a.result)) return b;
    if (Boolean.FALSE.equals(b.result)) return a;
    return new WhereClause(a.pushable && b.pushable, "(" + a.sql + ") OR (" + b.sql + ")", null, false, null);
  }

  static WhereClause not(WhereClause a) {
    if (a.result != null) return new WhereClause(true, null, !a.result, true, null);
    return new WhereClause(a.pushable, "NOT (" + a.sql + ")", null, false, null);
  }
}
