/*
 * Walks a parsed SQL statement tree depth-first so that subclasses can rewrite any node by
 * overriding the protected modify hooks. A node hook returns the same object when nothing under it
 * changed, and a new node built from the rewritten children when something did, so a parent
 * detects change by reference comparison alone. Statement-level parts (columns, tables, criteria,
 * clauses) are instead replaced in place through setters, and the change is reported as a boolean.
 * The walk starts at modify and goes through modifyStatementWithContext, which saves and restores
 * currentStatement and clause around each nested statement. Meanwhile cloneableStack holds the
 * chain of nodes being visited.
 */
package cdata.sql;

import IxriRo.ExceptionFactory;

import java.util.Stack;

public abstract class SqlModifier
{	
	/**
	 * The statement whose parts are being visited; swapped for each nested statement and put back
	 * when that statement finishes.
	 */
	public SqlStatement currentStatement;
	/**
	 * Which part of currentStatement is being visited; set just before each part, so an override
	 * can tell, for example, a column in ORDER BY from one in the select list.
	 */
	public CLAUSE_TYPE clause = CLAUSE_TYPE.NONE;
	/**
	 * One saved (statement, clause) pair per enclosing statement being visited, outermost at the
	 * bottom.
	 */
	public Stack<SqlModifierStatus> statusStack = new Stack<SqlModifierStatus>();
	/**
	 * Nodes currently being visited, innermost on top; each node hook pushes its node before
	 * recursing and pops it in a finally block, so the stack unwinds even when a nested hook
	 * throws.
	 */
	protected Stack<ISqlCloneable> cloneableStack = new Stack<ISqlCloneable>();

	//**
	//* {@code <p>}Runs the modify operation on the parsed statement. Returns a boolean indicating
	//* whether the statement was modified.{@code <p>}
	//* 
	//* @param parser the object used to parse the query.
	//* @return true if the SQL query was modified.
	//*/

	public boolean modify(SqlParser parser) throws Exception
	{
		// Starts the walk at the parser's root statement; the result becomes true only when some
		// statement part was replaced.
		return modifyStatementWithContext(parser.getStatement());
	}

	/**
	 * When overridden in a derived class, alters the specified SqlColumnDefinition.
	 * 
	 * @param columnDefinition An SqlColumnDefinition to modify.
	 * @return The new SqlColumnDefinition.
	 */
	
	protected SqlColumnDefinition modifyColumnDefinition(SqlColumnDefinition columnDefinition) throws Exception
	{
		// The default leaves the definition untouched; an override that returns null drops the
		// definition from its collection in modifyCollection.
		return columnDefinition;
	}
	
	protected SqlCommonTableExpression modifyCommonTableExpression(SqlCommonTableExpression cte) throws Exception
	{
		// The CTE's query is rewritten in place, so the same CTE object is always returned and the
		// enclosing WITH collection does not count it as changed.
		SqlQueryStatement sqlQueryStatement = cte.getQuery();

		cloneableStack.push(cte);
		try {			
			modifyStatementWithContext(sqlQueryStatement);
		}
		finally {			
			cloneableStack.pop();
		}
		
		return cte;
	}

	/**
	 * When overridden in a derived class, modifies the specified SqlColumn.
	 * 
	 * @param column The SqlColumn to modify.
	 * @return A modified SqlColumn.
	 */
	
	protected SqlColumn modifyColumn(SqlColumn column) throws Exception
	{
		// The column stays on cloneableStack while its sub-expressions are visited, so overrides
		// reached from here see it as their container.
		cloneableStack.push(column);
		try {
			// Branch order matters: formula and distinct-from columns are matched before the
			// generic value-expression case, so their own parts are visited rather than
			// getValueExpr.
			if (column instanceof SqlFormulaColumn) {
				SqlFormulaColumn f = (SqlFormulaColumn) column;
				SqlCollection<SqlExpression> exprs = f.getParameters();
	
				SqlCollection<SqlExpression> newParams = new SqlCollection<SqlExpression>();
				boolean changed = false;
				for (SqlExpression param : exprs)
				{
					// Every parameter is visited and collected even after a change is seen, so
					// newParams keeps the original length and order.
					SqlExpression newParam = modifyExpression(param);
					if (newParam != param) {
						changed = true;
					}
					
					newParams.add(newParam);
				}
				
				if (changed)
					if (column instanceof SqlAnalyticFormulaColumn)
					{
						// An analytic formula is rebuilt as the same subclass so its null policy
						// is carried over; other formulas keep name, alias, alias flag and OVER
						// clause.
						SqlAnalyticFormulaColumn analyticFormulaColumn = (SqlAnalyticFormulaColumn) column;
						return new SqlAnalyticFormulaColumn(analyticFormulaColumn.getColumnName(), analyticFormulaColumn.getAlias(), newParams, analyticFormulaColumn.hasAlias(), analyticFormulaColumn.getOverClause(), analyticFormulaColumn.getNullPolicy());
					}
					else
						return new SqlFormulaColumn(f.getColumnName(), f.getAlias(), newParams, f.hasAlias(), f.getOverClause());
				else
					return column;
			}
			else if (column instanceof SqlDistinctFromColumn)
			{
				SqlDistinctFromColumn dfc = (SqlDistinctFromColumn) column;
				// Both operands are visited before comparing, so a change on either side yields a
				// new column with the same name and NOT flag.
				SqlExpression left = modifyExpression(dfc.getLeft());
				SqlExpression right = modifyExpression(dfc.getRight());
	
				if (left != dfc.getLeft() || right != dfc.getRight())
					return new SqlDistinctFromColumn(dfc.getColumnName(), left, right, dfc.isNotDistinct());
				else
					return dfc;
			}
			else if (column.getValueExpr() != null)
			{
				SqlExpression expr = column.getValueExpr();
				SqlExpression newExpr = modifyExpression(expr);
	
				// A changed value expression is wrapped in a new SqlGeneralColumn that carries
				// only the column name and the new expression.
				if (expr != newExpr)
					return new SqlGeneralColumn(column.getColumnName(), newExpr);
				else
					return column;
			}
			else if (column instanceof SqlOperationColumn)
			{
				SqlOperationColumn op = (SqlOperationColumn)column;
				SqlExpression expr = op.getExpr();
				// The result is cast back to SqlOperationExpression below, so an override must
				// return that type for an operation column's expression or the cast throws.
				SqlExpression newExpr = modifyExpression(expr);
	
				if (expr != newExpr)
					if (op.hasAlias())
						return new SqlOperationColumn(op.getAlias(), (SqlOperationExpression) newExpr);
					else
						return new SqlOperationColumn((SqlOperationExpression) newExpr);
				else
					return column;
			}
			else
				return column;
		}
		finally {
			cloneableStack.pop();
		}
	}

	/**
	 * When overridden in a derived class, modifies the specified SqlTableValues expression.
	 * 
	 * @param tableValues The SqlTableValues expression.
	 */
	
	protected SqlTableValues modifyTableValues(SqlTableValues tableValues) throws Exception
	{
		// Values are visited first, then the optional column list; one flag covers both, so a
		// change in either rebuilds the whole table-valued function.
		boolean changed = false;
		SqlCollection<SqlExpression> values = tableValues.getValues();

		SqlCollection<SqlExpression> newParams = new SqlCollection<SqlExpression>();

		cloneableStack.push(tableValues);
		try {
			for (SqlExpression value : values)
			{
				SqlExpression newValue = modifyExpression(value);
				if (newValue != value) {
					changed = true;
				}

				newParams.add(newValue);
			}

			// Stays null when the function has no column list, and is passed on as null to the
			// rebuilt node.
			SqlCollection<SqlExpression> newColumns = null;

			if (tableValues.getColumns() != null)
			{
				SqlCollection<SqlExpression> columns = tableValues.getColumns();

				newColumns = new SqlCollection<SqlExpression>();

				for (SqlExpression column : columns)
				{
					SqlExpression newColumn = modifyExpression(column);
					if (newColumn != column) {
						changed = true;
					}

					newColumns.add(newColumn);
				}
			}

			if (changed)
				return new SqlTableValues(tableValues.getName(), tableValues.getAlias(), newParams, newColumns);
			else
				return tableValues;
		}
		finally {
			cloneableStack.pop();
		}
	}

	/**
	 * When overridden in a derived class, modifies the specified SqlTable.
	 * 
	 * @param table The SqlTable to modify.
	 * @return A modified SqlTable.
	 */
	
	protected SqlTable modifyTable(SqlTable table) throws Exception
	{
		// A null table is returned as it is, before anything is pushed on cloneableStack.
		if (table == null)
			return null;
		
		boolean changed = false;
		
		cloneableStack.push(table);
		try {
			// A nested query is rewritten in place and does not set changed; only the nested join,
			// the join and the table-valued function can cause a rebuild.
			if (table.isNestedQueryTable())
				modifyStatementWithContext(table.getQuery());
	
			// Starts as the current nested join, so the builder below receives the original when
			// that part was not replaced.
			SqlTable nestedTable = table.getNestedJoin();
			if (table.isNestedJoinTable())
			{
				nestedTable = modifyTable(nestedTable);
				if (nestedTable != table.getNestedJoin())
					changed = true;
			}
	
			SqlJoin join = table.getJoin();
	
			if (table.hasJoin())
			{
				join = modifyJoin(join);
				if (join != table.getJoin())
					changed = true;
			}
	
			SqlTableValues tableValues = table.getTableValueFunction();
			if (table.getTableValueFunction() != null)
			{
				tableValues = modifyTableValues(tableValues);
				if (tableValues != table.getTableValueFunction())
					changed = true;
			}
	
	
			// The rebuilt table copies catalog, schema, name, alias, query, CROSS APPLY and PIVOT
			// from the original and takes only the visited parts from above.
			if (changed)
				return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
										.setAlias(table.getAlias())
										.setJoin(join)
										.setNestedJoin(nestedTable)
										.setQuery(table.getQuery())
										.setTableValueFunction(tableValues)
										.setCrossApply(table.getCrossApply())
										.setPivot(table.getPivot()).build();
			else
				return table;
		}
		finally {
			cloneableStack.pop();
		}
	}

	/**
	 * When overridden in a derived class, modifies the specified SqlJoin expression.
	 * 
	 * @param join The SqlJoin expression.
	 * @return A modified SqlJoin expression.
	 */
	
	protected SqlJoin modifyJoin(SqlJoin join) throws Exception
	{
		// The condition is visited before the joined table; a null condition comes back null and
		// counts as unchanged.
		SqlConditionNode expr = join.getCondition();
		SqlTable table = join.getTable();
		
		cloneableStack.push(join);
		try {
			SqlConditionNode restrict = modifyCondition(expr);
			SqlTable sqlTable = modifyTable(table);
	
			// Only a new condition or table creates a new join; join type, EACH and OUTER flags
			// are copied over.
			if (expr == restrict && table == sqlTable)
				return join;
			else
				return new SqlJoin(join.getJoinType(), sqlTable, restrict, join.isEach(), join.hasOuter());
		}
		finally {
			cloneableStack.pop();
		}
	}

	/**
	 * When overridden in a derived class, modifies the specified SqlExpression.
	 * 
	 * @param expr The SqlExpression to modify.
	 * @return A modified SqlExpression.
	 */
	
	protected SqlExpression modifyExpression(SqlExpression expr) throws Exception
	{
		// Columns and conditions go to their own hooks, which push themselves, so they are
		// dispatched before this method pushes anything; a null expression falls through every
		// type test and comes back null.
		if (expr instanceof SqlColumn)
			return modifyColumn((SqlColumn) expr);
		else if (expr instanceof SqlConditionNode)
			return modifyCondition((SqlConditionNode) expr);
		else
		{
			cloneableStack.push(expr);
			try {
				if (expr instanceof SqlOperationExpression)
				{
					SqlOperationExpression opExpr = (SqlOperationExpression) expr;
					SqlExpression left = modifyExpression(opExpr.getLeft());
					SqlExpression right = modifyExpression(opExpr.getRight());
	
					if (left != opExpr.getLeft() || right != opExpr.getRight())
						return new SqlOperationExpression(opExpr.getOperator(), left, right);
					else
						return expr;
				}
				else if (expr instanceof SqlExpressionList)
				{
					SqlExpressionList exprList = (SqlExpressionList) expr;
					// The new array has the original length, and every slot is filled whether or
					// not its element changed.
					SqlExpression[] newList = new SqlExpression[exprList.getExprList().length];
					boolean changed = false;
	
					int i = 0;
	
					for (SqlExpression e : exprList.getExprList())
					{
						SqlExpression value = modifyExpression(e);
	
						if (value != e)
							changed = true;
	
						newList[i++] = value;
					}
	
					if (changed)
						return new SqlExpressionList(newList);
					else
						return expr;
				}
				else if (expr instanceof SqlIntervalExpression)
				{
					SqlIntervalExpression intervalExpr = (SqlIntervalExpression) expr;
	
					SqlExpression sourceExpr = intervalExpr.getIvValue();
					SqlExpression newExpr = modifyExpression(sourceExpr);
	
					if (sourceExpr == newExpr)
						return expr;
					else
						return new SqlIntervalExpression(intervalExpr.getSign(), newExpr, intervalExpr.getStartField(), intervalExpr.getEndField());
				}
				else if (expr instanceof SqlSubQueryExpression)
				{
					SqlSubQueryExpression subQueryExpression = (SqlSubQueryExpression) expr;
	
					// Recursively modify the subquery in place; the expression itself is returned unchanged.
					modifyStatementWithContext(subQueryExpression.getQuery());
	
					return expr;
				}
				else
					return expr;
			}
			finally {
				cloneableStack.pop();
			}
		}
	}

	protected SqlOrderSpec modifyOrderSpec(SqlOrderSpec orderSpec) throws Exception
	{
		if (null == orderSpec)
			return orderSpec;
		
		SqlExpression expr = orderSpec.getExpr();
		cloneableStack.push(orderSpec);
		try {
			SqlExpression modifiedExpr = modifyExpression(expr);
			// A changed expression gives a new spec that keeps the sort direction and the NULLS
			// FIRST/LAST settings.
			if (expr != modifiedExpr)
				return new SqlOrderSpec(modifiedExpr, orderSpec.getOrder(), orderSpec.isNullsFirst(),
						orderSpec.hasNulls());
			else
				return orderSpec;
		}
		finally {
			cloneableStack.pop();
		}
	}

	private static boolean isAlwaysTrue(SqlExpression expression)
	{
		// True only for an SqlCriteria whose operator is TRUE.
		return expression instanceof SqlCriteria && ((SqlCriteria) expression).getOperator() == ComparisonType.TRUE;
	}

	/**
	 * When overridden in a derived class, modifies the specified SqlConditionNode expression.
	 * 
	 * @param condition A SqlConditionNode expression.
	 * @return A modified SqlConditionNode expression.
	 */
	
	protected SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception
	{
		// A null condition is pushed, matches no branch and comes back null, so callers can pass
		// an absent clause straight in.
		cloneableStack.push(condition);
		try {
			if (condition instanceof SqlCondition)
			{
				SqlCondition sqlCondition = (SqlCondition) condition;
				// Either side may come back null from an override, which deletes it; if the side
				// that survives is not a condition node, the whole node is deleted as well.
				SqlExpression left = modifyExpression(sqlCondition.getLeft());
				SqlExpression right = modifyExpression(sqlCondition.getRight());
	
				// An always-true side adds nothing to an AND, so it is deleted from it. An OR or NOT
				// keeps it, as there it decides the result.
				if (sqlCondition.getLogicOp() == SqlLogicalOperator.And) {
					// Example: for x = 1 AND TRUE the right side becomes null, so the x = 1
					// criterion is returned in place of the AND node; for TRUE AND TRUE both sides
					// become null and the node itself becomes null.
					if (isAlwaysTrue(left)) left = null;
					if (isAlwaysTrue(right)) right = null;
				}

				// To delete this node, return the condition not related to it.
				if (left == null)
					return (right instanceof SqlConditionNode ? (SqlConditionNode)right : null);
	
				// To delete this node, return the condition not related to it.
				if (right == null)
					return (left instanceof SqlConditionNode ? (SqlConditionNode)left : null);
	
				// Reached only when both sides survive; a new side on either one builds a fresh
				// node with the same logical operator.
				if (left != sqlCondition.getLeft() || right != sqlCondition.getRight())
					return new SqlCondition(left, sqlCondition.getLogicOp(), right);
				else
					return condition;
			}
			else if (condition instanceof SqlConditionNot)
			{
				// Recursively modify the contained expression.
				SqlConditionNot sqlConditionNot = (SqlConditionNot) condition;
				SqlExpression expression = modifyExpression(sqlConditionNot.getCondition());
	
				// To delete this node, return null.
				if (expression == null)
					return null;
	
				// If this node was modified, return the new node.
				if (expression != sqlConditionNot.getCondition())
					return new SqlConditionNot(expression);
				else
					return condition;
			}
			else if (condition instanceof SqlConditionInSelect)
			{
				SqlConditionInSelect sqlConditionInSelect = (SqlConditionInSelect) condition;
	
				SqlExpression expr = modifyExpression(sqlConditionInSelect.getLeft());
	
				// Cannot delete the left expression.
				if (expr == null)
					throw new Exception (ExceptionFactory.getMessage("Deleting the left or right expression of SqlCondition is not supported."));
	
				// The subquery is always visited, since it is the first operand of &&; it is
				// rewritten in place, so a change there still yields a new node around the same
				// subquery object, giving the parent a new reference.
				if (!modifyStatementWithContext(sqlConditionInSelect.getRightQuery()) && expr == sqlConditionInSelect.getLeft())
					return condition;
	
				return new SqlConditionInSelect(expr, sqlConditionInSelect.getRightQuery(), sqlConditionInSelect.isAll(), sqlConditionInSelect.getOperator());
			}
			else if (condition instanceof SqlConditionExists)
			{
				SqlConditionExists conditionExists = (SqlConditionExists) condition;
	
				// Same pattern as IN: the subquery changes in place, and a fresh wrapper around it
				// signals the change to the caller.
				if (modifyStatementWithContext(conditionExists.getSubQuery()))
					return new SqlConditionExists(conditionExists.getSubQuery());
				else
					return condition;
			}
			else if (condition instanceof SqlCriteria)
			{
				SqlCriteria criteria = (SqlCriteria) condition;
	
				// No recursion to perform.
				if (criteria.getOperator() == ComparisonType.FALSE)
					return condition;
	
				// An always-true criterion has nothing to recurse into and is kept as it is.
				if (criteria.getOperator() == ComparisonType.TRUE)
					return condition;
	
				// With no right operand only the left one is visited, and a rebuilt criterion
				// keeps operator, custom operator and escape with a null right side.
				SqlExpression expr = modifyExpression(criteria.getLeft());
	
				if (criteria.getRight() == null)
					if (expr == null)
						throw new Exception(ExceptionFactory.getMessage("Deleting the left or right expression of SqlCondition is not supported."));
					else
						if (expr != criteria.getLeft())
							return new SqlCriteria(expr, criteria.getOperator(), criteria.getCustomOp(), null, criteria.getEscape());
						else
							return condition;
				else
				{
					SqlExpression right = modifyExpression(criteria.getRight());
					// The escape may be null; modifyExpression then returns null, which matches
					// the original and does not count as a change.
					SqlExpression escape = modifyExpression(criteria.getEscape());
	
					// Deleting either operand throws; only the escape may become null without
					// error.
					if (expr == null || right == null)
						throw new Exception(ExceptionFactory.getMessage("Deleting the left or right expression of SqlCondition is not supported."));
					else
						if (expr != criteria.getLeft() || right != criteria.getRight() || escape != criteria.getEscape())
							return new SqlCriteria(expr, criteria.getOperator(), criteria.getCustomOp(), right, escape);
						else
							return condition;
				}
			}
			else
				return condition;
		}
		finally {
			cloneableStack.pop();
		}
	}

	/**
	 * Modifies the specified Collection&lt;T&gt;. Each item of T will be modified in an implementation-specific fashion.
	 * 
	 * @param <T> The Object type in the collection.
	 * @param collection The Collection&lt;T&gt; to iterate.
	 * @return A modified Collection&lt;T&gt;
	 */

	
	@SuppressWarnings("unchecked")
	protected <T> SqlCollection<T> modifyCollection(SqlCollection<T> collection) throws Exception
	{
		// Each item goes through modifyObject, and an item returned as null is left out. Example:
		// for [a, b, c] where b's hook returns null, b != null marks a change and the result is a
		// new collection [a, c]. When nothing differs, the original collection object is returned,
		// so the caller's reference check sees no change.
		SqlCollection<T> newCollection = new SqlCollection<T>();
		boolean changed = false;

		for (Object item : collection)
		{
			Object other = modifyObject(item);

			if (item != other)
				changed = true;

			if (other != null)
				newCollection.add((T) other);
		}

		return changed ? newCollection : collection;
	}

	/**
	 * Modifies the specified SqlQueryStatement.
	 * 
	 * @param query The {@link SqlQueryStatement} to modify.
	 * @return A boolean indicating whether the query was modified.
	 */
	private boolean modifyQuery(SqlQueryStatement query) throws Exception
	{
		boolean modified = false;

		cloneableStack.push(query);
		try {
			if (query instanceof SqlSelectStatement)
			{
				SqlSelectStatement select = (SqlSelectStatement) query;
	
				// Each hook is called before the ||, so it always runs; with the operands swapped,
				// short-circuiting would skip later parts once one had changed.
				modified = (modifyColumns(query) || modified);
				modified = (modifyTables(query) || modified);
				modified = (modifyCriteria(query) || modified);
	
				// Set here because modifyCollection does not set a clause; modifyColumns,
				// modifyTables and modifyCriteria set their own.
				clause = CLAUSE_TYPE.GROUPBY;
				SqlCollection<SqlExpression> groupBy = modifyCollection(select.getGroupBy());
	
				if (groupBy != select.getGroupBy())
				{
					select.setGroupByClause(groupBy, select.getEachGroupBy());
					modified = true;
				}
	
				clause = CLAUSE_TYPE.HAVING;
				// HAVING goes through modifyCondition, so an always-true side of an AND is pruned
				// and a null clause passes through unchanged.
				SqlConditionNode having = modifyCondition(select.getHavingClause());
				if (having != select.getHavingClause())
				{
					select.setHavingClause(having);
					modified = true;
				}
			}
			else if (query instanceof SqlSelectUnionStatement)
			{
				SqlSelectUnionStatement union = (SqlSelectUnionStatement) query;
	
				SqlQueryStatement left =  union.getLeft();
				SqlQueryStatement right = union.getRight();
	
				// Each branch of a union is its own statement and gets its own saved context; both
				// are visited even when the left one changed.
				boolean leftModified = modifyStatementWithContext(left);
				boolean rightModified = modifyStatementWithContext(right);
	
				modified = (leftModified || rightModified);
			}
	
			// WITH, ORDER BY, LIMIT and OFFSET are handled for both plain selects and unions,
			// after the branch-specific parts.
			if (query.getWithClause() != null)
			{
				clause = CLAUSE_TYPE.WITH;
				SqlCollection<SqlCommonTableExpression> with = modifyCollection(query.getWithClause());
	
				if (with != query.getWithClause()) {
					query.setWithClause(with);
					modified = true;
				}
			}
	
			clause = CLAUSE_TYPE.ORDERBY;
			SqlCollection<SqlOrderSpec> orderBy = modifyCollection(query.getOrderBy());
			if (orderBy != query.getOrderBy())
			{
				query.setOrderBy(orderBy);
				modified = true;
			}
	
			if (query.getLimitExpr() != null)
			{
				clause = CLAUSE_TYPE.LIMIT;
				SqlExpression limit = modifyExpression(query.getLimitExpr());
	
				if (limit != query.getLimitExpr())
				{
					query.setLimitExpr(limit);
					modified = true;
				}
			}
			
			if (query.getOffsetExpr() != null)
			{
				clause = CLAUSE_TYPE.OFFSET;
				SqlExpression offset = modifyExpression(query.getOffsetExpr());
	
				if (offset != query.getOffsetExpr())
				{
					query.setOffsetExpr(offset);
					modified = true;
				}
			}
		}
		finally {
			cloneableStack.pop();
		}

		return modified;
	}

	/**
	 * Modifies the specified SqlStatement.
	 * 
	 * @param statement The SqlStatement to modify.
	 * @return A boolean indicating whether the statement was modified.
	 */
	protected boolean modifyStatement(SqlStatement statement) throws Exception
	{
		boolean modified = false;
		cloneableStack.push(statement);
		try {
			// Columns, insert values, table, criteria, then any embedded SELECT, in that order;
			// each call comes before || so all of them run.
			modified = (modifyColumns(statement) || modified);

			// SqlInsertStatement with "INSERT INTO VALUES (...)" version doesn't have columns.
			if (statement instanceof SqlInsertStatement && statement.getColumns().size() == 0)
				modified = (modifyInsertValues((SqlInsertStatement) statement) || modified);

			modified = (modifyTables(statement) || modified);
			modified = (modifyCriteria(statement) || modified);
			modified = (modifyNestedQueries(statement) || modified);
		}
		finally {
			cloneableStack.pop();
		}
		return modified;
	}

	/**
	 * Modifies the specified DDL statement.
	 * 
	 * @param statement The SqlStatement to modify.
	 * @return A boolean indicating whether the statement was modified.
	 */
	
	protected boolean modifyDdlStatement(SqlStatement statement) throws Exception
	{
		// Only CREATE TABLE and ALTER TABLE have parts visited here; a CREATE or ALTER VIEW
		// statement matches neither branch and is reported unchanged.
		boolean modified = false;
		cloneableStack.push(statement);
		try {
			if (statement instanceof SqlCreateTableStatement)
			{
				modified = modifyTables(statement) || modified;
	
				SqlCreateTableStatement createTable = (SqlCreateTableStatement) statement;
				SqlCollection<SqlColumnDefinition> columnDefinitions = createTable.getColumnDefinitions();
				SqlCollection<SqlColumnDefinition> newColumnDefinitions = modifyCollection(columnDefinitions);
	
				if (newColumnDefinitions != columnDefinitions)
				{
					createTable.setColumnDefinition(newColumnDefinitions);
					modified = true;
				}
			}
			else if (statement instanceof SqlAlterTableStatement)
			{
				modified = modifyTables(statement) || modified;
				AlterTableAction action = ((SqlAlterTableStatement) statement).getAlterTableAction();
	
				if (action instanceof ReNameTableAction)
				{
					ReNameTableAction rename = (ReNameTableAction) action;
					SqlTable orig = rename.getNameToTable();
					// A rename visits its target table through modifyTable, and a replacement is
					// handed back with getTableTo.
					SqlTable newTable = modifyTable(orig);
	
					if (newTable != orig) {
						rename.getTableTo(newTable);
						modified = true;
					}
				}
				else
				{
					// Every other action's column definitions go through modifyColumnDefinition by
					// way of modifyCollection.
					SqlCollection<SqlColumnDefinition> columnDefinitions = action.getColumnDefinitions();
					SqlCollection<SqlColumnDefinition> newColumnDefinitions = modifyCollection(columnDefinitions);
	
					if (newColumnDefinitions != columnDefinitions)
					{
						action.setColumnDefinitions(newColumnDefinitions);
						modified = true;
					}
				}
			}
		}
		finally {
			cloneableStack.pop();
		}

		return modified;
	}

	/**
	 * Modifies the specified SqlStatement's Columns clause.
	 * 
	 * @param statement The SqlStatement to modify.
	 * @return A boolean indicating whether the statement was modified.
	 */
	
	private boolean modifyColumns(SqlStatement statement) throws Exception
	{
		boolean modified = false;
		// Set before visiting, so column overrides see COLUMNS.
		clause = CLAUSE_TYPE.COLUMNS;

		SqlCollection<SqlColumn> columns = statement.getColumns();
		SqlCollection<SqlColumn> newColumns = modifyCollection(columns);

		if (newColumns != columns)
		{
			statement.setColumns(newColumns);
			modified = true;
		}

		return modified;
	}

	private boolean modifyInsertValues(SqlInsertStatement insertStatement) throws Exception
	{
		boolean modified = false;
		clause = CLAUSE_TYPE.VALUES;

		SqlCollection<SqlValueExpression> params = insertStatement.getParameterList();
		SqlCollection<SqlExpression[]> modifiedValues = insertStatement.getValues();

		if (modifiedValues != null)
		{
			// Each row array is updated in place, so the same collection is handed back to
			// setValues.
			for (int i = 0; i < modifiedValues.size(); i++)
			{
				SqlExpression[] innerValues = modifiedValues.get(i);

				for (int j = 0; j < innerValues.length; j++)
				{
					SqlExpression origValue = innerValues[j];
					SqlExpression newValue = modifyExpression(origValue);
					
					if (origValue != newValue)
					{
						modified = true;
						// The parameter list is kept in step with replaced values. Example: if
						// value v sits at index 2 and is replaced by another SqlValueExpression,
						// index 2 is overwritten; if it is replaced by some other expression,
						// index 2 is removed and later entries shift down.
						if (params != null && origValue instanceof SqlValueExpression)
						{
							int index = params.indexOf((SqlValueExpression) origValue);
							if (index > -1)
								if (newValue instanceof SqlValueExpression)
									params.set(index, (SqlValueExpression) newValue);
								else
									params.removeAt(index);
						}

						innerValues[j] = newValue;
					}
				}
			}

			if (modified) {
				insertStatement.setValues(modifiedValues);
			}
		}

		return modified;
	}

	private boolean modifyCriteria(SqlStatement statement) throws Exception
	{
		boolean modified = false;
		clause = CLAUSE_TYPE.CRITERIA;
		// A null criteria comes back null and is left alone; pruning in modifyCondition can also
		// reduce a whole criteria tree to null, which is then stored.
		SqlConditionNode criteria = modifyCondition(statement.getCriteria());

		SqlConditionNode restrict = criteria;
		if (restrict != statement.getCriteria()) {
			statement.setCriteria(restrict);
			modified = true;
		}
		
		return modified;
	}

	protected boolean modifyTables(SqlStatement statement) throws Exception
	{
		boolean modified = false;
		clause = CLAUSE_TYPE.TABLE;

		// A select lists its tables in a collection; other statements have at most one target
		// table.
		if (statement instanceof SqlSelectStatement)
		{
			SqlSelectStatement select = (SqlSelectStatement) statement;
			SqlCollection<SqlTable> newTables = modifyCollection(select.getTables());

			if (newTables != select.getTables())
			{
				select.setTables(newTables);
				modified = true;
			}
		}
		else if (statement.getTable() != null)
		{
			SqlTable modifiedTable = modifyTable(statement.getTable());
			
			if (modifiedTable != statement.getTable())
			{
				statement.setTable(modifiedTable);
				modified = true;
			}
		}

		return modified;
	}

	private boolean modifyNestedQueries(SqlStatement statement) throws Exception
	{
		this.clause = CLAUSE_TYPE.NESTED_QUERY;

		SqlQueryStatement query = null;
		// Only SqlXsertStatement, SqlUpdateStatement and SqlDeleteStatement are checked for an
		// embedded SELECT; any other statement reports no change.
		if (statement instanceof SqlXsertStatement)
			query = ((SqlXsertStatement) statement).getSelect();
		else if (statement instanceof SqlUpdateStatement)
			query = ((SqlUpdateStatement) statement).getSelect();
		else if (statement instanceof SqlDeleteStatement)
			query = ((SqlDeleteStatement) statement).getSelect();

		if (query != null)
			return modifyStatementWithContext(query);
		else
			return false;
	}

	//**
	//* Modifies the SqlStatement in the correct order to ensure that the related SqlCollections
	//* And nodes are rebuilt correctly.
	//* 
	//* @param statement An SqlStatement to modify.
	//* @return A boolean indicating whether the statement was modified.
	protected boolean modifyStatementWithContext(SqlStatement statement) throws Exception
	{
		// The caller's statement and clause are saved before switching and restored after
		// dispatch. Example: an EXISTS subquery in a WHERE clause sets clause to COLUMNS, TABLE
		// and so on while it is visited, and the restore puts CRITERIA back for the rest of the
		// outer WHERE.
		statusStack.push(new SqlModifierStatus(currentStatement, clause));
		currentStatement = statement;
		boolean modified;
		
		// Queries are matched first, then the four DDL types; everything else takes the generic
		// walk in modifyStatement.
		if (statement instanceof SqlQueryStatement)
			modified = modifyQuery((SqlQueryStatement) statement);
		else if (statement instanceof SqlCreateTableStatement || statement instanceof SqlAlterTableStatement
				|| statement instanceof SqlCreateViewStatement || statement instanceof SqlAlterViewStatement)
			modified = modifyDdlStatement(statement);
		else
			modified = modifyStatement(statement);
		
		SqlModifierStatus status = statusStack.pop();
		clause = status.Clause;
		currentStatement = status.Statement;

		return modified;
	}

	@SuppressWarnings("unchecked")
	protected <T> T modifyObject(T item) throws Exception
	{
		// Types are tested in a fixed order and the first match wins; any other item is returned
		// unchanged. The cast to T is unchecked, so an override must return a type that fits the
		// collection it came from.
		if (item instanceof SqlColumn)
			return (T) modifyColumn((SqlColumn) item);
		else if (item instanceof SqlTable)
			return (T) modifyTable((SqlTable) item);
		else if (item instanceof SqlExpression)
			return (T) modifyExpression((SqlExpression) item);
		else if (item instanceof SqlOrderSpec)
			return (T) modifyOrderSpec((SqlOrderSpec) item);
		else if (item instanceof SqlColumnDefinition)
			return (T) modifyColumnDefinition((SqlColumnDefinition) item);
		else if (item instanceof SqlCommonTableExpression)
			return (T) modifyCommonTableExpression((SqlCommonTableExpression) item);
		else
			return item;
	}
	
	/**
	 * Gives access to the ISqlCloneable object that is currently being modified.
	 * 
	 * @return Returns the ISqlCloneable item, or null.
	 */
	
	public ISqlCloneable getCurrentCloneable()
	{
		// Null when nothing is being visited, and also while a null condition or expression is on
		// top.
		return cloneableStack.size() == 0 ? null : cloneableStack.peek();
	}

}
