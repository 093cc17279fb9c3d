/*
 * Builds and rewrites SQL syntax trees from the cdata.sql model. The rewrite helpers construct new
 * nodes instead of altering the given ones. They rebuild a node only when some child came back as
 * a different object, so an unchanged subtree returns as the same reference and callers can detect
 * change by reference comparison. Other helpers combine conditions with a logical operator and
 * append or swap joins at the end of a table's join chain. They also classify filters as
 * column-to-column join predicates, split AND chains into such predicates and leftovers, and check
 * whether a statement names a common table expression visible in a CteScope chain.
 */
package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.JoinType;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlOverClause;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;

final public class ExpressionRewriter {
	/**
	 * Options handed to SqlUtilities.getTables by referencesCte when it collects the tables a
	 * statement names.
	 */
	public static final SqlOptions defaultScope = new SqlOptions(true);

	/**
	 * With both expressions present the result is futureExpr AND existingExpr; otherwise it is
	 * whichever one is non-null, or null when both are null. This lets a filter be grown starting
	 * from nothing.
	 */
	public static SqlExpression and(SqlExpression futureExpr, SqlExpression existingExpr){
		if(futureExpr!=null&&existingExpr!=null){
			return new SqlCondition(futureExpr,SqlLogicalOperator.And,existingExpr);
		}
		else if(futureExpr!=null)
			return futureExpr;
		else{
			return existingExpr;
		}
	}
	/**
	 * Uses the same null handling as and, but with the caller's operator; for example, combine(a,
	 * null, Or) returns a itself rather than wrapping it.
	 */
	public static SqlExpression combine(SqlExpression expr1, SqlExpression expr2, SqlLogicalOperator logicOp){
		if(expr1!=null&&expr2!=null){
			return new SqlCondition(expr1,logicOp,expr2);
		}
		else if(expr1!=null)
			return expr1;
		else{
			return expr2;
		}
	}
	/**
	 * Recurses through each table's join target until it reaches a table with no join, and
	 * attaches the new SqlJoin there. On the way back up it rebuilds every table, copying its name
	 * parts, alias, nested join, query, table-valued function, cross apply and pivot. For A JOIN
	 * B, adding C yields a new A joined to a new B that is joined to C. table must be non-null.
	 */
	public static SqlTable addJoin(SqlTable table, SqlTable newTable, JoinType joinType, boolean outer, boolean each, SqlConditionNode on){
		if(table.getJoin()!=null){
			SqlJoin j = table.getJoin();
			SqlTable newJoinedTable = addJoin(j.getTable(), newTable, joinType, outer, each, on);
			// This level keeps its own join type, condition and flags; only its target table is
			// swapped for the rebuilt one.
			SqlJoin newJoin = new SqlJoin(j.getJoinType(),newJoinedTable,j.getCondition(),j.isEach(),j.hasOuter());
			return SqlTable.createBuilder(table.getCatalog(),table.getSchema(),table.getName()).setAlias(table.getAlias()).setJoin(newJoin).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
		}
		else{
			SqlJoin join = new SqlJoin(joinType,newTable,on,each,outer);
			return SqlTable.createBuilder(table.getCatalog(),table.getSchema(),table.getName()).setAlias(table.getAlias()).setJoin(join).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
		}
	}
	/**
	 * Substitutes replace for the join equal to j along the chain and rebuilds the tables above
	 * it. A null table, a null j or no match returns the given table unchanged.
	 */
	public static SqlTable replaceJoin(SqlTable table, SqlJoin j, SqlJoin replace){
		if(null==table)return table;
		if(null==j)return table;

		if(j.equals(table.getJoin()))
			return SqlTable.createBuilder(table.getCatalog(),table.getSchema(),table.getName()).setAlias(table.getAlias()).setJoin(replace).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
		else if(table.getJoin()!=null){
			SqlJoin existing = table.getJoin();
			SqlTable existingTable = existing.getTable();
			SqlTable newTable = replaceJoin(existingTable,j,replace);
			// The recursive call returns the very same object when nothing matched below, so this
			// reference test avoids copying in that case.
			if(newTable!=existingTable){
				return SqlTable.createBuilder(table.getCatalog(),table.getSchema(),table.getName()).setAlias(table.getAlias()).setJoin(new SqlJoin(existing.getJoinType(),newTable,existing.getCondition(),existing.isEach(),existing.hasOuter())).setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery()).setTableValueFunction(table.getTableValueFunction()).setCrossApply(table.getCrossApply()).setPivot(table.getPivot()).build();
			}
		}
		return table;
	}
	/**
	 * The rewriter gets the first chance at each node, top down, and a node it accepts is returned
	 * without visiting its children. Otherwise the children are rewritten with this node as their
	 * parent, and the node is rebuilt only if a child changed.
	 */
	public static SqlExpression rewriteExpression(SqlExpression expr, SqlExpression parent, ExpressionNodeRewriter rewriter){
		if(rewriter.canRewrite(expr,parent)){
			return rewriter.rewrite(expr,parent);
		}
		else if(expr instanceof SqlCondition){

			SqlExpression left = ((SqlCondition)expr).getLeft();
			SqlExpression right = ((SqlCondition)expr).getRight();
			left = rewriteExpression(left,expr,rewriter);
			right = rewriteExpression(right,expr,rewriter);
			if(left!=((SqlCondition)expr).getLeft()||right!=((SqlCondition)expr).getRight()){
				return new SqlCondition(left,((SqlCondition)expr).getLogicOp(),right);
			}
			else
				return expr;
		}
		else if(expr instanceof SqlConditionInSelect){
			// Only the tested expression is visited; the subquery on the right is kept as is.
			SqlExpression left = ((SqlConditionInSelect)expr).getLeft();
			left = rewriteExpression(left,expr,rewriter);
			if(left!=((SqlConditionInSelect)expr).getLeft()){
				return new SqlConditionInSelect(left,((SqlConditionInSelect)expr).getRightQuery(),((SqlConditionInSelect)expr).isAll(), ((SqlConditionInSelect) expr).getOperator());
			}
			else
				return expr;
		}
		else if(expr instanceof SqlConditionExists){
			// An EXISTS subquery is never descended into, so its node changes only if the rewriter
			// accepts the node itself.
			if(rewriter.canRewrite(expr,parent)){
				return rewriter.rewrite(expr,parent);
			}
			else{
				return expr;
			}
		}
		else if(expr instanceof SqlConditionNot){
			SqlExpression e = ((SqlConditionNot)expr).getCondition();
			e = rewriteExpression(e,expr,rewriter);
			if(e!=((SqlConditionNot)expr).getCondition()){
				return new SqlConditionNot(e);
			}
			else
				return expr;
		}
		else if(expr instanceof SqlCriteria){
			SqlExpression left = ((SqlCriteria)expr).getLeft();
			SqlExpression right = ((SqlCriteria)expr).getRight();
			SqlExpression newLeft = rewriteExpression(left,expr,rewriter);
			SqlExpression newRight = rewriteExpression(right,expr, rewriter);
			if(newLeft!=((SqlCriteria)expr).getLeft()||newRight!=((SqlCriteria)expr).getRight()){
				return new SqlCriteria(newLeft,((SqlCriteria)expr).getOperator(), ((SqlCriteria) expr).getCustomOp(),newRight,((SqlCriteria)expr).getEscape());
			}
			else
				return expr;
		}
		else if(expr instanceof SqlFormulaColumn){
			SqlFormulaColumn s = (SqlFormulaColumn)expr;
			s = rewriteFormulaColumn(s,rewriter);
			return s;

		}
		else if(expr instanceof SqlOperationColumn){
			SqlOperationColumn operationColumn = (SqlOperationColumn)expr;
			// The wrapped operation is visited with the column as its parent; a replacement column
			// keeps the alias and the hasAlias flag.
			SqlExpression newExpr = rewriteOperation((SqlOperationExpression) operationColumn.getExpr(),expr,rewriter);
			if(newExpr!=operationColumn.getExpr()){
				operationColumn = new SqlOperationColumn(operationColumn.getAlias(),(SqlOperationExpression)newExpr,operationColumn.hasAlias());
				return operationColumn;
			}
			else{
				return expr;
			}
		}
		else if(expr instanceof SqlOperationExpression){
			return rewriteOperation((SqlOperationExpression) expr, parent, rewriter);
		}
		else if(expr instanceof SqlWildcardColumn || expr instanceof SqlConstantColumn || expr instanceof SqlSubQueryColumn){
			return expr;
		}
		else
			return expr;
	}

	/**
	 * Rewrites each parameter, then each ORDER BY and PARTITION BY expression of any OVER clause,
	 * all with the formula column as their parent. A new column is built only if something
	 * changed, and an analytic column keeps its null policy.
	 */
	private static SqlFormulaColumn rewriteFormulaColumn(SqlFormulaColumn s, ExpressionNodeRewriter rewriter) {
		SqlCollection<SqlExpression> parms = new SqlCollection<SqlExpression>();
		boolean found = false;
		for (SqlExpression expr : s.getParameters()) {
			SqlExpression newExpr = rewriteExpression(expr, s, rewriter);
			parms.add(newExpr);
			if (newExpr != expr)
				found = true;
		}

		SqlOverClause oc = s.getOverClause();
		if (oc != null) {
			boolean foundInArrays = false;
			SqlCollection<SqlOrderSpec> orderClause = oc.getOrderClause();
			SqlCollection<SqlOrderSpec> newOrderClause  = new SqlCollection<SqlOrderSpec>();
			if (orderClause != null) {
				for (SqlOrderSpec spec : orderClause) {
					SqlExpression specExpr = spec.getExpr();
					SqlExpression newExpr = rewriteExpression(specExpr, s, rewriter);
					newOrderClause.add(new SqlOrderSpec(newExpr, spec.getOrder(), spec.isNullsFirst(), spec.hasNulls()));
					if (newExpr != specExpr)
						foundInArrays = true;
				}
			}
			SqlCollection<SqlExpression> partitionClause = oc.getPartitionClause();
			SqlCollection<SqlExpression> newPartitionClause = new SqlCollection<SqlExpression>();

			if (partitionClause != null) {
				for (SqlExpression expr : partitionClause) {
					SqlExpression newExpr = rewriteExpression(expr, s, rewriter);
					newPartitionClause.add(newExpr);
					if (newExpr != expr)
						foundInArrays = true;
				}
			}
			// Once any window expression has changed, a fresh OVER clause is built from the
			// collected lists while the frame clause is reused. An order or partition clause that
			// was null comes out as an empty array.
			if (foundInArrays) {
				found = true;
				oc = new SqlOverClause(newPartitionClause.toArray(new SqlExpression[newPartitionClause
				        .size()]), newOrderClause
				        .toArray(new SqlOrderSpec[newOrderClause.size()]), oc.getFrameClause());
			}
		}

		if (found) {
			if(s instanceof SqlAnalyticFormulaColumn){
				SqlAnalyticFormulaColumn a = (SqlAnalyticFormulaColumn)s;
				s = new SqlAnalyticFormulaColumn(a.getColumnName(), a.getAlias(), parms, a.hasAlias(), oc, a.getNullPolicy());
			}
			else{
				s = new SqlFormulaColumn(s.getColumnName(), s.getAlias(), parms, s
					.hasAlias(), oc);
			}
		}

		return s;
	}

	/**
	 * Both operands are rewritten with the operation as their parent; the parent argument is not
	 * used here.
	 */
	private static SqlExpression rewriteOperation(SqlOperationExpression expr, SqlExpression parent, ExpressionNodeRewriter rewriter) {

		SqlExpression left =expr.getLeft();
		SqlExpression right = expr.getRight();

		left = rewriteExpression(left, expr, rewriter);
		right = rewriteExpression(right, expr, rewriter);

		if(left!=expr.getLeft()||right!=expr.getRight()){
			return new SqlOperationExpression(expr.getOperator(), left, right);
		}
		else
			return expr;
	}
	/**
	 * Tests neighbouring pairs (0,1), (1,2) and so on, stopping at the first pair isJoinable
	 * rejects. With fewer than two sources the loop never runs and the result is true.
	 */
	public static boolean allTablesJoinable(SqlConditionNode filter, final SqlCollection<SqlTable> sources){
		int i = 0;
		boolean joinable = true;
		while(i+1<sources.size()){
			joinable = isJoinable(filter,sources.get(i),sources.get(i+1));
			i++;
			if(joinable==false){
				break;
			}
		}
		return joinable;
	}
	/**
	 * An AND condition is joinable if either operand that passes isColumnEquality is joinable on
	 * its own, with the left operand tried first. OR conditions and other node types give false.
	 */
	public static boolean isJoinable(SqlConditionNode filter, SqlTable left, SqlTable right){
		boolean result = false;
		//filter is either a SqlCondition or a SqlCriteria
		if(filter instanceof SqlCondition){
			SqlCondition cond = (SqlCondition)filter;
			if(cond.getLogicOp()==SqlLogicalOperator.And){
				SqlExpression leftExpr = cond.getLeft();
				SqlExpression rightExpr = cond.getRight();
				if(leftExpr instanceof SqlConditionNode&& isColumnEquality((SqlConditionNode)leftExpr)){
					result = isJoinable((SqlConditionNode) leftExpr,left,right);
				}
				if(result==false&&rightExpr instanceof SqlConditionNode&& isColumnEquality((SqlConditionNode)rightExpr)){
					result = isJoinable((SqlConditionNode) rightExpr,left,right);
				}
			}
		}
		else if(filter instanceof SqlCriteria){
			// Two simple tables must be the tables named by the criterion's columns, in either
			// order. When a side is not a simple table it must be a nested query table, and then
			// no alias check is made.
			if(isColumnEquality(filter)){
				if(SqlUtilities.isSimpleTable(left)&&SqlUtilities.isSimpleTable(right)){
					if(matchesAliases(((SqlCriteria)filter),left.getAlias(),right.getAlias())){
						result = true;
					}

				}
				else if(SqlUtilities.isSimpleTable(left)){
					if(right.isNestedQueryTable()){
						result = true;
					}
				}
				else if(SqlUtilities.isSimpleTable(right)){
					if(left.isNestedQueryTable()){
						result = true;
					}
				}
				else{
					if(left.isNestedQueryTable() && right.isNestedQueryTable()){
						result = true;
					}

				}

			}
		}

		return result;
	}

	/**
	 * Compares the aliases of both columns' tables with StringUtils.identifiersMatch, straight or
	 * swapped. Both sides must be SqlColumn or the casts throw, and a column without a table never
	 * matches.
	 */
	public static boolean matchesAliases(SqlCriteria criteria, String left, String right){
		boolean result = false;
		SqlColumn leftExpr = (SqlColumn)criteria.getLeft();
		SqlColumn rightExpr = (SqlColumn)criteria.getRight();
		if(leftExpr.getTable()!=null&&StringUtils.identifiersMatch(left, leftExpr.getTable().getAlias())&&rightExpr.getTable()!=null&& StringUtils.identifiersMatch(right, rightExpr.getTable().getAlias())){
			result = true;
		}
		else if(leftExpr.getTable()!=null&&rightExpr.getTable()!=null&&StringUtils.identifiersMatch(left, rightExpr.getTable().getAlias())&& StringUtils.identifiersMatch(right, leftExpr.getTable().getAlias())){
			result = true;
		}
		return result;
	}

	/**
	 * A criterion passes when both operands are SqlGeneralColumn, whatever its comparison
	 * operator. An OR condition always passes. An AND passes only if both operands do, and the
	 * right side is skipped once the left fails. Any other node type passes.
	 */
	public static boolean isColumnEquality(SqlConditionNode node){
		boolean result = true;
		if (node instanceof SqlCriteria) {

			SqlCriteria criteria = (SqlCriteria) node;
			SqlExpression left = criteria.getLeft();
			SqlExpression right = criteria.getRight();

			if (!((left instanceof SqlGeneralColumn)&&(right instanceof SqlGeneralColumn))){
				result = false;
			}

		} else if (node instanceof SqlCondition) {
			SqlCondition cond = (SqlCondition)node;

			if(SqlLogicalOperator.Or==cond.getLogicOp()){
				result = true;
			}
			else{
				result = isColumnEquality((SqlConditionNode)cond.getLeft());
				if(result){
					result = isColumnEquality((SqlConditionNode)cond.getRight());
				}
			}

		}
		return result;
	}

	/**
	 * Flattens an AND tree. Each EQUAL criterion between two SqlGeneralColumn operands that both
	 * have a table goes to split, other condition nodes go to leftOvers, and anything else is
	 * ignored. A non-AND operator clears split and returns false at once, while leftOvers keeps
	 * what it had gathered. For a.x = b.y AND a.z > 1, split gets a.x = b.y and leftOvers gets a.z
	 * > 1.
	 */
	public static boolean splitConditions(SqlExpression expr, SqlCollection<SqlCriteria> split, SqlCollection<SqlConditionNode> leftOvers){
		if(expr instanceof SqlCondition){
			SqlCondition cond = (SqlCondition)expr;
			if(cond.getLogicOp()!=SqlLogicalOperator.And){
				split.clear();
				return false;
			}
			else{
				if(!splitConditions(cond.getLeft(), split, leftOvers)){
					return false;
				}
				if(!splitConditions(cond.getRight(), split, leftOvers)){
					return false;
				}
			}
		}
		else if(expr instanceof SqlCriteria){
			SqlCriteria crit = (SqlCriteria)expr;
			if(crit.getOperator()==ComparisonType.EQUAL&&crit.getLeft() instanceof SqlGeneralColumn&&((SqlGeneralColumn)crit.getLeft()).getTable()!=null&&crit.getRight() instanceof SqlGeneralColumn&&(((SqlGeneralColumn)crit.getRight()).getTable()!=null)){
				split.add((SqlCriteria)expr);
			}
			else{
				leftOvers.add((SqlCriteria)expr);
			}
		}
		else if(expr instanceof SqlConditionNode){
			leftOvers.add((SqlConditionNode)expr);
		}
		return true;
	}

	/**
	 * Returns true as soon as any table collected from the statement has a name that isCteName
	 * finds.
	 */
	public static boolean referencesCte(SqlStatement stmt, CteScope scope) throws Exception{
		SqlCollection<SqlTable> tables = SqlUtilities.getTables(stmt, defaultScope);
		for(int i = 0; i < tables.size(); i++){
			SqlTable t = tables.get(i);
			if(isCteName(t.getName(), scope))
				return true;
		}
		return false;
	}

	/**
	 * Searches the given scope and then each parent outward, comparing with
	 * StringUtils.namesMatch. A null or empty name, or a null scope, gives false.
	 */
	public static boolean isCteName(String tableName, CteScope scope){
		if(StringUtils.isNullOrEmpty(tableName)) return false;

		for(CteScope s = scope; s!=null; s = s.getParent()){
			SqlCollection<SqlCommonTableExpression> cteColl = s.getCommonTableExpressions();
			if(cteColl!=null&&cteColl.size()>0){
				for(int i = 0; i< cteColl.size(); i++){
					SqlCommonTableExpression cte = cteColl.get(i);
					if(StringUtils.namesMatch(tableName, cte.getName())){
						return true;
					}

				}
			}
		}
		return false;
	}
}
