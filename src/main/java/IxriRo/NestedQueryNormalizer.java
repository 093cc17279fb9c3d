/*
 * Flattens subqueries used as tables in a SELECT into the enclosing query. rewrite recurses into
 * both sides of a union, then captures the outer clauses in a QueryParts holder. It flattens the
 * FROM table if that is a nested query, then walks the join chain from left to right, flattening
 * each nested join table that passes the checks. Each flattening goes through buildNestedTable,
 * which rewrites the held clauses against the child's columns, merges in the child's clauses and
 * returns the table that replaces the nested one. At the end the accumulated parts and the rebuilt
 * table chain are written back onto the statement. checkNormalizable and its helpers decide
 * whether a child query may be merged, and throw when it may not.
 */
package IxriRo;

import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;
import cdata.sql.IDataMetadata;
import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.List;

final class NestedQueryNormalizer
extends BaseStatementRewriter
{
	public NestedQueryNormalizer(final BaseStatementRewriter parent, final List<Exception> e)
	{
		super(parent, e);
	}
	
	/**
	 * Statements that are not queries are left untouched. For a union, each side is rewritten on
	 * its own and the union node itself is not changed.
	 */
	@Override
	public void rewrite(final SqlStatement curStmt, final IDataMetadata meta, final CteScope ctx)
      throws Exception
  {
    final NestedQueryNormalizer.QueryParts queryParts;
    if (!(curStmt instanceof SqlQueryStatement)) return;
    if (curStmt instanceof SqlSelectUnionStatement)
    {
      rewrite(((SqlSelectUnionStatement)curStmt).getLeft(), meta, ctx);
      rewrite(((SqlSelectUnionStatement)curStmt).getRight(), meta, ctx);
      return;
    }
    
    SqlQueryStatement oriQuery = (SqlQueryStatement)curStmt;
        
    final ScopeTracker scopeTracker = new ScopeTracker(this, errors, meta, ctx);
    scopeTracker.process(oriQuery);
    SqlTable oriTable = oriQuery.getTable();
    // A query without a FROM table, or one with a pivot, is returned unchanged.
    if (null == oriTable) return;
    if (null != oriTable.getPivot()) return;
    
    // The cast assumes any non-union query statement reaching here is a SqlSelectStatement. The
    // parts captured here are mutated by buildNestedTable and written back at the end of rewrite.
    queryParts = NestedQueryNormalizer.QueryParts.from((SqlSelectStatement)oriQuery);

    // Head of the rewritten table chain; if nothing gets flattened it stays the original table.
    SqlTable lastOriFlat = oriTable;
    
    // first form the "NestedQuery" table flat
    if (oriTable.isNestedQueryTable())
    {
    	// For the FROM table a failed check throws out of rewrite. Join tables below instead
    	// record the failure and are left as they are.
    	checkNormalizable(oriQuery, oriTable.getJoin(), oriTable.getQuery(), oriTable.getCrossApply());
    	
      // flatten it!
      if (oriTable.getQuery().getTable() == null)
        oriTable.getQuery().setTable(SqlTable.createBuilder("NO_TABLE_QUERY_TABLE").build());
        
      // A child without FROM has just received the placeholder table, so buildNestedTable can read
      // a catalog, schema and name from it without meeting a null table.
      lastOriFlat = buildNestedTable(queryParts, oriTable.getQuery(), oriTable.getAlias());
      // then add the joins
      if (oriTable.hasJoin())
      {
      	// resolve the join conditions against the flattened nested query
      	ExpressionColumnResolver joinColumnResolver = new ExpressionColumnResolver(SqlTable.createNestedQueryBuilder(oriTable.getQuery()).setAlias(oriTable.getAlias()).build());
      	
        // The outer table's joins are appended after the flattened table. Their conditions still
        // name the nested alias, so the loop below rewrites every join in the new chain through
        // joinColumnResolver and keeps each join's type, table and flags.
        lastOriFlat = ExpressionRewriter.addJoin(lastOriFlat, oriTable.getJoin().getTable(), oriTable.getJoin().getJoinType(), oriTable.getJoin().hasOuter(), oriTable.getJoin().isEach(), oriTable.getJoin().getCondition());
        // rewrite the conditions

        SqlTable curTable = lastOriFlat;
        
        while(curTable.hasJoin())
        {
          final SqlJoin curJoin = curTable.getJoin();
          
          SqlConditionNode reordered = (SqlConditionNode)ExpressionRewriter.rewriteExpression(curJoin.getCondition(), null, joinColumnResolver);
          lastOriFlat = ExpressionRewriter.replaceJoin(lastOriFlat, curJoin, new SqlJoin(curJoin.getJoinType(),
          																																curJoin.getTable(),
          																																reordered,
          																																curJoin.isEach(), curJoin.hasOuter()));
          
          // Advances along the chain; the loop ends at the last table, which has no join.
          curTable = curJoin.getTable();
        }
      }
    }

    SqlTable flatJoinTable;
    SqlJoin curOriJoin;
    
    // join tables are handled from the left to the right
    
    // handle nested table joins
    SqlTable curTable = lastOriFlat;
    // curTable steps one join to the right on each pass, and tables that are not nested queries
    // are skipped.
    while(curTable.hasJoin())
    {
      curOriJoin = curTable.getJoin();
      curTable = curOriJoin.getTable();
      
      if (!curTable.isNestedQueryTable()) continue;
      
      // Also only nested tables without joins and without where clauses can be flatten.
      if (!curOriJoin.getTable().getQuery().isJoinQuery()
      		&& curOriJoin.getTable().getQuery().getCriteria() == null)
      {
      	// Only nested join tables whose query has no joins and no WHERE reach this point. A failed
      	// check is added to errors and that join stays unflattened, while later joins are still
      	// tried.
      	boolean isNormalizePossible = true;
      	
      	try
      	{
      		checkNormalizable(oriQuery, curOriJoin, curOriJoin.getTable().getQuery(), null);
      	} catch(Exception e)
      	{
      		errors.add(e);
      		isNormalizePossible = false;
      	}
      	
      	if(isNormalizePossible)
      	{
          // The nested table's own trailing joins are reattached after its flattened replacement
          // so that later joins in the chain are not lost.
          flatJoinTable = buildNestedTable(queryParts, curTable.getQuery(), curOriJoin.getTable().getAlias());

          if (curTable.hasJoin())
            flatJoinTable = ExpressionRewriter.addJoin(flatJoinTable, curTable.getJoin().getTable(),
            																						curTable.getJoin().getJoinType(), curTable.getJoin().hasOuter(),
            																						curTable.getJoin().isEach(), curTable.getJoin().getCondition());
          // now we need to rewire the current join

          SqlConditionNode reordered = (SqlConditionNode)ExpressionRewriter.rewriteExpression(curOriJoin.getCondition(),
											                                                                       null, 
											                                                                       new ExpressionColumnResolver(
										                                                                            SqlTable.createNestedQueryBuilder(curTable.getQuery()).setAlias(curTable.getAlias()).build())
										                                                                       );

          // The join condition is rewritten against the nested query under the join table's alias,
          // and the join is swapped in the chain. Setting curTable to the flattened table lets the
          // loop continue through the joins just reattached.
          lastOriFlat = ExpressionRewriter.replaceJoin(lastOriFlat, curOriJoin, new SqlJoin(curOriJoin.getJoinType(),
          																																	flatJoinTable,
          																																	reordered,
          																																	curOriJoin.isEach(), curOriJoin.hasOuter()
          																																	));
          curTable = flatJoinTable;
      	}
      } // if can flatten 
    } // for each join

    // Writes every accumulated part back. GROUP BY keeps the statement's existing each-group-by
    // flag.
    oriQuery.setTable(lastOriFlat);
    oriQuery.setColumns(queryParts.columns);
    ((SqlSelectStatement)oriQuery).setHavingClause(queryParts.havingClause);
    oriQuery.setCriteria(queryParts.criteria);
    oriQuery.setOrderBy(queryParts.orderBy);
    ((SqlSelectStatement)oriQuery).setGroupByClause(queryParts.groupBy, oriQuery.getEachGroupBy());
    oriQuery.setLimitExpr(queryParts.limitExpr);
    oriQuery.setOffsetExpr(queryParts.offsetExpr);
  }


  /**
   * Merges childQuery, known in the outer query as childAlias, into the held outer parts and
   * returns the table that should stand where the nested query was. Outer expressions are
   * rewritten through upperColumnResolver, which resolves names against the child's select list.
   * The child's own expressions go through ParentAliasRewriter under childAlias.
   */
  private SqlTable buildNestedTable(final NestedQueryNormalizer.QueryParts oriQuery, final SqlQueryStatement childQuery, final String childAlias)
    throws Exception
  {
    // if the child query has an aggregation
    // we are not able to just and the upper criteria into
    // the where clause
    if (ColumnUtils.hasAggregate(childQuery.getColumns()))
    {
      // move them into the having clause
      oriQuery.havingClause = (SqlConditionNode)ExpressionRewriter.and(oriQuery.havingClause, oriQuery.criteria);
      // After this, the child's criteria ANDed in below form the whole WHERE, because the outer
      // criteria already moved into HAVING.
      oriQuery.criteria = null;
    }
    
    // The count is read once, which is enough because the loop only replaces entries in place.
    final int oriColCount = oriQuery.columns.size();
    
    // we must rewrite the condition again
    final ExpressionColumnResolver upperColumnResolver =
    	new ExpressionColumnResolver(SqlTable.createNestedQueryBuilder(childQuery).setAlias(childAlias).build());
    
    final ParentAliasRewriter childAliasResolver =
  		new ParentAliasRewriter(SqlTable.createNestedQueryBuilder(childQuery).setAlias(childAlias).build());
    
    // Wildcards are skipped, and so are columns qualified by a table alias other than childAlias.
    // Unqualified columns are always rewritten.
    for (int columnCounter = 0; columnCounter < oriColCount; columnCounter++)
    {
      SqlColumn originalColumnInSelectList = oriQuery.columns.get(columnCounter);
      if (originalColumnInSelectList instanceof SqlWildcardColumn) continue;
      
      if (null != originalColumnInSelectList.getTable())
      	// only rewrite those columns that referencing childAlias
      	if (!StringUtils.areEqual(originalColumnInSelectList.getTable().getAlias(), childAlias)) continue;
      
      final SqlColumn newColumnReplacement =
      	(SqlColumn)ExpressionRewriter.rewriteExpression(originalColumnInSelectList, null, upperColumnResolver);
      
      oriQuery.columns.set(columnCounter, newColumnReplacement);
    }
    
    // conditions: Upper condition only apply to the child query
    
    // but there may be nested cases, when the upper query still contains alias
    // referencing to the child query
    oriQuery.criteria = (SqlConditionNode)ExpressionRewriter.rewriteExpression(oriQuery.criteria, null, upperColumnResolver);
    // The outer criteria, already rewritten above, are ANDed with the child's criteria once the
    // child's alias references are resolved.
    oriQuery.criteria = (SqlConditionNode)ExpressionRewriter.and(oriQuery.criteria,
    		ExpressionRewriter.rewriteExpression(childQuery.getCriteria(), null, childAliasResolver));
    
    // HAVING clause, only for the select statement
    oriQuery.havingClause = (SqlConditionNode)ExpressionRewriter.rewriteExpression(oriQuery.havingClause, null, upperColumnResolver);
    // The child's HAVING is ANDed in after its alias references are rewritten.
    oriQuery.havingClause = (SqlConditionNode)ExpressionRewriter.and(oriQuery.havingClause,
    		ExpressionRewriter.rewriteExpression(((SqlSelectStatement)childQuery).getHavingClause(), null, childAliasResolver));
    
    // Rewrites the outer ORDER BY in place. An entry is rebuilt only when rewriting returns a
    // different object, keeping its direction and null ordering. An aliased column result is
    // rebuilt through SqlColumnBuilder with its alias set again.
    for (int columnCounter = 0; columnCounter < oriQuery.orderBy.size(); columnCounter++)
    {
    	SqlOrderSpec originalOrderSpec =
    		oriQuery.orderBy.get(columnCounter);
    	SqlExpression originalExpression = originalOrderSpec.getExpr();
    	
    	SqlExpression newExpression =
    		ExpressionRewriter.rewriteExpression(originalExpression, null, upperColumnResolver);
    	
    	if (newExpression != originalExpression)
      {
    		if (newExpression instanceof SqlColumn && ((SqlColumn)newExpression).hasAlias())
    			newExpression =	new SqlColumnBuilder().setColumn((SqlColumn)newExpression).setAlias(((SqlColumn)newExpression).getAlias(), false).build();
        
        final SqlOrderSpec newOrderSpec =
      		new SqlOrderSpec(newExpression, originalOrderSpec.getOrder(),
      				originalOrderSpec.isNullsFirst(), originalOrderSpec.hasNulls());
        
        oriQuery.orderBy.set(columnCounter, newOrderSpec);
      }
    }
    
    // The child's ORDER BY keys are appended after the outer ones, so they only break ties in the
    // outer ordering.
    for (int childOrderByCounter = 0; childOrderByCounter < childQuery.getOrderBy().size(); childOrderByCounter++)
    {
      final SqlOrderSpec origOrderSpec = childQuery.getOrderBy().get(childOrderByCounter);

      final SqlExpression newOrderSpecExpr = ExpressionRewriter.rewriteExpression(origOrderSpec.getExpr(), null,
      																																						childAliasResolver);
      SqlOrderSpec newOrderSpec = origOrderSpec;
      if (newOrderSpecExpr != origOrderSpec.getExpr())
        newOrderSpec = new SqlOrderSpec(newOrderSpecExpr, origOrderSpec.getOrder(),
        		origOrderSpec.isNullsFirst(), origOrderSpec.hasNulls());

      oriQuery.orderBy.add(newOrderSpec);
    }

    // group by
    for (int groupByCounter = 0; groupByCounter < oriQuery.groupBy.size(); groupByCounter++)
    {
    	SqlExpression originalGroupByExpression =
    		oriQuery.groupBy.get(groupByCounter);
    	
    	SqlExpression newGroupByExpression =
        ExpressionRewriter.rewriteExpression(originalGroupByExpression, null, upperColumnResolver);
    	
      // Only changed expressions are stored, using the same alias handling as the ORDER BY loop
      // above.
      if (newGroupByExpression != originalGroupByExpression)
      {
      	if (newGroupByExpression instanceof SqlColumn
          	&& ((SqlColumn)newGroupByExpression).hasAlias())
        	oriQuery.groupBy.set(groupByCounter,
        			new SqlColumnBuilder().setColumn((SqlColumn)newGroupByExpression)
        				.setAlias(((SqlColumn)newGroupByExpression).getAlias(), false).build());
        else
        	oriQuery.groupBy.set(groupByCounter, newGroupByExpression);
      }
    }
    
    // group by child
    for (SqlExpression originalGroupBy : childQuery.getGroupBy())
    	oriQuery.groupBy.add(ExpressionRewriter.rewriteExpression(originalGroupBy, null, childAliasResolver));

    // limit offset
    if (childQuery.getLimitExpr() != null)
      oriQuery.limitExpr = childQuery.getLimitExpr();

    // A child limit or offset replaces the outer one. checkNormalizable, run before each call,
    // rejects the case where both the outer query and the child set a limit or offset.
    if (childQuery.getOffsetExpr() != null)
      oriQuery.offsetExpr = childQuery.getOffsetExpr();

    SqlTable lastChildTable;
    // A child with joins or cross apply gives back its own table, join chain included. Otherwise a
    // copy of its single table is built under childAlias with no join. Example: for "SELECT c FROM
    // (SELECT a AS c FROM t) x", the result is table t aliased x.
    if (childQuery.getJoins().size() > 0 || childQuery.isCrossApply())
      lastChildTable = childQuery.getTable();
    else
      lastChildTable =
        SqlTable.createBuilder(childQuery.getTable().getCatalog(), childQuery.getTable().getSchema(),
        		childQuery.getTable().getName())
        		.setAlias(childAlias)
            .setJoin(null)
            .setNestedJoin(childQuery.getTable().getNestedJoin())
            .setQuery(childQuery.getTable().getQuery())
            .setTableValueFunction(childQuery.getTable().getTableValueFunction())
            .setCrossApply(childQuery.getTable().getCrossApply())
            .setPivot(childQuery.getTable().getPivot())
            .build();

    return lastChildTable;
  }

  /**
   * Mutable holder for the outer query's clauses while nested tables are merged into them.
   */
  static class QueryParts
  {
    public SqlCollection<SqlColumn> columns;
    public SqlCollection<SqlExpression> groupBy;
    public SqlConditionNode criteria;
    public SqlExpression limitExpr;
    public SqlExpression offsetExpr;
    public SqlCollection<SqlOrderSpec> orderBy;
    public SqlConditionNode havingClause;

    public static NestedQueryNormalizer.QueryParts from(SqlSelectStatement selQuStmt)
    {
      NestedQueryNormalizer.QueryParts queryParts = new NestedQueryNormalizer.QueryParts();
      queryParts.columns = selQuStmt.getColumns();
      queryParts.groupBy = selQuStmt.getGroupBy();
      queryParts.orderBy = selQuStmt.getOrderBy();
      queryParts.criteria = selQuStmt.getCriteria();
      queryParts.havingClause = selQuStmt.getHavingClause();
      queryParts.limitExpr = selQuStmt.getLimitExpr();
      queryParts.offsetExpr = selQuStmt.getOffsetExpr();
      return queryParts;
    }
  }
  
  /**
   * Rejects a child that has a subquery column, or whose columns refer to sibling aliases while
   * the outer query groups. It also rejects a child with a limit or offset when the outer query
   * joins, aggregates or groups, and a child with WHERE or HAVING when the outer query has joins.
   * upperHasNoGroupBy receives noAggregation, which is true only without both aggregates and GROUP
   * BY.
   */
  private static boolean isFlattenable(final SqlQueryStatement upperQuery, final SqlQueryStatement childQuery,
  		final boolean upperHasNoGroupBy)
  {
    final SqlSelectStatement childSelectQuery = (SqlSelectStatement)childQuery;

    boolean detectSubQueryColumns = false;
    for (SqlColumn column : childSelectQuery.getColumns())
      if (column instanceof SqlSubQueryColumn)
      {
        detectSubQueryColumns = true;
        break;
      }

    boolean detectSelectAlias = false;
    if (referencesAnyAlias(childSelectQuery.getColumns()) && 0 < upperQuery.getGroupBy().size())
      detectSelectAlias = true;

    boolean detectOffsetLimitExpr = (null != childSelectQuery.getLimitExpr() || null != childSelectQuery.getOffsetExpr())
    																&& (upperQuery.isJoinQuery() || !upperHasNoGroupBy);

    boolean noConditionDetected = 0 == upperQuery.getJoins().size() || (null == childSelectQuery.getCriteria() && null == childSelectQuery.getHavingClause());

    return noConditionDetected
					  && !detectOffsetLimitExpr
					  && !detectSubQueryColumns
					  && !detectSelectAlias;
  }
  
  /**
   * True as soon as any formula column carries an OVER clause.
   */
  private static boolean hasOverClause(final SqlCollection<SqlColumn> columns)
  {
    for (SqlColumn e : columns)
    	if (e instanceof SqlFormulaColumn && ((SqlFormulaColumn)e).getOverClause() != null)
    		return true;
    
    return false;
  }

  /**
   * Returns normally only when every condition below holds; otherwise it throws a driver exception
   * built from an error record. childQueryAlias is the join that leads to the child, or null for
   * the FROM table.
   */
  private static void checkNormalizable(final SqlQueryStatement srcQuery, final SqlJoin childQueryAlias,
  		final SqlQueryStatement childQuery, final SqlCrossApply childQueryCrossApply) throws Exception
  {
    final boolean selectQueryTypeIsValid = childQuery instanceof SqlSelectStatement;
    // An EXISTS condition counts as no WHERE.
    final boolean whereClauseIsNull = (srcQuery.getCriteria() == null || srcQuery.getCriteria() instanceof SqlConditionExists);
    
    final boolean childHasNoJoin = (0 == childQuery.getJoins().size());
    final boolean upperHasNoJoin = !(srcQuery.getTable().hasJoin());
    
    // Joins are allowed on at most one side, the outer query or the child.
    final boolean joinIsValid = childHasNoJoin || upperHasNoJoin;
    // Blocks LEFT, RIGHT and FULL joins to a child that has computed columns.
    final boolean isOuterAndColumnsAreInnerJoin =
    	childQueryAlias != null &&
    	(childQueryAlias.getJoinType() == JoinType.LEFT
    	|| childQueryAlias.getJoinType() == JoinType.RIGHT
    	|| childQueryAlias.getJoinType() == JoinType.FULL)
    	&&
    	ColumnUtils.hasComputedColumns(childQuery.getColumns());

    final boolean noAggregation =
    	(!ColumnUtils.hasAggregate(srcQuery.getColumns()) && 0 == srcQuery.getGroupBy().size());
    final boolean childHasNoAggregation = (!ColumnUtils.hasAggregate(childQuery.getColumns())) && (0 == childQuery.getGroupBy().size());
    
    final boolean noWindowFunction = (!hasOverClause(childQuery.getColumns()));
    
    final boolean noWithClause = !(childQuery.getWithClause() != null && childQuery.getWithClause().size() > 0);
    
    final boolean noCrossApply = (childQueryCrossApply == null);

    
    // The child query may select "*" only as its
    // single column and without joins
    final boolean asterisk = (childQuery.isAsteriskQuery() && (!childQuery.isAsteriskQuery() || childQuery.isJoinQuery() || childQuery.getColumns().size() != 1));
    
    final boolean offsetLimits =
    	((srcQuery.getOffsetExpr() != null || srcQuery.getLimitExpr() != null)
    	&& (childQuery.getOffsetExpr() != null || childQuery.getLimitExpr() != null));
    
    final boolean distinct = childQuery.isDistinct();
    
    // The placeholder table set by rewrite counts as no FROM.
    final boolean hasFrom = (null != childQuery.getTable()) && !StringUtils.areEqual("NO_TABLE_QUERY_TABLE", childQuery.getTableName());
    
    final boolean allowNoExpressionToJoins =
    	upperHasNoJoin
    	&& noAggregation
    	&& whereClauseIsNull;
    // The child must have a real FROM, unless the outer query has no join, no aggregation and no
    // WHERE.
    final boolean upperWithoutJoinCondition = hasFrom
    																					      || allowNoExpressionToJoins;
    
    boolean singleTable = true;
    if (childQuery instanceof SqlSelectStatement)
    	singleTable = ((SqlSelectStatement)childQuery).getTables().size() <= 1;
    
    // False only when both sides aggregate, or when only the child aggregates while the outer
    // query has a join or a WHERE.
    boolean upperWithoutExpressionOnColumns = false;
    if (noAggregation && childHasNoAggregation)
    	upperWithoutExpressionOnColumns = true;
    else if (noAggregation)
    {
      if (upperHasNoJoin && whereClauseIsNull)
      	upperWithoutExpressionOnColumns = true;
    }
    else if (childHasNoAggregation)
    	upperWithoutExpressionOnColumns = true;

    // ORDER BY may appear on one side only.
    final boolean orderByIsValid = (srcQuery.getOrderBy() == null || srcQuery.getOrderBy().size() == 0 || childQuery.getOrderBy() == null
    																||	childQuery.getOrderBy().size() == 0);

    if (!(childQuery instanceof SqlSelectUnionStatement)
    		&& isFlattenable(srcQuery, childQuery, noAggregation)
    		&& selectQueryTypeIsValid && joinIsValid
    		&& upperWithoutExpressionOnColumns && !offsetLimits && singleTable && !distinct && !asterisk
    		&& upperWithoutJoinCondition && !isOuterAndColumnsAreInnerJoin && noWindowFunction
    		&& orderByIsValid && noWithClause && noCrossApply) return;

    // The message embeds the outer statement's text.
    throw ErrorFactory.toDriverException(new ErrorRecord.Builder()
    		.withCode(0)
    		.withSource(ErrorSource.SQL)
    		.withMessage("Normalization is not supported for the SQL statement '{0}'.", srcQuery.toString())
    		.withProperty("exception.code", "Normalization No Support Exception")
    		.build());
  }
  
  /**
   * Collects the aliases of all columns, then reports whether any column refers to one of them.
   */
  private static boolean referencesAnyAlias(final SqlCollection<SqlColumn> selOrFormCols)
  {
  	final ArrayList<String> listOfAliases = new ArrayList<String>();

    for (SqlColumn c : selOrFormCols)
    	if (c.hasAlias()) listOfAliases.add(c.getAlias());

    for (SqlColumn c : selOrFormCols)
    	if (referencesAlias(listOfAliases, c)) return true;

    return false;
  }

  /**
   * Recurses through formula parameters and both sides of conditions and criteria. A general
   * column counts only when it has no alias of its own and its getAlias value equals a collected
   * alias.
   */
  private static boolean referencesAlias(final ArrayList<String> listOfAliases, final SqlExpression expression)
  {
    if (expression instanceof SqlFormulaColumn)
    {
    	final SqlFormulaColumn column = (SqlFormulaColumn)expression;
    	
      for (SqlExpression sqlExpression : column.getParameters())
        if (referencesAlias(listOfAliases, sqlExpression)) return true;
    }
    else if (expression instanceof SqlCondition)
    {
      final SqlCondition column = (SqlCondition)expression;
      if (referencesAlias(listOfAliases, column.getLeft())) return true;
      if (referencesAlias(listOfAliases, column.getRight())) return true;
    }
    else if (expression instanceof SqlCriteria)
    {
      final SqlCriteria column = (SqlCriteria)expression;
      if (referencesAlias(listOfAliases, column.getLeft())) return true;
      if (referencesAlias(listOfAliases, column.getRight())) return true;
    }
    else if (expression instanceof SqlGeneralColumn)
    {
      final SqlGeneralColumn column = (SqlGeneralColumn)expression;
      
      if (column.hasAlias()) return false;
      
      for (String alias : listOfAliases)
        if (StringUtils.areEqual(alias, column.getAlias())) return true;
    }
    
    return false;
  }
}
