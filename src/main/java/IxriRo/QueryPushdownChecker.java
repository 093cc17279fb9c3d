/*
 * Decides whether a statement can be answered as a plain read of a metadata table by answering the
 * is*Supported hooks of PushdownEvaluator. Only general and wildcard columns and metadata tables
 * pass; every other clause hook returns false. isTableSupported records two flags as a side
 * effect: noTables is cleared once any table is checked, and usesTable is set once a metadata
 * table is seen. canExecute runs the base check first and then passes both flags, the result given
 * to the constructor and the base verdict to MetaQueryEvaluation.
 */
package IxriRo;

import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IFunctionResolver;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

/**
 * Accepts only general columns (and *) and known tables; every other clause kind is refused.
 */
class QueryPushdownChecker extends PushdownEvaluator {
  /**
   * Given at construction and passed on unchanged to each MetaQueryEvaluation.
   */
  IQueryEvaluationResult result;
  private boolean usesTable;
  /**
   * Stays true until isTableSupported is called for any table, including a joined one.
   */
  private boolean noTables = true;

  QueryPushdownChecker(IQueryEvaluationResult result) {
    this.result = result;
  }

  @Override
  public IQueryEvaluationResult canExecute(IDataStatement statement) throws
      Exception {
    // The base check runs before the flags are read, so they hold whatever isTableSupported
    // recorded during it.
    IQueryEvaluationResult result = super.canExecute(statement);
    return new MetaQueryEvaluation(this.result, result, usesTable, noTables);
  }

  /** A WHERE is refused whole (Full criteria mode), so the metadata table is read unfiltered and the engine filters it. */
  @Override
  public void setConnection(IDataConnection connection) {
    super.setConnection(connection);
    criteriaCapability = FULL_MODE;
  }

  @Override
  protected boolean isColumnSupported(SqlColumn sqlColumn,
                                      IFunctionResolver functionResolver) {
    return sqlColumn instanceof SqlGeneralColumn || sqlColumn instanceof SqlWildcardColumn;
  }

  @Override
  protected boolean isTableSupported(SqlTable table) {
    noTables = false;
    // A null or non-metadata table returns false but has still cleared noTables.
    boolean supported = table != null
        && DataTypes.isMetadataTable(table.getCatalog(), table.getSchema(),
                              table.getName());
    if (supported)
      usesTable = true;

    return supported;
  }

  @Override
  protected boolean isExpressionSupported(SqlExpression sqlExpression,
                                          IFunctionResolver functionResolver) {
    return false;
  }

  @Override
  protected boolean isLimitSupported(SqlExpression sqlExpression) {
    return false;
  }

  @Override
  protected boolean isOffsetSupported(SqlExpression sqlExpression) {
    return false;
  }

  @Override
  protected boolean isGroupingSupported(SqlExpression groupingExpr,
                                        IFunctionResolver functionResolver) {
    return false;
  }

  @Override
  protected boolean isHavingSupported(SqlConditionNode conditionNode,
                                         IFunctionResolver functionResolver) {
    return false;
  }

  @Override
  protected boolean isJoinSupported(SqlJoin join,
                                    IFunctionResolver functionResolver) {
    // Called only to record the flags for the joined table; the join itself is always refused.
    isTableSupported(join.getTable());
    return false;
  }

  @Override
  protected boolean isOrderSpecSupported(SqlOrderSpec orderSpec,
                                         IFunctionResolver functionResolver) {
    return false;
  }

  @Override
  protected boolean isUnionSupported(SqlSelectUnionStatement union) {
    return false;
  }
}
