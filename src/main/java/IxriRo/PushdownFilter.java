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

  public PushdownFilter and(PushdownFilter other, AggregateOptions context) {
    if (Boolean.FALSE.equals(result) || Boolean.FALSE.equals(other.result)) return known(false);
    if (Boolean.TRUE.equals(result)) return other;
    if (Boolean.TRUE.equals(other.result)) return this;
    List<WhereClause> out = new ArrayList<WhereClause>();
    for (WhereClause a : clauses) {
      for (WhereClause b : other.clauses) {
        a.combine(b, out, context);
      }
    }
    return new PushdownFilter(out, pushable && other.pushable, null, multiple || other.multiple);
  }

  public PushdownFilter or(PushdownFilter other) {
    if (Boolean.TRUE.equals(result) || Boolean.TRUE.equals(other.result)) return known(true);
    if (Boolean.FALSE.equals(result)) return other;
    if (Boolean.FALSE.equals(other.result)) return this;
    List<WhereClause> out = new ArrayList<WhereClause>();
    if (clauses.size() == 1 && other.clauses.size() == 1) {
      out.add(WhereClause.or(clauses.get(0), other.clauses.get(0)));
      return new PushdownFilter(out, pushable && other.pushable, null, multiple || other.multiple);
    }
    // Batches on either side: the source can't take the OR in one statement.
    out.addAll(clauses);
    out.addAll(other.clauses);
    return new PushdownFilter(out, false, null, true);
  }

  public PushdownFilter negate(AggregateOptions context) {
    // A filter the table can't take leaves its rows to the engine: so does its negation.
    if (!pushable) return this;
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
