/*
 * Decides whether two SQL criteria contradict, meaning they can never both hold. Only their
 * operators and right-hand sides are examined. `matches` first runs the NULL rules in
 * `checkContradiction` and `checkOneSide`. It then routes IN / NOT IN lists to `contradictsList`.
 * Otherwise it orders the two right-hand values with the inherited comparison and hands that
 * ordering to `impliesOperator`. String values, and values of differing types, are kept out of
 * ordering by `commonType`, so such pairs end up not contradictory.
 */
package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

public class CriteriaContradictionChecker extends SqlComparator {

  /**
   * Turns on the inherited comparison of booleans, numbers and dates, so these value kinds can be
   * ordered against each other.
   */
  public CriteriaContradictionChecker() {
    compareBooleans = true;
    compareNumbers = true;
    compareDates = true;
  }

  /**
   * Returns true if the right side of the criteria is an evaluatable value (non-null for range
   * operators) or an IN / NOT IN list of non-null values.
   */
  public boolean isNonNullRight(SqlCriteria c) {
    SqlExpression right = c.getRight();

    if (right instanceof SqlValueExpression) {
      if (!right.isEvaluatable())
        return false;
      // Under an operator from `isRangeOperator` a NULL right side is rejected. For example `x =
      // NULL` gives false, while `x IS NULL` gives true because IS is not in that set.
      if (isRangeOperator(c.getOperator()))
        return !right.evaluate().isNull();
      else
        return true;
    } else if (right instanceof SqlExpressionList) {
      ComparisonType op = c.getOperator();
      if (op == ComparisonType.IN || op == ComparisonType.NOT_IN) {
        SqlExpression[] list = ((SqlExpressionList) right).getExprList();

        // An empty or missing list fails the check, as does any element that is not a plain
        // evaluatable non-null value. For example `IN (1, NULL)` returns false.
        if (list == null || list.length <= 0)
          return false;

        for (SqlExpression expr : list) {
          if (!(expr instanceof SqlValueExpression))
            return false;
          if (!expr.isEvaluatable())
            return false;
          if (expr.evaluate().isNull())
            return false;
        }

        return true;
      }
    }
    return false;
  }

  /**
   * Returns true when c1 and c2 contradict. The NULL rules run first because a decisive answer
   * from them must override ordering. Next the operators are filtered, lists are handled, and the
   * two right-hand values are compared. An ordering that cannot be determined means no
   * contradiction.
   */
  @Override
  public boolean matches(SqlCriteria c1, SqlCriteria c2, int typeInfo, SqlLogicalOperator joinOperator) {
    ComparisonType op1 = c1.getOperator();
    ComparisonType op2 = c2.getOperator();
    SqlExpression e1 = c1.getRight();
    SqlExpression e2 = c2.getRight();

    // handle cases when one of the expressions is IS [NOT] [NOT] DISTINCT FROM NULL
    Contradiction con = checkContradiction(op1, e1, op2, e2);
    if (con == Contradiction.CONTRADICTORY)
      return true;
    else if (con == Contradiction.NOT_CONTRADICTORY)
      return false;

    // Operators outside the twelve listed in `isNotComparisonOperator`, such as LIKE, are never
    // reported as contradictory.
    if (isNotComparisonOperator(op1) || isNotComparisonOperator(op2))
      return false; // the operator is not handled here

    // handle the cases where either side is a list of values
    if (e1 instanceof SqlExpressionList)
      return contradictsList(op1, (SqlExpressionList) e1, op2, e2);
    else if (e2 instanceof SqlExpressionList)
      return contradictsList(op2, (SqlExpressionList) e2, op1, e1);

    // The ordering is that of e1 relative to e2, and `impliesOperator` relies on this direction.
    Ordering ordering = compareExpressions(e1, e2, -99);
    if (ordering == Ordering.NOT_COMPARABLE)
      return false;

    return impliesOperator(op1, op2, ordering);
  }

  /**
   * There is no default branch, so any operator not listed falls out of the switch and counts as a
   * non-comparison.
   */
  private boolean isNotComparisonOperator(ComparisonType op) {
    switch (op) {
      case EQUAL:
      case IS:
      case NOT_DISTINCT_FROM:
      case NOT_EQUAL:
      case IS_NOT:
      case DISTINCT_FROM:
      case IN:
      case NOT_IN:
      case BIGGER:
      case BIGGER_EQUAL:
      case SMALLER:
      case SMALLER_EQUAL:
        return false;
    }
    return true;
  }

  /**
   * Returns -99 for strings or mismatched value types, so these pairs are not ordered. Only two
   * values of the same non-string type reach the superclass.
   */
  @Override
  public int commonType(SqlValue a, SqlValue b) {
    SqlValueType t1 = a.getValueType();
    if (t1 == SqlValueType.STRING)
      return -99;

    SqlValueType t2 = b.getValueType();
    if (t2 == SqlValueType.STRING)
      return -99;

    if (t1 != t2)
      return -99;  // values of different types are not compared

    return super.commonType(a, b);
  }

  /**
   * True for `col IS DISTINCT FROM col`, where both sides are columns with the same full name.
   * Such a criterion can never hold.
   */
  public boolean isDistinctFromItself(SqlCriteria c) {
    if (c.getOperator() != ComparisonType.DISTINCT_FROM)
      return false;

    SqlExpression left = c.getLeft();
    if (!(left instanceof SqlGeneralColumn))
      return false;

    SqlExpression right = c.getRight();
    if (!(right instanceof SqlGeneralColumn))
      return false;

    return StringUtils.isEqual(((SqlGeneralColumn) left).getFullName(),
                ((SqlGeneralColumn) right).getFullName());
  }

  /** Result of checking whether two criteria are contradictory */
  enum Contradiction {
    /** returned when the two criteria always contradict each other. */
    CONTRADICTORY,

    /** returned when the two criteria will never contradict each other. */
    NOT_CONTRADICTORY,

    /**
     * returned when the method cannot decide or one of the criteria could not be handled here.
     * The criteria are then checked further.
     */
    NOT_APPLICABLE,
  }

  /**
   * Tries c1's operator as the NULL test first, then c2's. The first decisive answer wins, and
   * NOT_APPLICABLE only when neither side decides.
   */
  private Contradiction checkContradiction(ComparisonType op1, SqlExpression e1, ComparisonType op2, SqlExpression e2) {
    Contradiction result = checkOneSide(op1, e1, op2, e2);
    if (result == Contradiction.CONTRADICTORY)
      return Contradiction.CONTRADICTORY;
    else if (result == Contradiction.NOT_CONTRADICTORY)
      return Contradiction.NOT_CONTRADICTORY;

    result = checkOneSide(op2, e2, op1, e1);
    if (result == Contradiction.CONTRADICTORY)
      return Contradiction.CONTRADICTORY;
    else if (result == Contradiction.NOT_CONTRADICTORY)
      return Contradiction.NOT_CONTRADICTORY;

    return Contradiction.NOT_APPLICABLE;
  }

  /**
   * Acts only when e1 evaluates to NULL under an IS-style or IS NOT-style operator. A non-NULL e1
   * yields NOT_APPLICABLE, leaving ordering to decide.
   */
  private Contradiction checkOneSide(ComparisonType op1, SqlExpression e1, ComparisonType op2, SqlExpression e2) {
    if (op1 == ComparisonType.IS || op1 == ComparisonType.NOT_DISTINCT_FROM) {
      SqlValue v1 = e1.evaluate();
      // Example: `x IS NULL` with `x >= 5` has op2 BIGGER_EQUAL, which `isRangeOperator` accepts,
      // so CONTRADICTORY. With `x IS NOT NULL`, e2 is NULL and op2 is IS_NOT, also CONTRADICTORY.
      if (v1.isNull()) {
        if (e2 instanceof SqlValueExpression && e2.evaluate().isNull()) {
          // handle x IS NULL AND x IS NOT NULL (contradictory)
          if (op2 == ComparisonType.IS_NOT || op2 == ComparisonType.DISTINCT_FROM)
            return Contradiction.CONTRADICTORY;
          else
            return Contradiction.NOT_CONTRADICTORY;
        }
        // handle x IS NULL  x >= 5 (always false, contradictory)
        if (isRangeOperator(op2) || op2 == ComparisonType.IS || op2 == ComparisonType.NOT_DISTINCT_FROM)
          return Contradiction.CONTRADICTORY;
        else
          // other operators do not contradict x IS NULL
          return Contradiction.NOT_CONTRADICTORY;
      }
    } else if ((op1 == ComparisonType.IS_NOT || op1 == ComparisonType.DISTINCT_FROM)) {
      // handle x IS NOT NULL and x IS DISTINCT FROM NULL
      SqlValue v1 = e1.evaluate();
      // e2 is evaluated only when op2 is IS or NOT_DISTINCT_FROM, because the `&&` short-circuits.
      if (v1.isNull()) {
        // x IS NOT NULL AND x IS NULL is contradictory
        if ((op2 == ComparisonType.IS || op2 == ComparisonType.NOT_DISTINCT_FROM) && e2.evaluate().isNull())
          return Contradiction.CONTRADICTORY;
        else
          // all other cases of x IS NOT NULL are ok in conjunction with other criteria
          return Contradiction.NOT_CONTRADICTORY;
      }
    }
    return Contradiction.NOT_APPLICABLE;
  }

  /**
   * Lists the operators that never match a NULL operand; IS, IS_NOT and the DISTINCT FROM forms
   * are absent. `checkOneSide` and `isNonNullRight` both depend on this set.
   */
  private boolean isRangeOperator(ComparisonType op) {
    switch (op) {
      case EQUAL:
      case NOT_EQUAL:
      case IN:
      case NOT_IN:
      case BIGGER:
      case BIGGER_EQUAL:
      case SMALLER:
      case SMALLER_EQUAL:
      case LIKE:
      case CONTAINS:
        return true;
      default:
        return false;
    }
  }

  /**
   * `list` belongs to op1, and e2 is either another list or a single value. Example: `x IN (1,2)`
   * with `x NOT IN (1,2,3)` goes to `allContainedIn(e2, list)`. Every IN value is excluded, so the
   * result is true.
   */
  private boolean contradictsList(ComparisonType op1, SqlExpressionList list, ComparisonType op2, SqlExpression e2) {
    if (e2 instanceof SqlExpressionList) {
      if (op1 == ComparisonType.IN) {
        if (op2 == ComparisonType.IN)
          return listsDisjoint(list, (SqlExpressionList) e2);
        else
          return allContainedIn((SqlExpressionList) e2, list);
      } else {
        // Here op1's list is treated as NOT IN. Two NOT IN lists never contradict.
        if (op2 == ComparisonType.IN)
          return allContainedIn(list, (SqlExpressionList) e2);
        return false;
      }
    } else {
      // For IN, every listed value must contradict op2: `x IN (1,2)` with `x > 5` is true. For NOT
      // IN, one contradicting value is enough: `x NOT IN (1,2)` with `x = 2` is true.
      if (op1 == ComparisonType.IN)
        return matchesAny(true, list, ComparisonType.EQUAL, (SqlValueExpression) e2, op2);
      else // NOT_IN
        return matchesAny(false, list, ComparisonType.NOT_EQUAL, (SqlValueExpression) e2, op2);
    }
  }

  /**
   * Evaluates every element in list order, giving an array of the same length.
   */
  private SqlValue[] evaluateAll(SqlExpressionList elist) {
    SqlExpression[] ar = elist.getExprList();
    SqlValue[] all = new SqlValue[ar.length];
    for (int i = 0; i < ar.length; i++)
      all[i] = ar[i].evaluate();
    return all;
  }

  /**
   * The IN lists are disjoint only if no pair compares EQUAL. A NOT_COMPARABLE pair also counts as
   * a possible overlap. Example: (1,2) and (3,4) give true, while (1,2) and (2,5) give false.
   */
  private boolean listsDisjoint(SqlExpressionList elist1, SqlExpressionList elist2) {
    SqlValue[] list1 = evaluateAll(elist1);
    SqlValue[] list2 = evaluateAll(elist2);

    for (SqlValue e1 : list1) {
      for (SqlValue e2 : list2) {
        Ordering ordering = compareValues(e1, e2, -99);
        if (ordering == Ordering.EQUAL || ordering == Ordering.NOT_COMPARABLE)
          return false;
      }
    }
    return true;
  }

  /**
   * True when every value of elist2 compares EQUAL to some value of elist1. Pairs that are not
   * comparable never count as matches.
   */
  private boolean allContainedIn(SqlExpressionList elist1, SqlExpressionList elist2) {
    SqlValue[] list1 = evaluateAll(elist1);
    SqlValue[] list2 = evaluateAll(elist2);

    for (SqlValue e2 : list2) {
      boolean isIn = false;
      for (SqlValue e1 : list1) {
        Ordering ordering = compareValues(e1, e2, -99);
        if (ordering == Ordering.EQUAL) {
          isIn = true;
          break;
        }
      }
      if (!isIn)
        return false;
    }
    return true;
  }

  /**
   * With forAll, every value must contradict and an incomparable value ends with false. Without
   * forAll, incomparable values are skipped and the first contradiction gives true. When the loop
   * finishes, the result is forAll itself, which also covers an empty list.
   */
  private boolean matchesAny(boolean forAll, SqlExpressionList list1, ComparisonType op1,
      SqlValueExpression e2, ComparisonType op2) {
    SqlValue[] slist = evaluateAll(list1);
    SqlValue v2 = e2.evaluate();

    for (SqlValue v1 : slist) {
      Ordering ordering = compareValues(v1, v2, -99);
      if (ordering == Ordering.NOT_COMPARABLE) {
        if (forAll)
          return false;
        else
          continue;
      }

      boolean result = impliesOperator(op1, op2, ordering);
      if (forAll) {
        if (!result)
          return false;
      } else {
        if (result)
          return true;
      }
    }
    return forAll;
  }

  /**
   * Example: `x < 5` with `x > 7` gives ordering LESS (5 versus 7), and the direct check of
   * SMALLER then BIGGER fails. Swapping turns this into BIGGER then SMALLER with ordering GREATER,
   * and that case returns true.
   */
  private boolean impliesOperator(ComparisonType op1, ComparisonType op2, Ordering ordering) {
    if (impliesDirect(op1, op2, ordering))
      return true;

    // if "5 > x" allows contradiction check "x < 5"
    if (ordering == Ordering.GREATER)
      ordering = Ordering.LESS;
    else if (ordering == Ordering.LESS)
      ordering = Ordering.GREATER;
    return impliesDirect(op2, op1, ordering);
  }

  /**
   * Covers only the operator pairs listed below; the mirrored pairs are reached through the swap
   * in `impliesOperator`. Each inner case returns, so no case falls through into the next outer
   * case.
   */
  private boolean impliesDirect(ComparisonType op1, ComparisonType op2, Ordering ordering) {
    // x <op1> a contradicts x <op2> b when the ordering of a and b is
    switch (op1) {
      case EQUAL:
      case IS:
      case NOT_DISTINCT_FROM:
        switch (op2) {
          case EQUAL:
          case IS:
          case NOT_DISTINCT_FROM:
            // not equal values
            return ordering != Ordering.EQUAL;
          case NOT_EQUAL:
          case IS_NOT:
          case DISTINCT_FROM:
            // equal operands
            return ordering == Ordering.EQUAL;
          case BIGGER:
            return ordering == Ordering.LESS || ordering == Ordering.EQUAL;
          case BIGGER_EQUAL:
            return ordering == Ordering.LESS;
          case SMALLER:
            return ordering == Ordering.GREATER || ordering == Ordering.EQUAL;
          case SMALLER_EQUAL:
            return ordering == Ordering.GREATER;
          default:
            return false;
        }
      // `x > a` with `x < b` or `x <= b` is empty once a >= b. Example: `x > 5` with `x < 5` gives
      // EQUAL, so true.
      case BIGGER:
        switch (op2) {
          case SMALLER:
          case SMALLER_EQUAL:
            return ordering == Ordering.GREATER || ordering == Ordering.EQUAL;
          default:
            return false;
        }
      case BIGGER_EQUAL:
        switch (op2) {
          case SMALLER:
            return ordering == Ordering.GREATER || ordering == Ordering.EQUAL;
          case SMALLER_EQUAL:
            return ordering == Ordering.GREATER;
          default:
            return false;
        }
      default:
        return false;
    }
  }
}
