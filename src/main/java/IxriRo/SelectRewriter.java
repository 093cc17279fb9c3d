/*
 * Static helpers that rewrite select lists and expressions while a query is being rebuilt.
 * buildColumnMap walks a source select list and skips repeated expressions. For each remaining
 * column it reuses a matching column that is already referenced (findMatchingColumn,
 * expressionsEqual) or adds a copy under a generated alias (aliasColumn, processColumn). It
 * returns a map from each handled source column to a plain column naming that alias.
 * replaceColumns takes a map of that type and rebuilds an expression tree with the mapped columns
 * substituted. processColumns feeds a whole select list through processColumn, which decides per
 * column whether it is kept, remapped to another aggregate or evaluated through a nested table
 * query.
 */
package IxriRo;

import cdata.sql.IFunction;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

import java.util.Hashtable;
import java.util.List;

public class SelectRewriter extends PushdownStrategy {
  public SelectRewriter(QueryPushdownAnalyzer context) {
    super(context);
  }

  @Override
  protected SqlQueryStatement buildStatement(QueryPushdownAnalyzer context, DataStore executionContext) throws Exception {
    // Builds no statement of its own and always returns null.
    return null;
  }

  /**
   * True when JdbcTypes.isQualified accepts the table's catalog, schema and name together.
   */
  protected static boolean isFullyQualified(SqlTable t) {
    return JdbcTypes.isQualified(t.getCatalog(), t.getSchema(), t.getName());
  }

  /**
   * Returns a rebuilt copy wherever something inside may change, and the original object for
   * leaves. A column that is a key is replaced whole before any other test, so a mapped formula
   * column is swapped rather than having its parameters rewritten. Values and subqueries are
   * returned as they are, so columns inside a subquery are never replaced, and any type not listed
   * is also returned unchanged.
   */
  protected static SqlExpression replaceColumns(SqlExpression expr, Hashtable<SqlColumn, SqlColumn> cols) {
    if (expr instanceof SqlColumn && cols.containsKey(expr))
      return (SqlExpression)cols.get((SqlColumn)expr);
    else if (expr instanceof SqlValueExpression || expr instanceof SqlSubQueryExpression)
      return expr;
    else if (expr instanceof SqlFormulaColumn) {
      SqlFormulaColumn fcol = (SqlFormulaColumn)expr;
      SqlCollection newParams = new SqlCollection();
      for (SqlExpression p : fcol.getParameters())
        newParams.add(replaceColumns(p, cols));
      // Analytic formulas are rebuilt with their over clause and null policy; other formulas are
      // rebuilt from name, alias and the new parameters.
      if (fcol instanceof SqlAnalyticFormulaColumn)
        return new SqlAnalyticFormulaColumn(
          fcol.getColumnName(), fcol.getAlias(), newParams, fcol.hasAlias(),
          fcol.getOverClause(), ((SqlAnalyticFormulaColumn)fcol).getNullPolicy());
      else
        return new SqlFormulaColumn(fcol.getColumnName(), fcol.getAlias(), newParams);
    }
    else if (expr instanceof SqlCondition) {
      SqlCondition cond = (SqlCondition)expr;
      SqlExpression newExprLeft = replaceColumns(cond.getLeft(), cols);
      SqlExpression newExprRight = replaceColumns(cond.getRight(), cols);
      return new SqlCondition(newExprLeft, cond.getLogicOp(), newExprRight);
    }
    else if (expr instanceof SqlCriteria) {
      SqlCriteria crit = (SqlCriteria)expr;
      SqlExpression newExprLeft = replaceColumns(crit.getLeft(), cols);
      SqlExpression newExprRight = replaceColumns(crit.getRight(), cols);
      return new SqlCriteria(newExprLeft, crit.getOperator(), newExprRight);
    }
    else if (expr instanceof SqlConditionNot) {
      SqlConditionNot crit = (SqlConditionNot)expr;
      SqlExpression newExprLeft = replaceColumns(crit.getCondition(), cols);
      return new SqlConditionNot(newExprLeft);
    }
    else if (expr instanceof SqlOperationExpression) {
      SqlOperationExpression op = (SqlOperationExpression)expr;
      return new SqlOperationExpression(op.getOperator(), replaceColumns(op.getLeft(), cols), replaceColumns(op.getRight(), cols));
    }
    else if (expr instanceof SqlExpressionList) {
      SqlExpressionList el = (SqlExpressionList)expr;
      SqlExpression[] newExprs = new SqlExpression[el.getExprList().length];
      int i = 0;
      for (SqlExpression exp : el.getExprList()) {
        SqlExpression newExpr = replaceColumns(exp, cols);
        newExprs[i++] = newExpr;
      }
      return new SqlExpressionList(newExprs);
    }
    else
      return expr;
  }

  /**
   * Scans the existing columns in order and returns the first one that either has an alias equal
   * to the new column's name (unless both are formulas) or is equal by expressionsEqual; returns
   * null when none matches. For example, an existing column aliased Total matches a plain column
   * named Total, while two formulas have to match structurally.
   */
  private static SqlColumn findMatchingColumn(SqlColumn col, SqlCollection<SqlColumn> existingCols) {
    for (SqlColumn c : existingCols) {
      if (StringUtil.equalText(c.getAlias(), col.getColumnName()) &&
          ( !(c instanceof SqlFormulaColumn) || !(col instanceof SqlFormulaColumn) ) )
        return c;

      if (expressionsEqual(c, col))
        return c;
    }
    return null;
  }

  /*
    Return true if the two expressions are equal
    Of particular importance, SqlValueExpression and SqlGeneralColumn equality
    comparisons consider only the value/value expression/column name and ignore
    surrounding factors such as alias
   */
  private static boolean expressionsEqual(SqlExpression expr1, SqlExpression expr2) {
    // Only the names are compared, so same-named columns from different tables count as equal.
    if (expr1 instanceof SqlGeneralColumn && expr2 instanceof SqlGeneralColumn) {
      SqlGeneralColumn gc1 = (SqlGeneralColumn)expr1;
      SqlGeneralColumn gc2 = (SqlGeneralColumn)expr2;
      return StringUtil.equalText(gc1.getColumnName(), gc2.getColumnName());
    }
    // SqlFormulaColumn, check function name and all operands
    else if (expr1 instanceof SqlFormulaColumn && expr2 instanceof SqlFormulaColumn) {
      SqlFormulaColumn fc1 = (SqlFormulaColumn)expr1;
      SqlFormulaColumn fc2 = (SqlFormulaColumn)expr2;
      if (!StringUtil.equalText(fc1.getColumnName(), fc2.getColumnName()))
        return false;

      SqlCollection params1 = fc1.getParameters();
      SqlCollection params2 = fc2.getParameters();
      if (params1.size() != params2.size())
        return false;

      // Parameters are compared pairwise by position, so the same function with its arguments
      // reordered is not equal.
      for (int i=0; i < params1.size(); i++)
        if ( !expressionsEqual( (SqlExpression)params1.get(i), (SqlExpression)params2.get(i) ) )
          return false;

      return true;
    }
    // SqlConstantColumns, just check expression equality which is their purpose anyway
    else if (expr1 instanceof SqlConstantColumn && expr2 instanceof SqlConstantColumn) {
      SqlConstantColumn cc1 = (SqlConstantColumn)expr1;
      SqlConstantColumn cc2 = (SqlConstantColumn)expr2;
      return expressionsEqual(cc1.getExpr(), cc2.getExpr());
    }
    // SqlValueExpressions, compare parameters or evaluated values of the same type
    else if (expr1 instanceof SqlValueExpression && expr2 instanceof SqlValueExpression) {
      SqlValueExpression ve1 = (SqlValueExpression)expr1;
      SqlValueExpression ve2 = (SqlValueExpression)expr2;
      // Two parameters must agree in data type, name and bound value. If only one side is a
      // parameter, both are evaluated and compared by value type and original value instead.
      if (ve1.isParameter() && ve2.isParameter()) {
        if (ve1.getParameterDataType() != ve2.getParameterDataType())
          return false;

        if (!StringUtil.equalText(ve1.getParameterName(), ve2.getParameterName()))
          return false;

        return ve1.getParameterValue() == null && ve2.getParameterValue() == null
          || ve1.getParameterValue() != null && ve1.getParameterValue().equals(ve2.getParameterValue());
      }
      else {
        SqlValue v1 = ve1.evaluate();
        SqlValue v2 = ve2.evaluate();
        return v1.getValueType() == v2.getValueType() && (
          v1.getOriginalValue() == null && v2.getOriginalValue() == null
          || v1.getOriginalValue() != null && v1.getOriginalValue().equals(v2.getOriginalValue())
        );
      }
    }
    // SqlConditions
    else if (expr1 instanceof SqlCondition && expr2 instanceof SqlCondition)
      return ((SqlCondition)expr1).getLogicOp() == ((SqlCondition)expr2).getLogicOp()
         && expressionsEqual(((SqlCondition)expr1).getLeft(), ((SqlCondition)expr2).getLeft())
         && expressionsEqual(((SqlCondition)expr1).getRight(), ((SqlCondition)expr2).getRight());
    // SqlCriteria
    else if (expr1 instanceof SqlCriteria && expr2 instanceof SqlCriteria)
      return ((SqlCriteria)expr1).getOperator() == ((SqlCriteria)expr2).getOperator()
         && expressionsEqual(((SqlCriteria)expr1).getLeft(), ((SqlCriteria)expr2).getLeft())
         && expressionsEqual(((SqlCriteria)expr1).getRight(), ((SqlCriteria)expr2).getRight());
    // SqlConditionNot
    else if (expr1 instanceof SqlConditionNot && expr2 instanceof SqlConditionNot) {
      SqlConditionNot crit1 = (SqlConditionNot)expr1;
      SqlConditionNot crit2 = (SqlConditionNot)expr2;
      return expressionsEqual(crit1.getCondition(), crit2.getCondition());
    }
    // SqlExpressionList
    else if (expr1 instanceof SqlExpressionList && expr2 instanceof SqlExpressionList) {
      SqlExpressionList el1 = (SqlExpressionList)expr1;
      SqlExpressionList el2 = (SqlExpressionList)expr2;
      if (el1.getExprList().length != el2.getExprList().length)
        return false;
      for (int i = 0; i < el1.getExprList().length; i++)
        if (!expressionsEqual(el1.getExprList()[i], el2.getExprList()[i]))
          return false;

      return true;
    }

    // Any other pairing, including two expressions of different kinds, is unequal.
    return false;
  }

  /**
   * Copies a column under a fresh alias from nextAlias with its alias flag set. Analytic formulas
   * are tested first so they keep their over clause and null policy, and columns of other kinds
   * are cloned without a new alias.
   */
  private static SqlColumn aliasColumn(SqlColumn col) {
    String alias = nextAlias("HPC0123456789");
    if (col instanceof SqlAnalyticFormulaColumn)
      return new SqlAnalyticFormulaColumn(
        col.getColumnName(),
        alias,
        (SqlCollection)((SqlFormulaColumn)col).getParameters().clone(),
        true,
        ((SqlAnalyticFormulaColumn)col).getOverClause(),
        ((SqlAnalyticFormulaColumn)col).getNullPolicy());
    else if (col instanceof SqlFormulaColumn)
      return new SqlFormulaColumn(
        col.getColumnName(), alias, (SqlCollection)((SqlFormulaColumn)col).getParameters().clone(), true, ((SqlFormulaColumn)col).getOverClause());
    else if (col instanceof SqlGeneralColumn)
      return new SqlGeneralColumn(col.getTable(), col.getColumnName(), alias, col.getValueExpr(), true);
    else
      return (SqlColumn)col.clone();
  }

  /**
   * Returns false for a function that cannot be resolved. While a remap table is given, it also
   * fails a client-side aggregate or one that is not in the table. It fails a client-side function
   * that has no parameters or whose nested query yields no statement. With wantCloneColumn true
   * and no remap, nothing goes into dstColumns and the column is only recorded in
   * referencedColumns.
   */
  static boolean processColumn(
      DataStore context, QueryPushdownAnalyzer queryContext,
      SqlColumn selCol,
      boolean wantCloneColumn,
      Hashtable<String, String> aggregateRemap,
      SqlTable srcTable,
      SqlCollection<SqlColumn> dstColumns,
      SqlCollection<SqlColumn> referencedColumns,
      boolean selected,
      SqlCollection<SqlColumn> aggregateColumns) throws Exception {

    SqlColumn res = null;
    boolean collectColumn = true;

    if (selCol instanceof SqlFormulaColumn) {
      SqlFormulaColumn fc = (SqlFormulaColumn)selCol;
      IFunction fi = resolveFunction(fc, queryContext);
      if (fi == null)
        return false;

      // Server-side functions are recorded as referenced columns, while client-side ones need the
      // nested query below.
      collectColumn = fi.isServerSideFunction();
      if (fi.isAggregateFunction()) {
        boolean collectAggregate = wantCloneColumn;
        // Remapping example: with COUNT mapped to SUM, COUNT(x) aliased A1 becomes SUM over a
        // srcTable column named A1, still aliased A1. It is added to dstColumns because
        // wantCloneColumn is then false.
        if (aggregateRemap != null) {
          if (!collectColumn)
            return false;

          String funcName = fi.getName().toUpperCase();
          if (!aggregateRemap.containsKey(funcName))
            return false;

          String aggregateFunctionName = aggregateRemap.get(funcName);
          String aggregateAlias = nextAlias("HPC0123456789");
          SqlGeneralColumn aggregateRemappedFirstParameter =
            new SqlGeneralColumn(srcTable, fc.getAlias(), aggregateAlias, null, false);
          SqlCollection aggregateFunctionParameters = new SqlCollection();
          aggregateFunctionParameters.add(aggregateRemappedFirstParameter);
          res = new SqlFormulaColumn(aggregateFunctionName, fc.getAlias(), aggregateFunctionParameters);
          collectAggregate = true;
          wantCloneColumn = false;
        }

        // The original aggregate is recorded here, not the remapped one.
        if (collectAggregate && aggregateColumns != null)
          aggregateColumns.add(fc);
      }
      else if (!collectColumn) {
        // A client-side function with no parameters cannot be rewritten, so it fails.
        if (fc.getParameters().size() == 0)
          return false;

        // Builds a select over a copy of srcTable with the same alias that lists the destination
        // columns so far plus this column. The column is marked as an unsupported select item
        // before TableQueryStrategy is asked for a statement.
        SqlSelectStatement selStmt = new SqlSelectStatement(null);
        String newTableAlias = srcTable.getAlias();
        selStmt.setTable(
          SqlTable.createBuilder(srcTable.getName()).setCatalog(srcTable.getCatalog())
            .setSchema(srcTable.getSchema()).setAlias(newTableAlias).build());

        SqlCollection newSelCols = new SqlCollection();
        newSelCols.addAll(dstColumns);
        newSelCols.add(selCol);
        selStmt.setColumns(newSelCols);
        QueryPushdownAnalyzer subContext = new QueryPushdownAnalyzer(
          selStmt, queryContext.getSettings(), queryContext.getExecOptions(), queryContext.getTracer());
        subContext.addUnsupported(selCol, cdata.sql.OperationRank.SelectListItem);
        TableQueryStrategy strategy = new TableQueryStrategy(subContext, newTableAlias);
        RecursiveSelect nonPushedQuery = (RecursiveSelect)strategy.getStatement(context);
        if (nonPushedQuery != null) {
          // Only the first non-wildcard column of that statement is added, and its referenced
          // columns feed both referencedColumns and aggregateColumns.
          for (SqlColumn subQueryCol : nonPushedQuery.getColumns())
            if (!(subQueryCol instanceof SqlWildcardColumn)) {
              dstColumns.add(subQueryCol); // TODO: is there ever > 1 column returned?
              break;
            }
          referencedColumns.addAll(nonPushedQuery.getReferencedColumns()); // TODO: should we check for clones and nulls?
          aggregateColumns.addAll(nonPushedQuery.getReferencedColumns());
          // Returns here, skipping the recording steps below.
          return true;
        }
        else
          return false;
      }
    }

    // Non-formula and server-side formula columns are recorded when a list is given;
    // processColumns passes null for the analyzer's own select-list items.
    if (collectColumn && referencedColumns != null)
      referencedColumns.add(selCol);

    if (!wantCloneColumn) {
      // When there is no remapped result, an alias of "*" becomes a wildcard over srcTable and a
      // wildcard select list adds nothing. Otherwise a srcTable column named by the alias is
      // added.
      if (res == null)
        res = StringUtil.equalText(selCol.getAlias(), "*") ? new SqlWildcardColumn(srcTable)
                : selected ? null
                  : new SqlGeneralColumn(srcTable, selCol.getAlias());
      if (res != null)
        dstColumns.add(res);
    }
    return true;
  }

  /**
   * Runs processColumn on each source column in order with wantCloneColumn false. It returns false
   * at the first failure, and columns already added stay in dstColumns. Any column named "*" makes
   * every column be treated as part of a wildcard select list.
   */
  protected static boolean processColumns(
      DataStore context, QueryPushdownAnalyzer queryContext,
      SqlCollection<SqlColumn> srcColumns,
      SqlTable srcTable,
      SqlCollection<SqlColumn> dstColumns,
      SqlCollection<SqlColumn> referencedColumns,
      Hashtable<String, String> aggregateRemap,
      SqlCollection<SqlColumn> aggregateColumns) throws Exception {
  List selectColumns = queryContext.getOperations(cdata.sql.OperationRank.SelectListItem);
  boolean selectedColumnsAreWildcard = false;
  for (SqlColumn selCol : srcColumns)
    if (StringUtil.equalText(selCol.getColumnName(), "*")) {
      selectedColumnsAreWildcard = true;
      break;
    }

    for (SqlColumn selCol : srcColumns) {
      boolean collectForFilter = true;
      // Compared by identity: a column that is itself one of the analyzer's select-list operations
      // is not recorded in referencedColumns.
      if (selectColumns != null)
        for (Object col : selectColumns)
          if (col == selCol) {
            collectForFilter = false;
            break;
          }

      if (!processColumn(
        context, queryContext,
        selCol,
        false, // wantCloneColumn
        aggregateRemap,
        srcTable,
        dstColumns,
        collectForFilter?referencedColumns:null,
        selectedColumnsAreWildcard,
        aggregateColumns))
        return false;
    }
    return true;
  }


  /*
   *  Process source select columns into a list of columns suitable for the destination statement.  The output is a map
   *  from source to destination columns.
   *
   *  @param [in]     srcColumns - The columns from the original select list
   *  @param [out]    dstColumns - The columns which can be added to the destination select list
   *  @param [in/out] referencedColumns - The columns already referenced; new aliased columns are added
   *  @param [in]     aggregateRemap
   */
  protected static Hashtable<SqlColumn, SqlColumn> buildColumnMap(
      DataStore context, QueryPushdownAnalyzer queryContext,
      SqlCollection<SqlColumn> srcColumns,
      SqlTable srcTable,
      SqlCollection<SqlColumn> dstColumns,
      SqlCollection<SqlColumn> referencedColumns,
      Hashtable<String, String> aggregateRemap,
      SqlCollection<SqlColumn> aggregateColumns) throws Exception {
    // TODO: should the map be (a) replacing existing functions in the select list where possible (i.e. if it is used
    // elsewhere besides the select list) or (b) adding columns only?

    // determine if we have a wildcard column, this mean *we cannot append columns when non-functions are present in the select-list*
    boolean selectedColumnsAreWildcard = false;
    // Looks for "*" among the referenced columns, not the source columns.
    for (SqlColumn selCol : referencedColumns)
      if (StringUtil.equalText(selCol.getColumnName(), "*")) {
        selectedColumnsAreWildcard = true;
        break;
      }

    // Entry j holds 1 plus the index of the last earlier equal column, with 0 meaning none. For A,
    // B, A, A, the pass for i=0 sets entries 2 and 3 to 1 and the pass for i=2 resets entry 3 to
    // 3, giving 0, 0, 1, 3.
    int[] columnsMappedToPreviousColumnsInOrder = new int[srcColumns.size()];
    for (int i = 0; i < srcColumns.size(); i++) {
      for (int j = i+1; j < srcColumns.size(); j++)
        if (expressionsEqual(srcColumns.get(i), srcColumns.get(j)))
          columnsMappedToPreviousColumnsInOrder[j] = i+1;
    }

    String[] columnAliases = new String[srcColumns.size()];

    for (int i = 0; i < srcColumns.size(); i++) {
      SqlColumn col = srcColumns.get(i);

      // A repeat copies the alias of its earlier twin, which is already set because indexes are
      // visited in order; in the example above, index 3 copies index 2, which copied index 0.
      if (columnsMappedToPreviousColumnsInOrder[i] > 0) {
        columnAliases[i] = columnAliases[columnsMappedToPreviousColumnsInOrder[i]-1];
        continue;
      }

      // referencedColumns grows as aliased copies are added below, so later columns are matched
      // against those as well.
      SqlColumn existingCol = findMatchingColumn(col, referencedColumns);
      String alias;
      if (existingCol == null) {
        // if the selected column expression already exists in the select-list, do not add it... secondly, if we have
        // * anywhere in non-function expressions, do not attempt to add anything
        if (!selectedColumnsAreWildcard || col instanceof SqlFormulaColumn) {
          // Add the column under a generated alias
          SqlColumn remap = aliasColumn(col);
          alias = remap.getAlias();
          // Passes wantCloneColumn true, so the aliased copy goes into referencedColumns and,
          // unless an aggregate remap applies, not into dstColumns. A failure leaves the column
          // unmapped.
          if (!processColumn(
            context, queryContext,
            remap,
            true, // wantCloneColumn
            aggregateRemap,
            srcTable,
            dstColumns,
            referencedColumns,
            selectedColumnsAreWildcard,
            aggregateColumns))
            alias = null;
        }
        else {
          // "*" is present: non-function columns are left unmapped
          alias = null;
        }
      }
      else
        alias = existingCol.getAlias();

      columnAliases[i] = alias;
    }

    Hashtable<SqlColumn, SqlColumn> columnMap = new Hashtable();

    for (int i = 0; i < srcColumns.size(); i++) {
      String alias = columnAliases[i];
      if (alias != null) {
        // Each mapped column becomes a table-less column whose name and alias are both the alias.
        // Columns with a null alias are left out of the map, so replaceColumns leaves them
        // unchanged.
        SqlGeneralColumn g = new SqlGeneralColumn(null, alias, alias, null, false);
        columnMap.put(srcColumns.get(i), g);
      }
    }

    return columnMap;
  }
}
