/*
 * Evaluates a SQL-style comparison for one row. It handles either a plain binary comparison of two
 * expressions or a list form, where left-hand values are matched against lists of right-hand
 * expressions for IN, NOT IN, DISTINCT FROM and NOT DISTINCT FROM. evaluate picks the path from
 * the fields the constructor filled, evaluates the left values once, and hands them to a helper
 * that loops over the right-hand lists. Every comparison goes through the context's comparer, and
 * the helpers combine its results by three-valued logic, where a definite match beats a null
 * (unknown) one. The reported result type is always boolean.
 */
package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;

import java.util.List;

public final class ComparisonExpression extends AbstractFormula {
  /**
   * Set only by the binary constructor; both stay null in the list form.
   */
  private final Expression left, right;
  /**
   * Left-hand tuple of the list form; each entry is one column of the row value on the left.
   */
  private final List<Expression> leftValues;
  /**
   * Each inner list is one right-hand row for multi-column comparisons. With a single left value,
   * the IN path checks every expression of every inner list, while the DISTINCT path reads only
   * the first inner list.
   */
  private final List<List<Expression>> rightValueLists;
  /**
   * In the list form this chooses the helper in evaluate; in the binary form it is passed straight
   * to the comparer.
   */
  private final ComparisonType comparisonType;

  /**
   * Initializes a new instance of the ComparisonExpression class.
   */
  public ComparisonExpression(Expression left, ComparisonType comparisonType, Expression right) {
    // Binary form: the list fields stay null, so evaluate skips the list branch and goes to the
    // direct comparer call.
    this.left = left;
    this.comparisonType = comparisonType;
    this.right = right;
    this.leftValues = null;
    this.rightValueLists = null;
  }

  /**
   * Initializes a new instance of the ComparisonExpression class.
   */
  public ComparisonExpression(List<Expression> leftValues, ComparisonType comparisonType, List<List<Expression>> rightValueLists) {
    // List form: left and right stay null, so evaluate relies on both lists being set and on one
    // of the four list-capable comparison types.
    this.left = null;
    this.right = null;
    this.comparisonType = comparisonType;
    this.leftValues = leftValues;
    this.rightValueLists = rightValueLists;
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet row) throws Exception {
    // The list branch is taken only when both lists are set.
    if (leftValues != null && rightValueLists != null) {
      if (this.comparisonType == ComparisonType.DISTINCT_FROM || this.comparisonType == ComparisonType.NOT_DISTINCT_FROM) {
        // Left values are evaluated once up front, so every right-hand candidate is compared
        // against the same values instead of re-evaluating them per candidate.
        Object[] caughtLeftValueList = new Object[leftValues.size()];
        for (int leftValueIndex = 0; leftValueIndex < leftValues.size(); leftValueIndex++) {
          Expression leftValue = leftValues.get(leftValueIndex);
          caughtLeftValueList[leftValueIndex] = leftValue.evaluate(context, row);
        }
        // A single left column is compared element by element against the first right-hand list;
        // wider tuples are compared row by row.
        if (leftValues.size() == 1 && rightValueLists != null) {
          return evaluateSingleRow(context, row, caughtLeftValueList);
        } else {
          return evaluateDistinct(context, row, caughtLeftValueList);
        }
      } else if (this.comparisonType == ComparisonType.IN || this.comparisonType == ComparisonType.NOT_IN) {
        Object[] caughtLeftValueList = new Object[leftValues.size()];
        for (int leftValueIndex = 0; leftValueIndex < leftValues.size(); leftValueIndex++) {
          Expression leftValue = leftValues.get(leftValueIndex);
          caughtLeftValueList[leftValueIndex] = leftValue.evaluate(context, row);
        }
        // A null single left value makes IN and NOT IN unknown at once, without evaluating any
        // right-hand expression.
        if (leftValues.size() == 1) {
          Object caughtLeftValue = caughtLeftValueList[0];
          if (caughtLeftValue == null)
            return null;

          return evaluateInSingle(context, row, caughtLeftValue);
        } else {
          return evaluateIn(context, row, caughtLeftValueList);
        }
      }
    }

    // Binary path: left is evaluated before right, and the comparer's result, including null for
    // unknown, is returned unchanged.
    Object caughtLeftValue = left.evaluate(context, row);
    Object caughtRightValue = right.evaluate(context, row);

    return context.getComparer().compare(caughtLeftValue, caughtRightValue, this.comparisonType);
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    return ResultDataType.BOOLEAN;
  }

  @Override
  public boolean isConstant() throws Exception {
    // The expression is constant only when every expression in both lists, or both binary
    // operands, is constant; the first non-constant one ends the scan.
    if (leftValues != null) {
      for (int leftValueIndex = 0; leftValueIndex < leftValues.size(); leftValueIndex++) {
        if (!leftValues.get(leftValueIndex).isConstant())
          return false;
      }

      if (rightValueLists != null) {
        for (int rightValueListIndex = 0; rightValueListIndex < rightValueLists.size(); rightValueListIndex++) {
          List<Expression> rightValueList = rightValueLists.get(rightValueListIndex);
          for (int rightValueIndex = 0; rightValueIndex < rightValueList.size(); rightValueIndex++) {
            if (!rightValueList.get(rightValueIndex).isConstant())
              return false;
          }
        }
      }

      return true;
    }

    if (left != null && !left.isConstant())
      return false;
    if (right != null && !right.isConstant())
      return false;

    return true;
  }

  /**
   * Multi-column DISTINCT: a right-hand row that matches every column under NOT DISTINCT FROM
   * stops the scan, and rows that give null only set trueFound. For DISTINCT FROM, row results
   * [null, false] give null, while [false, true] give false at the second row.
   */
  private Object evaluateDistinct(FormulaEvaluationContext context, IResultSet row, Object[] caughtLeftValueList) throws Exception {
    boolean trueFound = false;
    boolean normalResultFound = false;
    if (this.comparisonType == ComparisonType.DISTINCT_FROM) {
      for (int rightValueListIndex = 0; rightValueListIndex < rightValueLists.size(); rightValueListIndex++) {
        List<Expression> rightValueList = rightValueLists.get(rightValueListIndex);
        Object rowResult = matchRowDistinct(context, row, caughtLeftValueList, rightValueList);
        if (rowResult == null) {
          trueFound = true;
        } else if ((Boolean) rowResult == true) {
          normalResultFound = true;
          break;
        }
      }

      if (normalResultFound)
        return false;
      else if (trueFound)
        return null;
      else
        return true;
    } else {
      // NOT DISTINCT FROM runs the same scan with the outcome inverted: a matching row gives true,
      // otherwise null if any row was unknown, else false.
      for (int rightValueListIndex = 0; rightValueListIndex < rightValueLists.size(); rightValueListIndex++) {
        List<Expression> rightValueList = rightValueLists.get(rightValueListIndex);
        Object rowResult = matchRowDistinct(context, row, caughtLeftValueList, rightValueList);
        if (rowResult == null) {
          trueFound = true;
        } else if ((Boolean) rowResult == true) {
          normalResultFound = true;
          break;
        }
      }

      if (normalResultFound)
        return true;
      else if (trueFound)
        return null;
      else
        return false;
    }
  }

  /**
   * Multi-column IN: a right-hand row whose columns all compare EQUAL ends the scan with true, and
   * without a match an unknown row makes the result null rather than false. Row results [false,
   * null] give null; [null, true] give true.
   */
  private Object evaluateIn(FormulaEvaluationContext context, IResultSet row, Object[] caughtLeftValueList) throws Exception {
    boolean trueFound = false;
    boolean normalResultFound = false;
    if (this.comparisonType == ComparisonType.IN) {
      for (int rightValueListIndex = 0; rightValueListIndex < rightValueLists.size(); rightValueListIndex++) {
        List<Expression> rightValueList = rightValueLists.get(rightValueListIndex);
        Object rowResult = matchRowIn(context, row, caughtLeftValueList, rightValueList);
        if (rowResult == null) {
          trueFound = true;
        } else if ((Boolean) rowResult == true) {
          normalResultFound = true;
          break;
        }
      }

      if (normalResultFound)
        return true;
      else if (trueFound)
        return null;
      else
        return false;
    } else {
      // NOT IN inverts this: any match gives false, otherwise unknown gives null, otherwise true,
      // so an empty list of rows yields true.
      for (int rightValueListIndex = 0; rightValueListIndex < rightValueLists.size(); rightValueListIndex++) {
        List<Expression> rightValueList = rightValueLists.get(rightValueListIndex);
        Object rowResult = matchRowIn(context, row, caughtLeftValueList, rightValueList);
        if (rowResult == null) {
          trueFound = true;
        } else if ((Boolean) rowResult == true) {
          normalResultFound = true;
          break;
        }
      }

      if (normalResultFound)
        return false;
      else if (trueFound)
        return null;
      else
        return true;
    }
  }

  /**
   * One left value is compared EQUAL to each expression in every inner list, so lists ((a, b),
   * (c)) act like one flat list of three candidates. The inner break and the check after it stop
   * both loops at the first match.
   */
  private Object evaluateInSingle(FormulaEvaluationContext context, IResultSet row, Object leftValue) throws Exception {
    boolean trueFound = false;
    boolean normalResultFound = false;
    for (int rightValueListIndex = 0; rightValueListIndex < rightValueLists.size(); rightValueListIndex++) {
      List<Expression> rightValueList = rightValueLists.get(rightValueListIndex);
      for (int rightValueIndex = 0; rightValueIndex < rightValueList.size(); rightValueIndex++) {
        Expression rightValue = rightValueList.get(rightValueIndex);
        Object rowResult = context.getComparer().compare(leftValue, rightValue.evaluate(context, row), ComparisonType.EQUAL);
        if (rowResult == null) {
          trueFound = true;
        } else if ((Boolean) rowResult == true) {
          normalResultFound = true;
          break;
        }
      }

      if (normalResultFound)
        break;
    }

    // With no candidates at all, IN gives false and NOT IN gives true.
    if (this.comparisonType == ComparisonType.IN) {
      if (normalResultFound)
        return true;
      else if (trueFound)
        return null;
      else
        return false;
    } else {
      if (normalResultFound)
        return false;
      else if (trueFound)
        return null;
      else
        return true;
    }
  }

  private Object evaluateSingleRow(FormulaEvaluationContext context, IResultSet row, Object[] caughtLeftValueList) throws Exception {
    boolean trueFound = false;
    boolean normalResultFound = false;

    Object caughtLeftValue = caughtLeftValueList[0];
    if (this.comparisonType == ComparisonType.DISTINCT_FROM) {
      // Only the first right-hand list is read, and each of its expressions is compared with the
      // single left value.
      List<Expression> rightValueList = rightValueLists.get(0);
      // Here the comparer is asked for DISTINCT FROM directly, so a false result means the values
      // match and the whole expression becomes false. With neither a match nor an unknown it is
      // true.
      for (int rightValueIndex = 0; rightValueIndex < rightValueList.size(); rightValueIndex++) {
        Expression rightValue = rightValueList.get(rightValueIndex);
        Object rowResult = context.getComparer().compare(caughtLeftValue, rightValue.evaluate(context, row), ComparisonType.DISTINCT_FROM);
        if (rowResult == null) {
          trueFound = true;
        } else if ((Boolean) rowResult == false) {
          normalResultFound = true;
          break;
        }
      }

      if (normalResultFound)
        return false;
      else if (trueFound)
        return null;
      else
        return true;
    } else {
      // NOT DISTINCT FROM: a true comparison is a match and yields true; if some results were
      // unknown the answer is null, otherwise false.
      List<Expression> rightValueList = rightValueLists.get(0);
      for (int rightValueIndex = 0; rightValueIndex < rightValueList.size(); rightValueIndex++) {
        Expression rightValue = rightValueList.get(rightValueIndex);
        Object rowResult = context.getComparer().compare(caughtLeftValue, rightValue.evaluate(context, row),
            ComparisonType.NOT_DISTINCT_FROM);
        if (rowResult == null) {
          trueFound = true;
        } else if ((Boolean) rowResult == true) {
          normalResultFound = true;
          break;
        }
      }

      if (normalResultFound)
        return true;
      else if (trueFound)
        return null;
      else
        return false;
    }
  }

  /**
   * Compares one right-hand row column by column under NOT DISTINCT FROM. A false column returns
   * false at once, a null column makes the row null unless a later column is false, and all true
   * gives true. A null list, or one whose width differs from the left tuple, counts as no match
   * (false) without being evaluated.
   */
  private Object matchRowDistinct(FormulaEvaluationContext context, IResultSet row, Object[] caughtLeftValueList,
                                  List<Expression> rightValueList) throws Exception {
    Object rowResult;
    boolean trueFound = false;

    if (rightValueList != null && rightValueList.size() == caughtLeftValueList.length) {
      for (int rightValueIndex = 0; rightValueIndex < caughtLeftValueList.length; rightValueIndex++) {
        Object leftValue = caughtLeftValueList[rightValueIndex];
        Object rightValue = rightValueList.get(rightValueIndex).evaluate(context, row);
        rowResult = context.getComparer().compare(leftValue, rightValue, ComparisonType.NOT_DISTINCT_FROM);
        if (rowResult == null) {
          trueFound = true;
        } else if ((Boolean) rowResult == false) {
          return false;
        }
      }
      if (trueFound)
        return null;
      else
        return true;
    }

    return false;
  }

  /**
   * Same column-wise check using EQUAL. Column results [true, null] give null, while [null, false]
   * give false, because a definite mismatch outranks an unknown.
   */
  private Object matchRowIn(FormulaEvaluationContext context, IResultSet row, Object[] caughtLeftValueList, List<Expression> rightValueList)
      throws Exception {
    Object rowResult;
    boolean trueFound = false;

    // Row comparison
    if (rightValueList != null && rightValueList.size() == caughtLeftValueList.length) {
      for (int rightValueIndex = 0; rightValueIndex < caughtLeftValueList.length; rightValueIndex++) {
        Object leftValue = caughtLeftValueList[rightValueIndex];
        Object rightValue = rightValueList.get(rightValueIndex).evaluate(context, row);
        rowResult = context.getComparer().compare(leftValue, rightValue, ComparisonType.EQUAL);
        if (rowResult == null) {
          trueFound = true;
        } else if ((Boolean) rowResult == false) {
          return false;
        }
      }
      if (trueFound)
        return null;
      else
        return true;
    }

    return false;
  }
}
