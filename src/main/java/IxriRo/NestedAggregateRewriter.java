/*
 * Decides whether a formula column contains aggregate calls below its top level and, if so,
 * supplies the general columns and nested aggregates found in it. Both overridden hooks build a
 * fresh AggregateVisitor, run it over the formula through the SqlModifier traversal and read the
 * two collections it fills, so no state is kept between calls.
 */
package IxriRo;

import cdata.sql.IFunction;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

public class NestedAggregateRewriter extends AbstractFormulaRewriter
{
  public NestedAggregateRewriter(QueryPushdownAnalyzer pushdownContext)
  {
    super(pushdownContext);
  }

  @Override
  protected boolean shouldRewrite(QueryPushdownAnalyzer pushdownContext, SqlFormulaColumn fc) throws Exception
  {
    // True only when at least one nested aggregate was found; general columns alone do not make
    // the formula a rewrite candidate.
    NestedAggregateRewriter.AggregateVisitor av = new NestedAggregateRewriter.AggregateVisitor(pushdownContext);
    av.analyze(fc);
    return !av.getAggregateColumns().isEmpty();
  }

  @Override
  protected SqlCollection<SqlColumn> getFormulaColumns(QueryPushdownAnalyzer pushdownContext, SqlTable table, SqlFormulaColumn formula) throws Exception
  {
    NestedAggregateRewriter.AggregateVisitor av = new NestedAggregateRewriter.AggregateVisitor(pushdownContext);
    av.analyze(formula);
    SqlCollection aggregates = av.getAggregateColumns();
    SqlCollection general = av.getGeneralColumns();
    // General columns come first, then the nested aggregates, each in the order the traversal met
    // them.
    SqlCollection result = new SqlCollection();
    if (!general.isEmpty()) {
      result.addAll(general);
    }
    result.addAll(aggregates);
    return result;
  }

  class AggregateVisitor extends SqlModifier
  {
    /**
     * analyze resets depth but never clears either collection, so each visitor analyzes one
     * formula.
     */
    private final SqlCollection<SqlColumn> aggregateColumns = new SqlCollection();
    private final SqlCollection<SqlColumn> generalColumns = new SqlCollection();
    private final QueryPushdownAnalyzer context;
    /**
     * Counts every modifyColumn call and is never decremented, so it equals 1 only on the first
     * visit, which is the analyzed formula itself.
     */
    private int depth;

    public AggregateVisitor(QueryPushdownAnalyzer context)
    {
      this.context = context;
    }

    public void analyze(SqlFormulaColumn formula) throws Exception
    {
      this.depth = 0;
      modifyColumn(formula);
    }

    public SqlCollection<SqlColumn> getAggregateColumns() {
      return this.aggregateColumns;
    }

    public SqlCollection<SqlColumn> getGeneralColumns() {
      return this.generalColumns;
    }

    @Override
    protected boolean modifyStatementWithContext(SqlStatement statement) throws Exception {
      return true;
    }

    @Override
    protected SqlExpression modifyExpression(SqlExpression expr) throws Exception
    {
      // Value expressions are returned unchanged and are not passed to the base modifier.
      if ((expr instanceof SqlValueExpression)) {
        return expr;
      }
      return super.modifyExpression(expr);
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception
    {
      // Aggregates, subqueries and general columns are returned without calling
      // super.modifyColumn; only other columns go on to the base traversal. Example: a formula
      // that is itself an aggregate reaches depth 1, is not collected and is not passed on, so
      // both collections stay empty and shouldRewrite returns false.
      this.depth += 1;
      if ((column instanceof SqlSubQueryColumn))
      {
        return column;
      }
      if ((column instanceof SqlFormulaColumn)) {
        SqlFormulaColumn fc = (SqlFormulaColumn)column;
        // A column whose function does not resolve, or resolves to a non-aggregate, falls through
        // to the base traversal.
        IFunction fx = PushdownStrategy.resolveFunction(fc, this.context);
        if ((fx != null) && (fx.isAggregateFunction())) {
          // only aggregates nested inside the analyzed formula are collected
          if (depth > 1)
            aggregateColumns.add(column);
          return column;
        } 
      }
      else if ((column instanceof SqlGeneralColumn)) {
        // General columns are collected at any depth below the formula and are not passed on to
        // the base traversal.
        this.generalColumns.add(column);
        return column;
      }
       return super.modifyColumn(column);
    }
  }
}
