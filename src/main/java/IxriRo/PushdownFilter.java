package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of a query's condition that one table's query can take: one or more WHERE clauses
 * (several when the keys of a lookup are sent in batches, one statement each), or a result known
 * without the source. A filter the source can't take wholly is not pushable: its rows are
 * checked by the engine.
 */
public class PushdownFilter {
  private List<WhereClause> clauses;
  private boolean pushable;
  private Boolean result;
  private final ColumnRange range;
  private final boolean multiple;
  private final boolean inList;
  /** A part the table can't take was left out: the clauses match more rows than the condition. */
  private boolean wider;

  public PushdownFilter(boolean pushable, String sql, Boolean result, ColumnRange range) {
    this(pushable, sql, result, range, false);
  }

  /** inList: the comparison became an IN over values read from a sub-query. */
  public PushdownFilter(boolean pushable, String sql, Boolean result, ColumnRange range, boolean inList) {
    this.clauses = new ArrayList<WhereClause>();
    this.clauses.add(new WhereClause(pushable, sql, result, true, range));
    this.pushable = pushable;
    this.result = result;
    this.range = range;
    this.multiple = false;
    this.inList = inList;
  }

  /** A batched lookup: one clause per batch; multiple when the rows come back in several parts. */
  public PushdownFilter(List<WhereClause> clauses, boolean multiple) {
    this.clauses = clauses;
    this.pushable = true;
    for (WhereClause c : clauses) {
      pushable &= c.isPushable();
    }
    this.result = null;
    this.range = null;
    this.multiple = multiple;
    this.inList = false;
  }

  private PushdownFilter(List<WhereClause> clauses, boolean pushable, Boolean result, boolean multiple) {
    this.clauses = clauses;
    this.pushable = pushable;
    this.result = result;
    this.range = null;
    this.multiple = multiple;
    this.inList = false;
  }

  private static PushdownFilter known(boolean value) {
    List<WhereClause> one = new ArrayList<WhereClause>();
    one.add(new WhereClause(true, null, value, true, null));
    return new PushdownFilter(one, true, value, false);
  }

  /** Settles a filter whose clauses all have a known result. */
  public void resolve() {
    if (result != null || clauses.isEmpty()) return;
    Boolean all = clauses.get(0).getResult();
    for (WhereClause c : clauses) {
      if (c.getResult() == null || !c.getResult().equals(all)) return;
    }
    result = all;
  }

  public boolean isPushable() {
    return pushable && result == null;
  }

  /** The condition is known FALSE for the table: its query returns no rows. */
  public boolean isDefinite() {
    return Boolean.FALSE.equals(result);
  }

  public Boolean getResult() {
    return result;
  }

  public boolean isPartial() {
    return multiple;
  }

  /** Rows that come back in several statements can't keep a pushed ORDER BY. */
  public boolean blocksOrderBy() {
    return multiple || clauses.size() > 1;
  }

  public boolean isInList() {
    return inList;
  }

  public ColumnRange getRange() {
    return range;
  }

  public List<WhereClause> getWhereClauses() {
    return clauses;
  }

  public PushdownFilter and(PushdownFilter other, EvaluatorContext context) {
    if (Boolean.FALSE.equals(result) || Boolean.FALSE.equals(other.result)) return known(false);
    // A side the table can't take (TRUE, not pushable) leaves the other side, which matches more rows
    if (Boolean.TRUE.equals(result)) return pushable ? other : other.widen(true);
    if (Boolean.TRUE.equals(other.result)) return other.pushable ? this : widen(true);
    List<WhereClause> out = new ArrayList<WhereClause>();
    for (WhereClause a : clauses) {
      for (WhereClause b : other.clauses) {
        a.combine(b, out, context);
      }
    }
    return new PushdownFilter(out, pushable && other.pushable, null, multiple || other.multiple).widen(wider || other.wider);
  }

  public PushdownFilter or(PushdownFilter other) {
    // OR with a side the table can't take is not known TRUE: it is left to the engine too
    if (Boolean.TRUE.equals(result) && pushable || Boolean.TRUE.equals(other.result) && other.pushable) return known(true);
    if (Boolean.TRUE.equals(result)) return this;
    if (Boolean.TRUE.equals(other.result)) return other;
    if (Boolean.FALSE.equals(result)) return other;
    if (Boolean.FALSE.equals(other.result)) return this;
    List<WhereClause> out = new ArrayList<WhereClause>();
    if (clauses.size() == 1 && other.clauses.size() == 1) {
      out.add(WhereClause.or(clauses.get(0), other.clauses.get(0)));
      return new PushdownFilter(out, pushable && other.pushable, null, multiple || other.multiple).widen(wider || other.wider);
    }
    // Batches on either side: the source can't take the OR in one statement.
    out.addAll(clauses);
    out.addAll(other.clauses);
    return new PushdownFilter(out, false, null, true);
  }

  private PushdownFilter widen(boolean wider) {
    this.wider |= wider;
    return this;
  }

  public PushdownFilter negate(EvaluatorContext context) {
    // A filter the table can't take leaves its rows to the engine: so does its negation, and so
    // does the negation of a filter that matches more rows than its condition
    if (!pushable) return this;
    if (wider) return new PushdownFilter(false, null, Boolean.TRUE, null);
    if (result != null) return known(!result);
    List<WhereClause> out = new ArrayList<WhereClause>();
    if (clauses.size() == 1) {
      out.add(WhereClause.not(clauses.get(0)));
      return new PushdownFilter(out, pushable, null, multiple);
    }
    out.addAll(clauses);
    return new PushdownFilter(out, false, null, multiple);
  }
}
