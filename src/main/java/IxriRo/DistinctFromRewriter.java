/*
 * Rewrites IS DISTINCT FROM and IS NOT DISTINCT FROM in a parsed query into equivalent trees of
 * <>, IS NULL, AND, OR, NOT and EXISTS. A distinct-from column becomes a CASE formula over the
 * rewritten condition. A distinct-from criterion inside a condition tree is replaced, and the
 * replacement is passed through modifyCondition again. Scalar pairs get null-aware expansions and
 * row lists are compared element by element. A list against a subquery becomes EXISTS or NOT
 * EXISTS over the subquery, which is rewritten in place to read from an aliased nested copy of
 * itself.
 */
package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDistinctFromColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;

public class DistinctFromRewriter extends SqlModifier {
  private static final String caseKeyword = "CASE";

  /**
   * A DISTINCT FROM column is replaced by CASE WHEN <rewritten condition> THEN true ELSE false,
   * and keeps its alias when it has one; its operands are not passed through modifyExpression
   * here.
   */
  @Override
  protected SqlColumn modifyColumn(final SqlColumn col) throws Exception {
    if (col instanceof SqlDistinctFromColumn) {
      final SqlDistinctFromColumn sdfc = (SqlDistinctFromColumn) col;
      final SqlExpression left = sdfc.getLeft();
      final SqlExpression right = sdfc.getRight();
      SqlConditionNode cond;
      if (sdfc.isNotDistinct()) {
        cond = notDistinctFromCondition(left, right);
      } else {
        cond = distinctFromCondition(left, right);
      }
      final SqlCollection<SqlExpression> args = new SqlCollection<SqlExpression>();
      args.add(null); //to signify that this is a cond expression
      args.add(cond);
      args.add(SqlValueExpression.getTrueValueInstance());
      args.add(SqlValueExpression.getFalseInstance());

      final String alias = sdfc.getAlias();
      SqlFormulaColumn caseFormula = null;

      if (sdfc.hasAlias()) {
        caseFormula = new SqlFormulaColumn(caseKeyword, alias, args);
      }
      else {
        caseFormula = new SqlFormulaColumn(caseKeyword, args);
      }

      return caseFormula;

    }
    // Every other column kind is left to the base modifier.
    return super.modifyColumn(col);
  }

  /**
   * Rebuilds a condition only when one of its sides changed. The sides are compared by reference,
   * so an untouched tree comes back as the same object.
   */
  @Override
  protected SqlConditionNode modifyCondition(final SqlConditionNode cond) throws Exception {
    if (cond instanceof SqlCondition) {
      final SqlCondition sc = (SqlCondition) cond;
      final SqlExpression left = modifyExpression(sc.getLeft());
      final SqlExpression right = modifyExpression(sc.getRight());
      if (left == sc.getLeft() && right == sc.getRight()) {
        return sc;
      }
      if (left != null && right != null) {
        return new SqlCondition(left, sc.getLogicOp(), right);
      }
      else if (left != null) {
        return (SqlConditionNode) left;
      }
      else if (right != null) {
        return (SqlConditionNode) right;
      }
      else {
        return null;
      }
    }
    if (cond instanceof SqlCriteria) {
      final SqlCriteria sdfc = (SqlCriteria) cond;
      // The replacement may itself hold lists, subqueries or nested criteria, so it is fed back
      // through modifyCondition rather than returned directly.
      if (sdfc.getOperator() == ComparisonType.DISTINCT_FROM) {
        return modifyCondition(distinctFromCriteria(sdfc));
      }
      else if (sdfc.getOperator() == ComparisonType.NOT_DISTINCT_FROM) {
        return modifyCondition(notDistinctFromCriteria(sdfc));
      }
      final SqlExpression left = modifyExpression(sdfc.getLeft());
      final SqlExpression right = modifyExpression(sdfc.getRight());
      if (left == sdfc.getLeft() && right == sdfc.getRight()) {
        return sdfc;
      }
      if (left != null && right != null) {
        return new SqlCriteria(left, sdfc.getOperator(), right);
      }
      else {
        return null;
      }
    }
    return super.modifyCondition(cond);
  }

  private SqlConditionNode distinctFromCriteria(final SqlCriteria cond) throws Exception {
    // Guards against being called with any other operator; modifyCondition only passes
    // DISTINCT_FROM criteria here.
    if (cond.getOperator() != ComparisonType.DISTINCT_FROM) {
      DriverErrors.throwDriverException("Incorrect criteria supplied to function 'replaceDistinctFrom'.");
    }
    return distinctFromCondition(cond.getLeft(), cond.getRight());
  }

  /**
   * Row lists and subqueries go to normalizeComparison first. After that, a literal NULL on one
   * side reduces the test to IS NOT NULL on the other side.
   */
  private SqlConditionNode distinctFromCondition(final SqlExpression left, final SqlExpression right) throws Exception {
    final SqlConditionNode result = normalizeComparison(left, right, false);
    if (result != null) {
      return result;
    }
    else {
      if (isNullValue(right)) {
        return new SqlCriteria(left, ComparisonType.IS_NOT, SqlValueExpression.getNullValueInstance());
      }
      else if (isNullValue(left)) {
        return new SqlCriteria(right, ComparisonType.IS_NOT, SqlValueExpression.getNullValueInstance());
      }
    }

    // The general case builds (a <> b OR (a IS NULL OR b IS NULL)) AND NOT (a IS NULL AND b IS
    // NULL). For a = 1, b = NULL, the OR holds through b IS NULL and the NOT holds, giving true.
    // With both NULL the NOT fails, and with a = b = 1 every OR term is false. The IS NULL tests
    // use clones of the operands, and the same two IS NULL nodes sit in both branches.
    final SqlCriteria leftNullCriteria = new SqlCriteria((SqlExpression) left.clone(), ComparisonType.IS, SqlValueExpression.getNullValueInstance());
    final SqlCriteria rightNullCriteria = new SqlCriteria((SqlExpression) right.clone(), ComparisonType.IS, SqlValueExpression.getNullValueInstance());
    final SqlCriteria criteria = new SqlCriteria(left, ComparisonType.NOT_EQUAL, right);
    final SqlCondition orCondition = new SqlCondition(leftNullCriteria, SqlLogicalOperator.Or, rightNullCriteria);
    final SqlCondition criteriaOrCondition = new SqlCondition(criteria, SqlLogicalOperator.Or, orCondition);
    final SqlCondition andCondition = new SqlCondition(leftNullCriteria, SqlLogicalOperator.And, rightNullCriteria);
    final SqlConditionNot notAndCondition = new SqlConditionNot(andCondition);
    return new SqlCondition(criteriaOrCondition, SqlLogicalOperator.And, notAndCondition);
  }

  private SqlConditionNode notDistinctFromCriteria(final SqlCriteria cond) throws Exception {
    if (cond.getOperator() != ComparisonType.NOT_DISTINCT_FROM) {
      DriverErrors.throwDriverException("Incorrect criteria supplied to function 'replaceNotDistinctFrom'.");
    }

    return notDistinctFromCondition(cond.getLeft(), cond.getRight());
  }

  /**
   * Mirrors distinctFromCondition: lists and subqueries go to normalizeComparison, and a literal
   * NULL on one side becomes IS NULL on the other side.
   */
  private SqlConditionNode notDistinctFromCondition(final SqlExpression left, final SqlExpression right) throws Exception {
    final SqlConditionNode result = normalizeComparison(left, right, true);
    if (result != null) {
      return result;
    }
    else {
      if (isNullValue(right)) {
        return new SqlCriteria(left, ComparisonType.IS, SqlValueExpression.getNullValueInstance());
      }
      else if (isNullValue(left)) {
        return new SqlCriteria(right, ComparisonType.IS, SqlValueExpression.getNullValueInstance());
      }
    }

    // Builds NOT (a <> b OR a IS NULL OR b IS NULL) OR (a IS NULL AND b IS NULL). With a = b = 1
    // the NOT part holds. With a = 1, b = NULL both parts fail, and with both NULL the AND part
    // holds.
    final SqlCriteria leftNullCriteria = new SqlCriteria((SqlExpression) left.clone(), ComparisonType.IS, SqlValueExpression.getNullValueInstance());
    final SqlCriteria rightNullCriteria = new SqlCriteria((SqlExpression) right.clone(), ComparisonType.IS, SqlValueExpression.getNullValueInstance());

    final SqlCriteria criteria = new SqlCriteria(left, ComparisonType.NOT_EQUAL, right);
    final SqlCondition orCondition = new SqlCondition(leftNullCriteria, SqlLogicalOperator.Or, rightNullCriteria);
    final SqlCondition andCondition = new SqlCondition(leftNullCriteria, SqlLogicalOperator.And, rightNullCriteria);
    final SqlCondition criteriaOrCondition = new SqlCondition(criteria, SqlLogicalOperator.Or, orCondition);
    final SqlConditionNot notCriteriaOrCondition = new SqlConditionNot(criteriaOrCondition);
    return new SqlCondition(notCriteriaOrCondition, SqlLogicalOperator.Or, andCondition);
  }

  /**
   * Picks the builder by the flag. Both builders call normalizeComparison first, so list elements
   * that are themselves lists or subqueries are handled recursively.
   */
  private SqlConditionNode expressionComparison(final SqlExpression left, final SqlExpression right, final boolean notDistinct) throws Exception {
    return notDistinct ? notDistinctFromCondition(left, right) : distinctFromCondition(left, right);
  }

  /**
   * The order of checks decides the shape: two lists first, then a list and a subquery, then two
   * subqueries (rejected), then a list and a scalar, and last a scalar with a subquery on the
   * right. Anything else returns null, including a left subquery with a scalar on the right, and
   * the caller then uses its scalar expansion.
   */
  private SqlConditionNode normalizeComparison(final SqlExpression left, final SqlExpression right, final boolean notDistinct) throws Exception {
    if (left instanceof SqlExpressionList && right instanceof SqlExpressionList) {
      //both are lists
      return listComparison((SqlExpressionList) left, (SqlExpressionList) right, notDistinct);
    }
    if ((left instanceof SqlExpressionList || right instanceof SqlExpressionList) && (left instanceof SqlSubQueryExpression || right instanceof SqlSubQueryExpression)) {
      //one side is a list, the other side is a subquery
      return subQueryExistsCondition(left, right, notDistinct);
    }

    if (left instanceof SqlSubQueryExpression && right instanceof SqlSubQueryExpression) {
      return subQueryPairComparison((SqlSubQueryExpression) left, (SqlSubQueryExpression) right, notDistinct);
    }
    if (left instanceof SqlExpressionList || right instanceof SqlExpressionList) {
      //one side is a list, the other side is a scalar
      return listToScalarComparison(left, right, notDistinct);
    }
    // Lists and subquery pairs have already returned above, so only a non-list left side against a
    // right-hand subquery reaches this branch.
    if (!(left instanceof SqlSubQueryExpression && left instanceof SqlExpressionList) && right instanceof SqlSubQueryExpression) {
      return singleToListComparison(left, right, notDistinct);
    }
    return null;
  }

  /**
   * Wraps the single left expression as a one-element list so it can be matched against a
   * one-column subquery.
   */
  private SqlConditionNode singleToListComparison(final SqlExpression left, final SqlExpression right, final boolean notDistinct) throws Exception {
    SqlExpressionList leftList;

    leftList = new SqlExpressionList(new SqlExpression[]{left});

    return subQueryExistsCondition(leftList, right, notDistinct);
  }

  /**
   * Lists of unequal length are rejected. Whether a side counts as nested is judged from its first
   * element only.
   */
  private SqlConditionNode listComparison(final SqlExpressionList left, final SqlExpressionList right, final boolean notDistinct) throws Exception {

    if (left.getExprList().length != right.getExprList().length) {
      DriverErrors.throwDriverException(StringUtils.format("Number of elements in DISTINCT FROM lists must be equal. Left length = {0}, Right length = {1}.", new String[]{left.getExprList().length + "", right.getExprList().length + ""}));
    }

    final boolean leftIsList = left.getExprList()[0] instanceof SqlExpressionList;
    final boolean rightIsList = right.getExprList()[0] instanceof SqlExpressionList;

    SqlConditionNode result = null;

    // Flat pairs are compared in order. (a, b) DISTINCT FROM (1, 2) becomes (a DF 1) OR (b DF 2),
    // since one differing pair makes the rows distinct; NOT DISTINCT joins the pairs with AND.
    if (!leftIsList && !rightIsList) {
      result = this.expressionComparison(left.getExprList()[0], right.getExprList()[0], notDistinct);

      for (int i = 1; i < left.getExprList().length; i++) {

        result = new SqlCondition(result, notDistinct ? SqlLogicalOperator.And : SqlLogicalOperator.Or, this.expressionComparison(left.getExprList()[i], right.getExprList()[i], notDistinct));
      }
    }
    else if (leftIsList && rightIsList) {
      // When both lists are nested, the pairwise results are joined with AND for NOT DISTINCT and
      // with OR for DISTINCT.
      result = this.expressionComparison(left.getExprList()[0], right.getExprList()[0], notDistinct);

      for (int i = 1; i < left.getExprList().length; i++) {
        result = new SqlCondition(result, notDistinct ? SqlLogicalOperator.And : SqlLogicalOperator.Or, this.expressionComparison(left.getExprList()[i], right.getExprList()[i], notDistinct));
      }
    }
    else {
      final SqlExpressionList listExpr = leftIsList ? left : right;
      final SqlExpressionList scalarExpr = leftIsList ? right : left;
      for (int i = 0; i < listExpr.getExprList().length; i++) {
        if (i == 0) {
          result = expressionComparison(listExpr.getExprList()[i], scalarExpr, notDistinct);
        }
        else {
          result = new SqlCondition(result, notDistinct ? SqlLogicalOperator.Or : SqlLogicalOperator.And, this.expressionComparison(listExpr.getExprList()[i], scalarExpr, notDistinct));
        }
      }
    }

    return result;
  }

  /**
   * Subquery-to-subquery comparisons are rejected with a driver error that names the operator.
   */
  private SqlConditionNode subQueryPairComparison(final SqlSubQueryExpression left, final SqlSubQueryExpression right, final boolean notDistinct) throws Exception {
    DriverErrors.throwDriverException("Subquery to subquery comparisons are not supported for the " + (notDistinct ? "NOT" : "") + "DISTINCT FROM operator.");
    return null;
  }

  /**
   * A scalar against a list: x NOT DISTINCT FROM (1, 2) becomes (x ND 1) OR (x ND 2), while the
   * DISTINCT form joins the per-element results with AND.
   */
  private SqlConditionNode listToScalarComparison(final SqlExpression left, final SqlExpression right, final boolean notDistinct) throws Exception {
    final SqlExpressionList list = left instanceof SqlExpressionList ? (SqlExpressionList) left : (SqlExpressionList) right;
    final SqlExpression nonList = left instanceof SqlExpressionList ? right : left;

    SqlConditionNode result = this.expressionComparison(nonList, list.getExprList()[0], notDistinct);

    for (int i = 1; i < list.getExprList().length; i++) {
      result = new SqlCondition(result, notDistinct ? SqlLogicalOperator.Or : SqlLogicalOperator.And, this.expressionComparison(nonList, list.getExprList()[i], notDistinct));
    }

    return result;
  }

  /**
   * Passes a criterion's two sides straight to subQueryExistsCondition.
   */
  private SqlConditionNode criteriaComparison(final SqlCriteria cond, final boolean notDistinct) throws Exception {
    return this.subQueryExistsCondition(cond.getLeft(), cond.getRight(), notDistinct);
  }

  /**
   * Turns a list compared with a subquery into an EXISTS test. The list length must equal the
   * subquery's column count. The subquery expression is rewritten in place, so the caller's tree
   * sees the changed query.
   */
  private SqlConditionNode subQueryExistsCondition(final SqlExpression left, final SqlExpression right, final boolean notDistinct) throws Exception {
    SqlConditionNode newCondition;
    SqlExpressionList list = (SqlExpressionList) (left instanceof SqlExpressionList ? left : right);
    SqlSubQueryExpression sub = (SqlSubQueryExpression) (left instanceof SqlSubQueryExpression ? left : right);

    if (list.getExprList().length != sub.getQuery().getColumns().size()) {
      DriverErrors.throwDriverException("Cannot normalize NOT DISTINCT FROM. The number of values on either side of the expression do not match.");
    }

    // the clone becomes a nested table; the original query then selects its aliased columns
    final SqlSubQueryExpression subClone = (SqlSubQueryExpression) sub.clone();

    final String tableAlias = "__CDATA";

    final SqlCollection<SqlColumn> cols = sub.getQuery().getColumns();

    final SqlCollection<SqlColumn> newCols = new SqlCollection<SqlColumn>();
    final SqlCollection<SqlColumn> newSubCols = new SqlCollection<SqlColumn>();

    final SqlTable.Builder tableBuilder = new SqlTable.Builder("NESTED_QRY__CDATA_1");
    tableBuilder.setAlias("NESTED_QRY__CDATA_1");
    tableBuilder.setQuery(subClone.getQuery());
    final SqlTable newTable = tableBuilder.build();

    for (int i = 0; i < cols.size(); i++) {
      final SqlColumn col = cols.get(i);
      SqlColumn colAlias = null;
      // Each alias joins the column name, the tableAlias suffix and the column's position, so
      // column id at index 0 becomes id__CDATA0; the position keeps two columns with the same name
      // apart.
      final String alias = col.getColumnName() + tableAlias + i;

      final SqlGeneralColumn colRef = new SqlGeneralColumn(alias);

      // Each supported column kind is rebuilt under the new alias, keeping its expression or
      // parameters. The analytic branch comes before the plain formula branch and also carries the
      // null policy. Wildcard and unknown column kinds are rejected, since every position needs
      // its own named alias.
      if (col instanceof SqlConstantColumn) {
        colAlias = new SqlConstantColumn(alias, (SqlValueExpression) ((SqlConstantColumn) col).getExpr(), true);
      }
      else if (col instanceof SqlAnalyticFormulaColumn) {
        colAlias = new SqlAnalyticFormulaColumn(col.getColumnName(), alias, ((SqlAnalyticFormulaColumn) col).getParameters(), true, ((SqlFormulaColumn) col).getOverClause(), ((SqlAnalyticFormulaColumn) col).getNullPolicy());
      }
      else if (col instanceof SqlFormulaColumn) {
        colAlias = new SqlFormulaColumn(col.getColumnName(), alias, ((SqlFormulaColumn) col).getParameters(), true, ((SqlFormulaColumn) col).getOverClause());
      }
      else if (col instanceof SqlWildcardColumn) {
        DriverErrors.throwDriverException("Cannot normalize NOT DISTINCT FROM. A wildcard cannot be used in a subquery with DISTINCT FROM.");
      }
      else if (col instanceof SqlGeneralColumn) {
        colAlias = new SqlGeneralColumn(col.getTable(), col.getColumnName(), alias, col.getValueExpr(), true, ((SqlGeneralColumn) col).getCollation());
      }
      else if (col instanceof SqlOperationColumn) {
        colAlias = new SqlOperationColumn(alias, (SqlOperationExpression) ((SqlOperationColumn) col).getExpr(), true);
      }
      else if (col instanceof SqlSubQueryColumn) {
        colAlias = new SqlSubQueryColumn(alias, true, (SqlSubQueryExpression) ((SqlSubQueryColumn) col).getExpr());
      }
      else {
        DriverErrors.throwDriverException("Cannot normalize NOT DISTINCT FROM. Unknown SqlColumn type. Please add handling for this new type here.");
      }

      newSubCols.add(colAlias);
      newCols.add(colRef);
    }

    // The columns are swapped only after the loop, so a rejected column throws before sub is
    // altered. The clone, now the nested table NESTED_QRY__CDATA_1, exposes the aliased columns,
    // and the original query selects them back by name from that table.
    subClone.getQuery().setColumns(newSubCols);
    sub.getQuery().setColumns(newCols);
    sub.getQuery().setTable(newTable);

    SqlConditionNode notDistConditions = null;
    final SqlLogicalOperator op = SqlLogicalOperator.And;

    // Each list element is paired with the alias at the same position. Both branches build a NOT
    // DISTINCT FROM pair test, and the DISTINCT form comes only from negating the EXISTS below.
    // Each new pair is placed on the left, so the last pair ends up first in the AND chain.
    for (int i = 0; i < newSubCols.size(); i++) {
      SqlConditionNode notDist;

      if (notDistinct) {
        notDist = notDistinctFromCriteria(new SqlCriteria(list.getExprList()[i], ComparisonType.NOT_DISTINCT_FROM, (SqlExpression) newCols.get(i)));
      }
      else {
        notDist = notDistinctFromCriteria(new SqlCriteria(list.getExprList()[i], ComparisonType.NOT_DISTINCT_FROM, (SqlExpression) newCols.get(i)));
      }

      if (notDistConditions == null) {
        notDistConditions = notDist;
      }
      else {
        notDistConditions = new SqlCondition(notDist, op, notDistConditions);
      }
    }

    sub.getQuery().setCriteria(notDistConditions);

    // For example, a NOT DISTINCT FROM (SELECT x FROM t) becomes roughly EXISTS (SELECT x__CDATA0
    // FROM (SELECT x AS x__CDATA0 FROM t) NESTED_QRY__CDATA_1 WHERE <null-aware match of a and
    // x__CDATA0>), and DISTINCT FROM wraps that in NOT.
    if (notDistinct) {
      newCondition = new SqlConditionExists(sub.getQuery());
    }
    else {
      newCondition = new SqlConditionNot(new SqlConditionExists(sub.getQuery()));
    }

    return newCondition;
  }

  /**
   * Only a literal value expression whose evaluated type is NULL counts; a column or expression
   * that may produce NULL at run time does not.
   */
  private static boolean isNullValue(final SqlExpression exp) {
    if (exp instanceof SqlValueExpression) {
      final SqlValueExpression val = (SqlValueExpression) exp;

      return (val.evaluate().getValueType() == SqlValueType.NULL);
    }
    return false;
  }
}
