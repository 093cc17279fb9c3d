/*
 * Turns a parsed SELECT into a tree of condition nodes and ties each column reference in it to a
 * table, so a query plan can be built from them. buildTables drives the work: it expands the join
 * chain, then converts the select list, WHERE, GROUP BY/ORDER BY and HAVING, then sets limits,
 * derived tables and nested joins. Each clause goes through convertExpression and convertColumn
 * into nodes. resolveNodes gathers the column references, swapping in select-list items for
 * ordinal or alias references, and resolveTable assigns tables and registers the references in
 * nodeMap. prepare merges this resolver's references into a parent resolver's map, enforces the
 * grouping rules and hands the map, regrouped by table full name, to the plan along with the
 * aggregated flag.
 */
package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.ErrorRecord;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.JoinType;
import cdata.sql.SortOrder;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlDistinctFromColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLiteralExpression;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlOverClause;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Overrides the buildTables, reset, prepare and getFromTable hooks of StatementResolver; the
 * remaining members serve those four.
 */
public class SelectResolver extends StatementResolver<EvaluatorContext> {
	/**
	 * Holds every column reference registered by registerNode during resolution; a child resolver
	 * reaches its parent's map through getParent in prepare.
	 */
	private NodeMap nodeMap = new NodeMap();
	/**
	 * Passed unchanged to sub-query nodes (EXISTS, IN, scalar) and to the nested SelectResolver
	 * that convertSubQuery builds for each sub-query.
	 */
	private ExtendedDataAccess context;
	/**
	 * Written by applyGrouping and convertOverClause from resolveGroupingKeys, so the last of
	 * those calls decides it; prepare passes it to plan.setTables.
	 */
	private boolean aggregated = false;

	/**
	 * Both sets store upper-cased names and both lookups upper-case their input, so matching
	 * ignores case.
	 */
	private static HashSet<String> reservedNames = new HashSet<>();
	private static HashSet<String> aggregateNames = new HashSet<>();

	static {
		// Names in aggregateNames but not reservedNames (ROW_NUMBER, RANK, DENSE_RANK, NTILE, LAG,
		// LEAD) are window-only and need OVER. GROUP_CONCAT and the pivot marker are reserved but
		// not aggregate names, so convertColumn rejects OVER on them.
		reservedNames.add(FunctionNames.COUNT.toUpperCase());
		reservedNames.add(FunctionNames.COUNT_BIG.toUpperCase());
		reservedNames.add(FunctionNames.VARP.toUpperCase());
		reservedNames.add(FunctionNames.MEDIAN.toUpperCase());
		reservedNames.add(FunctionNames.VAR.toUpperCase());
		reservedNames.add(FunctionNames.STDEVP.toUpperCase());
		reservedNames.add(FunctionNames.STDEV.toUpperCase());
		reservedNames.add(FunctionNames.SUM.toUpperCase());
		reservedNames.add(FunctionNames.MIN.toUpperCase());
		reservedNames.add(FunctionNames.MAX.toUpperCase());
		reservedNames.add(FunctionNames.AVG.toUpperCase());
		reservedNames.add(FunctionNames.GROUP_CONCAT.toUpperCase());
		reservedNames.add("_@@@PIVOT_AGGREGATION@@@_".toUpperCase());
		aggregateNames.add(FunctionNames.STDEV.toUpperCase());
		aggregateNames.add(FunctionNames.VAR.toUpperCase());
		aggregateNames.add(FunctionNames.STDEVP.toUpperCase());
		aggregateNames.add(FunctionNames.COUNT.toUpperCase());
		aggregateNames.add(FunctionNames.COUNT_BIG.toUpperCase());
		aggregateNames.add(FunctionNames.SUM.toUpperCase());
		aggregateNames.add(FunctionNames.AVG.toUpperCase());
		aggregateNames.add(FunctionNames.MIN.toUpperCase());
		aggregateNames.add(FunctionNames.MAX.toUpperCase());
		aggregateNames.add(FunctionNames.VARP.toUpperCase());
		aggregateNames.add(FunctionNames.MEDIAN.toUpperCase());
		aggregateNames.add(FunctionNames.ROW_NUMBER.toUpperCase());
		aggregateNames.add(FunctionNames.RANK.toUpperCase());
		aggregateNames.add(FunctionNames.DENSE_RANK.toUpperCase());
		aggregateNames.add(FunctionNames.NTILE.toUpperCase());
		aggregateNames.add(FunctionNames.LAG.toUpperCase());
		aggregateNames.add(FunctionNames.LEAD.toUpperCase());
	}

	/**
	 * initialize() runs before context is assigned, so it cannot see the data-access object.
	 */
	SelectResolver(EvaluatorContext options, ExtendedDataAccess context, SqlStatement statement, StatementResolver<EvaluatorContext> parent) {
		super(options, statement, parent);
		initialize();
		this.context = context;
	}

	/**
	 * Returns false for null instead of failing on toUpperCase.
	 */
	public static boolean isReservedName(String name) {
		return name != null && reservedNames.contains(name.toUpperCase());
	}

	public static boolean isAggregateName(String name) {
		return name != null && aggregateNames.contains(name.toUpperCase());
	}

	/**
	 * Matches on the formula's column name alone, ignoring case.
	 */
	public static boolean isStreamingWindow(SqlFormulaColumn column) {
		String name = column.getColumnName();
		return StringUtil.equalsIgnoreCase(name, "TumblingWindow") || StringUtil.equalsIgnoreCase(name, "HoppingWindow");
	}

	/**
	 * Requires both a function-valued table and the name NativeQuery, case ignored.
	 */
	public static boolean isNativeQueryTable(SqlTable table) {
		return table.isFunctionValueTable() && StringUtil.equalsIgnoreCase(table.getName(), "NativeQuery");
	}

	/**
	 * The table part is left out when the table or its full name is null. With a table, two spaces
	 * come before "for", because the column text already ends in a space.
	 */
	public static void throwAmbiguousColumn(String column, SqlTable table) throws Exception {
		throw DriverErrors.toDriverException(
			new ErrorRecord(393217, "Ambiguous column name '" + column + "' " + (table == null || table.getFullName() == null ? "" : " for '" + table.getFullName() + "'")));
	}

	/**
	 * Wraps the original exception so its cause is kept in the refined driver error.
	 */
	private static void throwUnknownTable(String table, Exception e) throws Exception {
		throw DriverErrors.refineDriverException(e, new ErrorRecord("Unknown table '" + table + "'"));
	}

	/**
	 * Climbs to the topmost holder, whose text names the clause that held the star.
	 */
	private static void throwStarNotAllowed(ColumnReference cnode) throws Exception {
		ConditionHolder parent = cnode == null ? null : cnode.getParent();
		if (parent != null) {
			while (parent.getParent() != null) {
				parent = parent.getParent();
			}
		}
		throw DriverErrors.toDriverException(new ErrorRecord(393217, "* cannot be put into clause " + parent.getText()));
	}

	/**
	 * The message names the column, or ".." when no reference is given. When the reference has a
	 * parent, the text of the root holder is added so the message shows the whole clause.
	 */
	private static void throwUnknownColumn(ColumnReference cnode, Exception e) throws Exception {
		String tag = ".";
		if (cnode == null) {
			tag = "..";
		}
		if (cnode != null) {
			tag = cnode.getColumnName();
		}
		ConditionHolder parent = cnode == null ? null : cnode.getParent();
		if (parent != null) {
			while (parent.getParent() != null) {
				parent = parent.getParent();
			}
			throw DriverErrors.refineDriverException(e, new ErrorRecord(393217, "Unknown column name '" + tag + "'in " + parent.getText()));
		}
		throw DriverErrors.refineDriverException(e, new ErrorRecord(393217, "Unknown column name '" + tag + "'"));
	}

	/**
	 * Builds one of two messages: the bare column when the whole item is ungrouped, or the
	 * enclosing expression followed by the offending column.
	 */
	private static void throwNotInGroupBy(String column, String expression, String clause) throws Exception {
		StringBuilder buf = new StringBuilder();
		// An empty expression means the ungrouped column is the whole item, so only it is named.
		if (expression.length() == 0) {
			buf.append("Column or expression '").append(column);
			buf.append("' is invalid in the ").append(clause).append(" clause because it");
		} else {
			buf.append("Expression '").append(expression);
			buf.append("' is invalid in the ").append(clause).append(" clause because ");
			buf.append("column or expression '").append(column);
		}
		buf.append(" is not contained in either an aggregate function or the GROUP BY clause.");
		throw DriverErrors.toDriverException(new ErrorRecord(393217, buf.toString()));
	}

	/**
	 * Merges a child resolver's references (innerMap) into the parent's map (outerMap). A star in
	 * the parent is replaced by the child's columns, a named column is linked to the child's nodes
	 * under the same table.column key, and the child's condition-only nodes are added last. A null
	 * outer map means there is no parent and nothing happens.
	 */
	private void expandColumnRefs(NodeMap outerMap, NodeMap innerMap, int numThreads) throws Exception {
		if (outerMap == null) {
			return;
		}
		// Snapshot the nodes first, because the loop below removes nodes from outerMap and adds new
		// ones.
		ArrayList<ColumnReference> nodes = new ArrayList<>();
		for (ColumnRefGroup list : outerMap.values()) {
			for (ColumnReference cnode : list.getNodes()) {
				nodes.add(cnode);
			}
		}
		Iterator<ColumnReference> it = nodes.iterator();
		while (it.hasNext()) {
			ColumnReference node = it.next();
			String column = node.getColumnName();
			String tName = node.getTable().getName();
			if (column.equals("*")) {
				// Ordinals continue from the star's own, e.g. a star at order 5 over groups a, b
				// and c yields 5, 6 and 7. A node keeps its ordinal only when it is in no
				// condition, GROUP BY or ORDER BY; see NodeMap.orderOf.
				int groupKey = node.getOrder();
				for (ColumnRefGroup innerGroup : innerMap.values()) {
					// Expanding a star requires every inner group to be unambiguous, not just the
					// ones the star would use.
					if (innerGroup.isAmbiguous()) {
						throwAmbiguousColumn(node.getColumnName(), node.getTable());
					}
					// The star is replaced in outerMap by one node per group of the inner map, taking
					// consecutive ordinals from the star's own. Nodes that sit only in conditions
					// are skipped.
					outerMap.removeNode(node);
					for (ColumnReference innerNode : innerGroup.getNodes()) {
						if (!innerNode.isInCondition()) {
							outerMap.addNode(innerNode.getGroupKey(), groupKey++, innerNode);
							break;
						}
					}
				}
			} else {
				// The key has the form table.column, e.g. T.id, built from the table's name and
				// the column name.
				String fullName = tName + "." + column;
				if (innerMap.containsKey(fullName)) {
					ColumnRefGroup innerGroup = innerMap.get(fullName);
					if (innerGroup.isAmbiguous()) {
						throwAmbiguousColumn(node.getColumnName(), node.getTable());
					}
					// Only select-side nodes are linked; condition nodes are handled by the loop
					// below.
					for (ColumnReference innerNode : innerGroup.getNodes()) {
						if (!innerNode.isInCondition()) {
							node.addReference(innerNode);
						}
					}
				}
			}
		}
		// Order -1 with a node in a condition makes orderOf return Integer.MAX_VALUE, so these
		// sort after every select-list column.
		for (ColumnRefGroup innerGroup : innerMap.values()) {
			for (ColumnReference innerNode : innerGroup.getNodes()) {
				if (innerNode.isInCondition()) {
					outerMap.addNode(innerNode.getGroupKey(), -1, innerNode);
				}
			}
		}
	}

	/**
	 * Needs the table to be assigned first. Order -1 lets NodeMap pick the ordinal: 9999 for the
	 * first unordered node, 19999 for the next.
	 */
	private void registerNode(ColumnReference node) throws Exception {
		Check.isTrue(node.getTable() != null);
		this.nodeMap.addNode(getGroupKey(), -1, node);
	}

	/**
	 * Assigns a table to an unqualified reference, then registers it. With no tables the column is
	 * unknown. With several tables, a star is copied once per expanded table and the original is
	 * not registered, e.g. FROM a JOIN b gives copies for a and b. Any other column takes the
	 * options' default table or fails as ambiguous. With one table, or when useFirstTable is set,
	 * the first table is used.
	 */
	protected void resolveTable(ColumnReference node, List<SqlTable> tables) throws Exception {
		Check.isTrue(node != null);
		Check.isTrue(node.isVisible() || !StringUtil.isNullOrEmpty(node.getColumnName()));
		if (node.getTable() == null) {
			String colName = node.getColumnName();
			if (tables.size() == 0) {
				throwUnknownColumn(node, null);
			}
			if (tables.size() > 1 && !node.useFirstTable()) {
				if (colName.equalsIgnoreCase("*")) {
					Iterator<SqlTable> it = tables.iterator();
					while (it.hasNext()) {
						SqlTable table = it.next();
						List<SqlTable> list = expandTables(table);
						Iterator<SqlTable> tableIt = list.iterator();
						while (tableIt.hasNext()) {
							SqlTable t = tableIt.next();
							ColumnReference copy = node.copy();
							copy.setTable(t);
							registerNode(copy);
						}
					}
					// Returns early so the unqualified star itself is never registered, only its
					// per-table copies.
					return;
				}
				SqlTable defaultTable = getOptions().getTable();
				if (defaultTable == null) {
					throwAmbiguousColumn(colName, null);
				} else {
					node.setTable(defaultTable);
				}
			} else {
				node.setTable(tables.get(0));
			}
		}
		registerNode(node);
	}

	/**
	 * Recurses to the end of the join chain first and inserts at index 0 on the way back, so A
	 * JOIN B gives [A, B] in chain order. A table with a nested join is replaced by that join's
	 * own tables.
	 */
	private static void collectJoinTables(List<SqlTable> result, SqlTable top) {
		if (top.hasJoin()) {
			SqlJoin sj = top.getJoin();
			collectJoinTables(result, sj.getTable());
		}
		SqlTable nst = top.getNestedJoin();
		if (nst == null) {
			result.add(0, top);
		} else {
			collectJoinTables(result, nst);
		}
	}

	/**
	 * A plain table yields itself and a nested-join table yields its members. Cross-apply pseudo
	 * tables are appended after either, in chain order.
	 */
	public static List<SqlTable> expandTables(SqlTable table) {
		List<SqlTable> result = new ArrayList<>();
		if (table.getNestedJoin() != null) {
			collectJoinTables(result, table.getNestedJoin());
		} else {
			result.add(table);
		}
		for (SqlCrossApply sca = table.getCrossApply(); sca != null; sca = sca.getCrossApply()) {
			result.add(sca.getPseudoTable());
		}
		return result;
	}

	/**
	 * Converts one column-like expression into a node. Constants, DISTINCT FROM, formulas and
	 * plain columns each take their own path. Formula arguments become children of the node built
	 * for the function, with isHaving and the table list passed down.
	 */
	private ConditionNode convertColumn(SqlColumn column, ConditionHolder parent, boolean isHaving, List<SqlTable> tables) throws Exception {
		if (column instanceof SqlConstantColumn) {
			return new ConstantColumnNode((SqlConstantColumn) column, parent, column.getAlias());
		}
		if (column instanceof SqlDistinctFromColumn) {
			return convertDistinctFrom(column, parent, tables);
		}
		if (column instanceof SqlFormulaColumn) {
			SqlFormulaColumn fc = (SqlFormulaColumn) column;
			SqlTable singlePlanTable = null;
			String functionName = fc.getColumnName();
			if (functionName != null) {
				functionName = functionName.toUpperCase();
			}
			ConditionNode node = null;
			// functionName is non-null from here on, since both lookups return false for null.
			if (isReservedName(functionName) || isAggregateName(functionName)) {
				// A parent that is itself an aggregate means an aggregate nested inside another.
				if (parent != null && parent.isAggregate()) {
					throw DriverErrors.toDriverException(new ErrorRecord(393217, "Cannot perform an aggregate function on an expression containing an aggregate"));
				}
				SqlOverClause poc = fc.getOverClause();
				// OVER is accepted only for aggregateNames, which excludes GROUP_CONCAT and the
				// pivot marker.
				if (poc != null) {
					if (!isAggregateName(functionName)) {
						throw DriverErrors.toDriverException(new ErrorRecord(393220, "Window function '" + functionName + "' is not supported."));
					}
					// The parent must be absent (a top-level select item) or sit in ORDER BY
					// outside GROUP BY, HAVING and aggregates.
					if (parent != null && (!parent.isInOrderBy() || parent.isInGroupBy() || parent.isAggregate() || parent.isInHaving())) {
						throw DriverErrors.toDriverException(new ErrorRecord(393217, "Function with the OVER window is valid only in the SELECT list or in the ORDER BY clause."));
					}
					node = new WindowAggregateNode(fc, poc.getFrameClause(), parent);
				} else if (isAggregateName(functionName) && !isReservedName(functionName)) {
					throw DriverErrors.toDriverException(new ErrorRecord(393217, "Window function '" + functionName + "' requires OVER clause."));
				} else if (!functionName.startsWith("_@@@PIVOT_AGGREGATION@@@_")) {
					node = new AggregateContext(fc, parent);
				} else {
					// Its argument PIVOT_VALUE(pivot column, value) gives the aggregate its two children.
					node = new PivotAggregateNode(fc, parent);
					// The node keeps the original column, but fc becomes the first argument, so
					// the loop below adds that argument's parameters as children.
					fc = (SqlFormulaColumn) fc.getParameters().get(0);
				}
			} else if (StringUtil.equalsIgnoreCase(functionName, "_@@@UNPIVOT@@@_")) {
				// UNPIVOT(value name, pivot name, IN columns...): only the IN columns are children.
				node = new UnpivotNode(fc, parent);
				// subList needs at least two parameters.
				fc = new SqlFormulaColumn(fc.getColumnName(), fc.getAlias(), new SqlCollection<SqlExpression>(fc.getParameters().subList(2, fc.getParameters().size())));
			} else if (StringUtil.equalsIgnoreCase(functionName, "_@@@PIVOT@@@_")) {
				node = new PivotNode(fc, parent);
			} else if (StringUtil.equalsIgnoreCase(functionName, "DISTINCT")) {
				node = new DistinctNode(fc, parent);
			} else if (StringUtil.equalsIgnoreCase(functionName, BuiltinFunctionNode.NAME)) {
				node = new BuiltinFunctionNode(functionName, parent, getOptions());
			} else if (StringUtil.equalsIgnoreCase(functionName, SystemFunctionNode.NAME)) {
				node = new SystemFunctionNode(functionName, parent, getOptions());
			} else {
				// This local context shadows the field and is the engine connection that resolves
				// the function.
				EngineConnectionContext context = getOptions().getConnection();
				IFunctionResolver resolver = context.getFunctionResolver(getResolverContext());
				IFunction func = resolver.resolveFunction(fc, false);
				Check.isTrue(func != null);
				if (func != null && func.isServerSideFunction()) {
					// Parameters are converted only to read the table aliases they use; the
					// scratch nodes are not registered.
					HashMap<String, SqlTable> aliases = new HashMap<>();
					for (SqlExpression expr : fc.getParameters()) {
						ConditionNode cnode = convertExpression(expr, fc.getAlias(), null, null, isHaving, tables);
						collectAliases(cnode, aliases);
					}
					// A function over exactly one aliased table, or over no alias with a single
					// plan table, becomes metadata bound to that table, with no children.
					if (aliases.size() == 1) {
						singlePlanTable = null;
						Iterator<SqlTable> it = aliases.values().iterator();
						if (it.hasNext()) {
							singlePlanTable = it.next();
						}
						if (resolver.isServerSideFunction(singlePlanTable, fc, false)) {
							return new FormulaColumnMetaInfo(fc, parent, singlePlanTable);
						}
					}
					if (aliases.size() == 0 && tables.size() == 1) {
						SqlTable t = tables.get(0);
						if (resolver.isServerSideFunction(t, fc, false)) {
							return new FormulaColumnMetaInfo(fc, parent, t);
						}
					}
					// An exception from lookup leaves fn null, which leads to the
					// unsupported-statement error below, as does an argument count outside fn's
					// range.
					IFunction fn = null;
					try {
						fn = resolver.lookup(functionName, 1, null);
					} catch (Exception e) {
					}
					int np = fc.getParameters().size();
					if (fn == null || fn.getMinArgs() > np || fn.getMaxArgs() < np) {
						throw DriverErrors.toDriverException(new ErrorRecord(393220, "Statement clause with server-side function is not supported: " + SqlBuilder.createBuilder().buildExpr(fc)));
					}
				} else if (isStreamingWindow(fc)) {
					fc = ((StreamingWindowNode) StreamingWindowNode.create(fc, parent)).getColumn();
				}
				// The streaming window's own column replaces fc, so its parameters supply the
				// children.
				if (isStreamingWindow(fc)) {
					node = StreamingWindowNode.create(fc, parent);
					fc = ((StreamingWindowNode) node).getColumn();
				} else {
					node = FormulaColumnEvaluator.create(fc, context, parent);
				}
			}
			// Children are converted with node as their parent, so the nesting and OVER checks
			// above see it as the enclosing function.
			for (SqlExpression argExpr : fc.getParameters()) {
				ConditionNode arg = convertExpression(argExpr, null, node, null, isHaving, tables);
				node.addChild(null, arg);
			}
			// PARTITION BY and ORDER BY of the window are converted after the arguments and
			// attached to the aggregate.
			if (fc.getOverClause() != null && (node instanceof AggregateContext)) {
				convertOverClause(fc.getOverClause(), (AggregateContext) node, tables);
			}
			return node;
		}
		// Columns that wrap an expression are converted through that expression and keep their
		// alias.
		SqlExpression expr = column.getExpr();
		if (expr != null) {
			return convertExpression(expr, column.getAlias(), parent, null, isHaving, tables);
		}
		if (column instanceof SqlGeneralColumn || column instanceof SqlWildcardColumn) {
			// A wildcard on a table whose alias has the nested-query prefix becomes a placeholder
			// column at ordinal 0.
			if ((column instanceof SqlWildcardColumn) && column.getTable() != null && column.getTable().getAlias() != null && column.getTable().getAlias().startsWith("NESTED_QUERY_mq1234567890")) {
				return new NestedQueryColumn(0, column.getColumnName(), column.getTable());
			}
			return new GeneralColumnNode(column, parent, column.getTable());
		}
		throw DriverErrors.toDriverException(new ErrorRecord(393220, "Not supported clause: " + column.getColumnName()));
	}

	/**
	 * Wraps IS [NOT] DISTINCT FROM in a formula node whose single child is the comparison. The
	 * cast holds because convertCondition returns a ComparisonCriteria for an SqlCriteria.
	 */
	private ConditionNode convertDistinctFrom(SqlColumn column, ConditionHolder parent, List<SqlTable> tables) throws Exception {
		SqlDistinctFromColumn df = (SqlDistinctFromColumn) column;
		ConditionNode fc = FormulaColumnEvaluator.create(column, getOptions().getConnection(), parent);
		SqlCriteria cc = new SqlCriteria(df.getLeft(), df.isNotDistinct() ? ComparisonType.NOT_DISTINCT_FROM : ComparisonType.DISTINCT_FROM, df.getRight());
		ConditionNode expr = convertCondition(cc, null, fc, null, false, tables);
		fc.addChild(null, (ComparisonCriteria) expr);
		return fc;
	}

	/**
	 * Prepares a window's partition and order lists and resolves them as grouping keys under the
	 * aggregate. For example, PARTITION BY a, b ORDER BY c becomes ORDER BY a, b, c, all partition
	 * items ascending.
	 */
	private void convertOverClause(SqlOverClause oc, AggregateContext aggr, List<SqlTable> tables) throws Exception {
		SqlCollection partExprs = oc.getPartitionClause();
		SqlCollection orderExprs = oc.getOrderClause();
		// An ascending ORDER BY that repeats the PARTITION BY columns adds nothing.
		if (!aggr.requiresOrder() && orderExprs != null && orderExprs.size() > 0 && partExprs != null && partExprs.size() == orderExprs.size()) {
			boolean isSame = true;
			for (int i = 0; i < orderExprs.size(); i++) {
				SqlOrderSpec order = (SqlOrderSpec) orderExprs.get(i);
				if (order.getOrder() != SortOrder.Asc) {
					isSame = false;
					break;
				}
				SqlExpression partExpr = (SqlExpression) partExprs.get(i);
				SqlExpression orderExpr = order.getExpr();
				if (!(partExpr instanceof SqlColumn) || !(orderExpr instanceof SqlColumn)) {
					isSame = false;
					break;
				}
				SqlColumn partCol = (SqlColumn) partExpr;
				SqlColumn orderCol = (SqlColumn) orderExpr;
				if (!StringUtil.equalsIgnoreCase(partCol.getColumnName(), orderCol.getColumnName())) {
					isSame = false;
					break;
				}
				if (!StringUtil.equalsIgnoreCase(partCol.getTableName(), orderCol.getTableName())) {
					isSame = false;
					break;
				}
			}
			if (isSame) {
				orderExprs = null;
			}
		}
		// Inserting at index 0 from the last partition item backwards keeps the partition order at
		// the front.
		if (orderExprs != null && orderExprs.size() > 0 && partExprs != null) {
			for (int i = partExprs.size() - 1; i >= 0; i--) {
				SqlExpression partExpr = (SqlExpression) partExprs.get(i);
				SqlOrderSpec partOrder = new SqlOrderSpec(partExpr, SortOrder.Asc, true, true);
				orderExprs.add(0, partOrder);
			}
		}
		// Passing aggr makes resolveGroupingKeys attach both lists under the aggregate. The result
		// is true whenever either list is non-empty, since true is passed in.
		this.aggregated = resolveGroupingKeys(partExprs, orderExprs, tables, null, aggr, true);
	}

	/**
	 * Walks children before the node itself. Keys are upper-cased, so aliases that differ only in
	 * case count once and the last table seen wins; the default alias is left out.
	 */
	private void collectAliases(ConditionHolder node, HashMap<String, SqlTable> aliases) throws Exception {
		if (node.getChildren() != null) {
			Iterator<ConditionNode> it = node.getChildren().iterator();
			while (it.hasNext()) {
				ConditionNode child = it.next();
				collectAliases(child, aliases);
			}
		}
		if (node instanceof ColumnReference) {
			SqlTable table = ((ColumnReference) node).getTable();
			if (table != null) {
				String alias = table.getAlias();
				if (alias != null && !alias.equalsIgnoreCase(TableColumnReference.DEFAULT_ALIAS)) {
					aliases.put(alias.toUpperCase(), table);
				}
			}
		}
	}

	/**
	 * Builds the node for AND/OR, comparisons, NOT and EXISTS. The sides of AND/OR and of
	 * comparisons are converted without the join; only NOT passes it down.
	 */
	private ConditionNode convertCondition(SqlConditionNode cNode, String colAlias, ConditionHolder parent, SqlJoin join, boolean isHaving, List<SqlTable> tables) throws Exception {
		if (cNode instanceof SqlCondition) {
			LogicalCondition condition = new LogicalCondition((SqlCondition) cNode, parent, join, isHaving);
			ConditionNode left = convertExpression(((SqlCondition) cNode).getLeft(), null, condition, null, isHaving, tables);
			condition.setLeft(left);
			ConditionNode right = convertExpression(((SqlCondition) cNode).getRight(), null, condition, null, isHaving, tables);
			condition.setRight(right);
			return condition;
		} else if (cNode instanceof SqlCriteria) {
			ComparisonCriteria criteria = new ComparisonCriteria((SqlCriteria) cNode, parent, join, isHaving);
			SqlExpression leftExpr = ((SqlCriteria) cNode).getLeft();
			SqlExpression rightExpr = ((SqlCriteria) cNode).getRight();
			// A comparison with one side missing gets literal true on that side. With both
			// missing, convertExpression turns each null into a NULL value.
			if (leftExpr == null && rightExpr != null) {
				leftExpr = new SqlValueExpression(SqlValueType.BOOLEAN, "true");
			}
			if (rightExpr == null && leftExpr != null) {
				rightExpr = new SqlValueExpression(SqlValueType.BOOLEAN, "true");
			}
			ConditionNode left = convertExpression(leftExpr, null, criteria, null, isHaving, tables);
			ConditionNode right = convertExpression(rightExpr, null, criteria, null, isHaving, tables);
			criteria.setLeft(left);
			criteria.setRight(right);
			return criteria;
		} else if (cNode instanceof SqlConditionNot) {
			NegatedCondition notCondition = new NegatedCondition((SqlConditionNot) cNode, parent, join, isHaving);
			ConditionNode child = convertExpression(((SqlConditionNot) cNode).getCondition(), null, notCondition, join, isHaving, tables);
			notCondition.addChild(null, child);
			return notCondition;
		} else if (cNode instanceof SqlConditionExists) {
			// Outer columns referenced inside the sub-query become parameters of the EXISTS node.
			SqlQueryStatement query = ((SqlConditionExists) cNode).getSubQuery();
			List<SubQueryParameter> params = convertSubQuery(query, tables);
			SqlSubQueryExpression sqe = new SqlSubQueryExpression(query);
			return new ExistsCondition(params, sqe, colAlias, parent, isHaving, this.context, getOptions());
		} else {
			throw DriverErrors.toDriverException(new ErrorRecord(393220, "Expression is not supported by condition clause: " + cNode.toString()));
		}
	}

	/**
	 * Resolves a sub-query with its own SelectResolver, which has no parent, into a fresh plan
	 * builder. It returns the sub-query's references to outer tables as parameters.
	 */
	private List<SubQueryParameter> convertSubQuery(SqlQueryStatement query, List<SqlTable> tables) throws Exception {
		SelectResolver resolver = new SelectResolver(getOptions(), this.context, query, null);
		PlanState select = new QueryPlanBuilder(getOptions());
		resolver.resolve(select);
		Hashtable<String, SqlTable> detectTables = new Hashtable<>();
		SqlTable table = query.getTable();
		// Follows only getJoin links from the sub-query's FROM table; each alias is stored
		// lower-cased.
		while (true) {
			SqlTable tmpTable = table;
			if (tmpTable == null) {
				break;
			}
			if (!StringUtil.isNullOrEmpty(tmpTable.getAlias())) {
				detectTables.put(tmpTable.getAlias().toLowerCase(), tmpTable);
			}
			SqlJoin join = tmpTable.getJoin();
			table = join == null ? null : join.getTable();
		}
		// Outer tables that the sub-query does not declare itself become its parameters, each column
		// under the outer table (a select-list sub-query's plan binds them by table name).
		List<SubQueryParameter> params = new ArrayList<>();
		for (SqlTable tab : tables) {
			String aliasName = tab.getAlias();
			if (!StringUtil.isNullOrEmpty(aliasName)) {
				aliasName = aliasName.toLowerCase();
			}
			// An outer table counts as external when the sub-query has no table under that alias,
			// or has one with a different name.
			if (!detectTables.containsKey(aliasName) || !StringUtil.equalsIgnoreCase(tab.getName(), detectTables.get(aliasName).getName())) {
				List<ColumnReference> nodes = select.getColumnsForAlias(tab.getAlias());
				for (ColumnReference node : nodes) {
					node.setTable(tab);
					params.add(new SubQueryParameter(node));
				}
			}
		}
		return params;
	}

	/**
	 * A SELECT without FROM gets a placeholder #dummy table; both sides of a UNION are handled
	 * recursively.
	 */
	private void ensureSelectTable(SqlQueryStatement query) {
		if (query instanceof SqlSelectStatement) {
			if (query.getTable() == null) {
				query.setTable(SqlTable.createBuilder("#dummy").build());
			}
		} else if (query instanceof SqlSelectUnionStatement) {
			ensureSelectTable(((SqlSelectUnionStatement) query).getLeft());
			ensureSelectTable(((SqlSelectUnionStatement) query).getRight());
		}
	}

	/**
	 * Main dispatch from SQL expression to node; a null expression stands for a SQL NULL value.
	 * Sub-queries other than SELECT or UNION fall through to the unsupported error at the end.
	 */
	private ConditionNode convertExpression(SqlExpression expr, String colAlias, ConditionHolder parent, SqlJoin join, boolean isHaving, List<SqlTable> tables) throws Exception {
		if (expr == null) {
			expr = new SqlValueExpression(SqlValue.getNullValueInstance());
		}
		if (expr instanceof SqlColumn) {
			return convertColumn((SqlColumn) expr, parent, isHaving, tables);
		}
		if (expr instanceof SqlConditionNode) {
			return convertCondition((SqlConditionNode) expr, colAlias, parent, join, isHaving, tables);
		}
		if (expr instanceof SqlLiteralExpression) {
			// A literal is carried as a string value.
			SqlValueExpression ve = new SqlValueExpression(SqlValueType.STRING, ((SqlLiteralExpression) expr).getLiteralValue());
			return new ValueColumnReference(ve, parent, colAlias);
		}
		if (expr instanceof SqlValueExpression) {
			// A parameter placeholder is kept as a parameter column rather than a value.
			return ((SqlValueExpression) expr).isParameter() ? new ParameterColumn((SqlValueExpression) expr, parent, colAlias) : new ValueColumnReference((SqlValueExpression) expr, parent, colAlias);
		}
		if (expr instanceof SqlOperationExpression) {
			return convertOperation((SqlOperationExpression) expr, colAlias, parent, isHaving, tables);
		}
		if (expr instanceof SqlSubQueryExpression) {
			SqlQueryStatement subQuery = ((SqlSubQueryExpression) expr).getQuery();
			if (subQuery instanceof SqlSelectStatement) {
				ensureSelectTable(subQuery);
			} else if (subQuery instanceof SqlSelectUnionStatement) {
				ensureSelectTable(subQuery);
			} else {
				subQuery = null;
			}
			if (subQuery != null) {
				// The IN form applies only when the direct parent is a comparison flagged as
				// sub-query IN.
				boolean isInFilter = parent != null && (parent instanceof ComparisonCriteria) && ((ComparisonCriteria) parent).isSubqueryIn();
				if (isInFilter) {
					DataStore xTab = getOptions().getStatement();
					InSubQueryFilter.LimitPushdown conditionFilter = new InSubQueryFilter.LimitPushdown(xTab, tables);
					int colCnt = subQuery.getColumns().size();
					// a correlated sub-query runs again for each outer row, as EXISTS does
					List<SubQueryParameter> path = convertSubQuery(subQuery, tables);
					// A one-column sub-query gets InSubQueryFilter; a wider one gets
					// MultiColumnInSubQueryFilter with the column count.
					return colCnt == 1 ? new InSubQueryFilter(path, (SqlSubQueryExpression) expr, colAlias, (ComparisonCriteria) parent, isHaving, this.context, getOptions(), conditionFilter) : new MultiColumnInSubQueryFilter(path, (SqlSubQueryExpression) expr, colAlias, (ComparisonCriteria) parent, isHaving, this.context, getOptions(), conditionFilter, colCnt);
				}
				List<SubQueryParameter> params = convertSubQuery(subQuery, tables);
				// Any outer reference makes the sub-query correlated, so it becomes a
				// ScalarSubQuery; otherwise it is uncorrelated.
				if (params != null && params.size() != 0) {
					return new ScalarSubQuery(parent != null, params, (SqlSubQueryExpression) expr, colAlias, parent, isHaving, this.context, getOptions());
				}
				return new UncorrelatedSubQuery((SqlSubQueryExpression) expr, colAlias, parent, isHaving, this.context, getOptions());
			}
		}
		if (expr instanceof SqlExpressionList) {
			return convertExpressionList((SqlExpressionList) expr, colAlias, parent, join, isHaving, tables);
		}
		throw DriverErrors.toDriverException(new ErrorRecord(393220, "Expression is not supported: " + expr.toString()));
	}

	/**
	 * Every list element becomes a child of one list node, in order, and shares the same alias.
	 */
	private ConditionNode convertExpressionList(SqlExpressionList exprList, String colAlias, ConditionHolder parent, SqlJoin join, boolean isHaving, List<SqlTable> tables) throws Exception {
		SqlExpression[] exprs = exprList.getExprList();
		ExpressionListNode lnode = new ExpressionListNode(parent);
		for (SqlExpression expr : exprs) {
			ConditionNode arg = convertExpression(expr, colAlias, lnode, join, isHaving, tables);
			lnode.addChild(null, arg);
		}
		return lnode;
	}

	/**
	 * Rewrites a binary operation as the formula EXPR(operator text, left, right), so for a + 1
	 * the arguments are the operator text, a and 1.
	 */
	private ConditionNode convertOperation(SqlOperationExpression expr, String colAlias, ConditionHolder parent, boolean isHaving, List<SqlTable> tables) throws Exception {
		SqlCollection args = new SqlCollection();
		args.add(new SqlValueExpression(SqlValueType.STRING, expr.getOperatorAsString()));
		args.add(expr.getLeft());
		args.add(expr.getRight());
		return convertColumn(new SqlFormulaColumn("EXPR", colAlias, args), parent, isHaving, tables);
	}

	/**
	 * Walks the tree and returns its column references, children first. When columns is given,
	 * references in ORDER BY, GROUP BY or HAVING that point at a select-list item are replaced in
	 * the tree by that item, and the references of the replacement are returned instead. A
	 * correlated EXISTS node is not itself treated as a reference.
	 */
	protected ArrayList<ColumnReference> resolveNodes(ConditionHolder node, SqlCollection<SqlColumn> columns, SqlJoin join, boolean isHaving, List<SqlTable> planTables) throws Exception {
		ArrayList<ColumnReference> result = new ArrayList<>();
		if (node == null) {
			return result;
		}
		List<ConditionNode> nodes = node.getChildren();
		if (nodes != null) {
			// Iterates over an array copy because replaceChild below can change the parent's child
			// list.
			ConditionNode[] cnodes = nodes.toArray(new ConditionNode[nodes.size()]);
			for (ConditionNode cnode : cnodes) {
				List<ColumnReference> list = resolveNodes(cnode, columns, join, isHaving, planTables);
				result.addAll(list);
			}
		}
		if ((node instanceof ColumnReference) && !(node instanceof ExistsCondition && ((ExistsCondition) node).isCorrelated())) {
			ColumnReference ref = (ColumnReference) node;
			int orderIndex = -1;
			// An ordinal such as ORDER BY 2 counts only for a visible top-level ORDER BY item
			// whose expression evaluates to a number.
			if (columns != null && ref.isInOrderBy() && ref.isVisible()) {
				ConditionHolder parent = ref.getParent();
				if (parent != null && parent.getParent() == null) {
					SqlExpression expr = ref.getExpression();
					if (expr != null && expr.isEvaluatable()) {
						SqlValue value = expr.evaluate();
						if (value != null && value.getValueType() == SqlValueType.NUMBER) {
							orderIndex = value.getValueAsInt(-1);
						}
					}
				}
			}
			if (orderIndex >= 0) {
				// Positions are 1-based: with three select items, 2 becomes index 1, while 0 or 4
				// is an error.
				if (orderIndex == 0 || orderIndex > columns.size()) {
					throw DriverErrors.toDriverException(new ErrorRecord(393217, "The ORDER BY position number " + orderIndex + " is out of range of the number of items in the select list."));
				}
				orderIndex--;
			}
			// Without an ordinal, the name is matched against select-list aliases.
			if (orderIndex < 0 && (ref.isInOrderBy() || ref.isInGroupBy() || ref.isInHaving())) {
				orderIndex = findColumnIndex(ref, columns);
			}
			// A reference to a select-list item is replaced by that item's expression.
			if (orderIndex >= 0) {
				SqlColumn selectColumn = columns.get(orderIndex);
				ConditionHolder holder = node.getParent();
				String alias = selectColumn.getAlias();
				// The replacement is converted under the same holder. Recursing with columns null
				// keeps it from being substituted a second time.
				ConditionNode replacement = convertExpression(selectColumn, alias, holder, join, isHaving, planTables);
				// With no holder the tree is left unchanged, but the replacement's references are
				// still returned.
				if (holder != null) {
					holder.replaceChild(ref, replacement);
				}
				return resolveNodes(replacement, null, join, isHaving, planTables);
			}
			result.add(ref);
		}
		return result;
	}

	private SqlTable wrapTable(SqlStatement stmt, SqlTable table) {
		return resolveFromTable(stmt, table);
	}

	/**
	 * Resolves the statement-level GROUP BY and ORDER BY against the select list, with no window
	 * aggregate.
	 */
	private void applyGrouping(SqlStatement stmt, ArrayList<SqlTable> tables) throws Exception {
		this.aggregated = resolveGroupingKeys(groupByOf(stmt), orderByOf(stmt), tables, columnsOf(stmt), null, this.aggregated);
	}

	private SqlCollection<SqlExpression> groupByOf(SqlStatement stmt) throws Exception {
		return selectGroupBy(stmt);
	}

	private SqlCollection<SqlOrderSpec> orderByOf(SqlStatement stmt) throws Exception {
		return selectOrderBy(stmt);
	}

	private SqlCollection<SqlColumn> columnsOf(SqlStatement stmt) throws Exception {
		return selectColumns(stmt);
	}

	private void addHaving(SqlStatement stmt, ArrayList<SqlTable> tables) throws Exception {
		resolveHaving(stmt, tables);
	}

	/**
	 * Thin delegates that route the build steps to the overridable hooks below.
	 */
	private void applyLimitOffset(SqlStatement stmt, PlanState plan) throws Exception {
		applyLimit(stmt, plan);
	}

	/**
	 * joinTables is called only when there is a FROM table.
	 */
	private void expandJoins(ArrayList<SqlTable> tables) throws Exception {
		if (tables.size() > 0) {
			joinTables(tables);
		}
	}

	private void addDerivedTables(PlanState plan, ArrayList<SqlTable> tables) throws Exception {
		resolveDerivedTables(plan, tables);
	}

	/**
	 * The result is null when there is no nested join, and the plan stores it as is.
	 */
	private void addNestedJoins(PlanState plan, ArrayList<SqlTable> tables) throws Exception {
		List<JoinCondition> nestedJoins = resolveNestedJoinTables(tables, null);
		plan.setExtraItems(nestedJoins);
	}

	private void resolveSelectColumns(SqlStatement stmt, ArrayList<SqlTable> tables) throws Exception {
		resolveSelectList(stmt.getColumns(), tables);
	}

	/**
	 * Finds the select item whose alias equals the reference's lookup name, ignoring case, or
	 * returns -1. If the reference has a table alias, an item from a table with the same alias
	 * wins at once and items from other aliased tables are skipped. Two other matches, e.g. SELECT
	 * a.x AS v, b.y AS v ... ORDER BY v, are reported as ambiguous.
	 */
	private int findColumnIndex(ColumnReference cnode, SqlCollection<SqlColumn> columns) throws Exception {
		if (columns == null) {
			return -1;
		}
		String name = cnode.getLookupName();
		SqlTable table = cnode.getTable();
		String tableAlias = table == null ? null : table.getAlias();
		int index = -1;
		int found = -1;
		for (SqlColumn column : columns) {
			index++;
			if (StringUtil.equalsIgnoreCase(name, column.getAlias())) {
				if (tableAlias != null) {
					SqlTable columnTable = column.getTable();
					if (columnTable != null) {
						String alias = columnTable.getAlias();
						if (!StringUtil.isNullOrEmpty(alias)) {
							if (StringUtil.equalsIgnoreCase(alias, tableAlias)) {
								return index;
							}
							continue;
						}
					}
				}
				if (found >= 0) {
					throwAmbiguousColumn(name, table);
				}
				found = index;
			}
		}
		return found;
	}

	// ORDER BY items that match a GROUP BY item are folded into the grouping; returns whether aggregation is needed.
	private boolean resolveGroupingKeys(SqlCollection<SqlExpression> groupBy, SqlCollection<SqlOrderSpec> orderBy, List<SqlTable> tables, SqlCollection<SqlColumn> columns, AggregateContext aggr, boolean isAggregated) throws Exception {
		// Returns false when both lists are empty, whatever isAggregated was. Otherwise it returns
		// whether aggregation is needed, starting from isAggregated.
		if (groupBy != null && groupBy.size() != 0 || orderBy != null && orderBy.size() != 0) {
			ArrayList<ColumnReference> orderRefs = null;
			GroupOrderNode orderNode = null;
			boolean needsAggregation = isAggregated;
			// Each ORDER BY item is converted under one shared node and mapped to its spec. The
			// first resolveNodes pass substitutes select-list references and registers the
			// results; the second only collects references from the rewritten tree.
			if (orderBy != null && orderBy.size() > 0) {
				Hashtable<ConditionNode, SqlOrderSpec> specs = new Hashtable<>();
				orderNode = new GroupOrderNode(null, orderBy, aggr);
				orderNode.setOrderSpecs(specs);
				for (SqlOrderSpec spec : orderBy) {
					ConditionNode cnode = convertExpression(spec.getExpr(), null, orderNode, null, false, tables);
					orderNode.addChild(null, cnode);
					specs.put(cnode, spec);
				}
				for (ColumnReference ref : resolveNodes(orderNode, columns, null, false, tables)) {
					resolveTable(ref, tables);
				}
				orderRefs = resolveNodes(orderNode, null, null, false, tables);
				for (ColumnReference ref : orderRefs) {
					if (!ref.isAggregate() && !ref.isInsideAggregate()) {
						continue;
					}
					// Any aggregate in ORDER BY, or any reference inside one, means the query
					// needs aggregation.
					needsAggregation = true;
					break;
				}
			}
			ArrayList<ColumnReference> groupRefs = null;
			GroupOrderNode groupNode = null;
			if (groupBy != null && groupBy.size() > 0) {
				// The group node is given the ORDER BY only while no aggregation is needed yet.
				groupNode = new GroupOrderNode(groupBy, needsAggregation ? null : orderBy, aggr);
				for (SqlExpression expr : groupBy) {
					groupNode.addChild(null, convertExpression(expr, null, groupNode, null, false, tables));
				}
				for (ColumnReference ref : resolveNodes(groupNode, columns, null, false, tables)) {
					resolveTable(ref, tables);
				}
				groupRefs = resolveNodes(groupNode, null, null, false, tables);
			}
			// For a statement-level query with no aggregation, each ORDER BY item must match a
			// GROUP BY item. Matched items mark the group key as ordered, are unregistered and
			// leave the ORDER BY. Any unmatched item turns on aggregation and stops the scan, e.g.
			// GROUP BY a, b ORDER BY b stays false but ORDER BY c gives true.
			if (aggr == null && !needsAggregation && orderRefs != null && groupRefs != null) {
				List<ConditionNode> orderItems = orderNode.getChildren();
				List<ConditionNode> groupItems = groupNode.getChildren();
				for (int i = orderItems.size() - 1; i >= 0; i--) {
					ConditionNode orderItem = orderItems.get(i);
					boolean matched = false;
					int j = 0;
					while (j < groupItems.size()) {
						ConditionNode groupItem = groupItems.get(j);
						if (!orderItem.isEquivalent(groupItem, getOptions())) {
							j++;
							continue;
						}
						groupNode.markOrdered(groupItem);
						for (ColumnReference ref : resolveNodes(orderItem, null, null, false, tables)) {
							this.nodeMap.removeNode(ref);
						}
						orderNode.removeChild(orderItem);
						matched = true;
						break;
					}
					if (!matched) {
						needsAggregation = true;
						break;
					}
				}
			}
			// For a window aggregate both nodes become its children, GROUP BY first.
			if (aggr != null) {
				if (groupNode != null) {
					aggr.addChild(null, groupNode);
				}
				if (orderNode != null) {
					aggr.addChild(null, orderNode);
				}
			}
			return needsAggregation;
		}
		return false;
	}

	/**
	 * Accepts only unsigned digit strings: "12" gives 12, while "-1" or "1a" give -1.
	 */
	private int parseOrdinal(String text) throws Exception {
		return (text == null || !text.matches("[0-9]+")) ? -1 : Integer.parseInt(text);
	}

	/**
	 * Placeholder for a column of a nested query. Its value expression holds the alias with an
	 * unknown type, and its position and column index are both ord.
	 */
	class NestedQueryColumn extends ValueColumnReference implements DerivedColumnReference {
		private boolean inNestedEval = false;

		public NestedQueryColumn(int ord, String alias, SqlTable table) {
			super(new SqlValueExpression(new SqlValue(SqlValueType.UNKNOWN, alias)), null, alias, alias);
			setPosition(ord);
			setColumnIndex(ord);
			setTable(table);
		}

		@Override
		public void bindNoop(EvaluatorContext options) throws Exception {
		}

		/**
		 * The flag is cleared in finally, so the column reports itself hidden only while
		 * evaluateWithin runs, even if evaluation throws.
		 */
		@Override
		public EvaluatorValue evaluateWithin(EvaluatorRow state) throws Exception {
			try {
				this.inNestedEval = true;
				return super.evaluateWithin(state);
			} finally {
				this.inNestedEval = false;
			}
		}

		@Override
		public boolean isVisible() {
			return !this.inNestedEval;
		}

		/**
		 * The copy keeps position, name and table, but not the evaluation flag.
		 */
		@Override
		protected TableColumnReference copyNode() throws Exception {
			return new NestedQueryColumn(getPosition(), getColumnName(), getTable());
		}
	}

	/**
	 * Converts a WHERE, ON or HAVING condition and registers every reference it uses. columns is
	 * passed only for HAVING, so select-list aliases can be used there.
	 */
	private void resolveCondition(SqlConditionNode condition, ArrayList<SqlTable> tables, SqlJoin join, boolean isHaving, SqlCollection<SqlColumn> columns) throws Exception {
		if (condition == null) {
			return;
		}
		ConditionNode nnode = convertExpression(condition, null, null, join, isHaving, tables);
		for (ColumnReference resolvedNode : resolveNodes(nnode, columns, join, isHaving, tables)) {
			resolveTable(resolvedNode, tables);
		}
	}

	/**
	 * Enforces the grouping rules over all registered references. A star may not appear in
	 * conditions or GROUP BY, and an aggregate may not appear in GROUP BY. GROUP BY items become
	 * keys, and ORDER BY items and hidden non-aggregate HAVING references are checked against
	 * them. ORDER BY is checked only when an aggregate or a GROUP BY exists; HAVING is always
	 * checked.
	 */
	private static void checkGroupBy(TreeMap<String, ColumnRefList> pmap, EvaluatorContext options) throws Exception {
		boolean anyAggr = false;
		HashSet<ConditionNode> grpNodes = new HashSet<>();
		HashSet<ConditionNode> ordNodes = new HashSet<>();
		HashSet<ConditionNode> havNodes = new HashSet<>();
		Iterator<ColumnRefList> it = pmap.values().iterator();
		while (it.hasNext()) {
			ColumnRefList list = it.next();
			for (ColumnReference cnode : list.nodes()) {
				if (cnode.isAggregate()) {
					anyAggr = true;
				}
				if (StringUtil.equalsIgnoreCase(cnode.getColumnName(), "*")) {
					if (cnode.isInCondition() || cnode.isInGroupBy()) {
						throwStarNotAllowed(cnode);
					}
					if (cnode.isAggregate()) {
						// A star inside an aggregate is rejected when its root holder is an
						// aggregate whose isDirty is false.
						ConditionHolder parent = cnode;
						while (parent.getParent() != null) {
							parent = parent.getParent();
						}
						if (parent.isAggregate() && !((StatefulTarget) parent).isDirty()) {
							throwStarNotAllowed(cnode);
						}
					}
				}
				if (cnode.isInGroupBy()) {
					if (cnode.isAggregate()) {
						throw DriverErrors.toDriverException(new ErrorRecord(393217, "Cannot use an aggregate in GROUP BY clause"));
					}
					if (!cnode.isInsideAggregate()) {
						addGroupKey(cnode, grpNodes);
					}
				} else if (cnode.isInOrderBy()) {
					if (!cnode.isInsideAggregate()) {
						addGroupKey(cnode, ordNodes);
					}
				} else if (!cnode.isAggregate() && !cnode.isVisible() && cnode.isInHaving()) {
					addGroupKey(cnode, havNodes);
				}
			}
		}
		// Without an aggregate or GROUP BY, ORDER BY may use any column.
		if (anyAggr || grpNodes.size() > 0) {
			checkNotGrouped(ordNodes, grpNodes, "ORDER BY", options);
		}
		checkNotGrouped(havNodes, grpNodes, "HAVING", options);
	}

	/**
	 * Climbs while the holder is a ConditionNode with a parent, so the key is the highest such
	 * node, e.g. the whole a + 1 item rather than a. The set holds one key per item even when
	 * several references share it.
	 */
	private static void addGroupKey(ColumnReference cnode, HashSet<ConditionNode> keys) {
		ConditionHolder key = cnode;
		for (ConditionHolder keyHolder = key; (keyHolder instanceof ConditionNode) && keyHolder.getParent() != null; keyHolder = keyHolder.getParent()) {
			key = (ConditionNode) keyHolder;
		}
		((HashSet) keys).add(key);
	}

	/**
	 * Skips aggregate items. For each other item, the first ungrouped column found is reported; an
	 * empty expression marks the item itself as that column.
	 */
	private static void checkNotGrouped(HashSet<ConditionNode> nodes, HashSet<ConditionNode> grpKeys, String clause, EvaluatorContext options) throws Exception {
		for (ConditionNode cnode : nodes) {
			if (!cnode.isAggregate() && !cnode.isInsideAggregate()) {
				ConditionHolder ungrouped = findUngroupedColumn(cnode, grpKeys, options);
				if (ungrouped != null) {
					throwNotInGroupBy(ungrouped.getText(), cnode == ungrouped ? "" : cnode.getText(), clause);
				}
			}
		}
	}

	/**
	 * Returns null when the node matches a group key or sits under a GroupExemptNode. Otherwise it
	 * searches hidden, non-aggregate children and returns the first offender; a node with no child
	 * list is itself the offender.
	 */
	static ConditionHolder findUngroupedColumn(ConditionHolder cnode, HashSet<ConditionNode> grpKeys, EvaluatorContext options) throws Exception {
		Iterator<ConditionNode> it = grpKeys.iterator();
		while (it.hasNext()) {
			ConditionNode keyNode = it.next();
			if (cnode.isEquivalent(keyNode, options)) {
				return null;
			}
		}
		if (cnode.getParent() != null && (cnode.getParent() instanceof GroupExemptNode)) {
			return null;
		}
		List<ConditionNode> subList = cnode.getChildren();
		if (subList != null) {
			Iterator<ConditionNode> childIt = subList.iterator();
			while (childIt.hasNext()) {
				ConditionNode subNode = childIt.next();
				if (!subNode.isVisible() && !subNode.isAggregate()) {
					ConditionHolder ch = findUngroupedColumn(subNode, grpKeys, options);
					if (ch != null) {
						return ch;
					}
				}
			}
			return null;
		}
		return cnode;
	}

	/**
	 * Returns the cached table-name view, so calling it twice in prepare builds it only once.
	 */
	private TreeMap<String, ColumnRefList> groupedNodes() throws Exception {
		return this.nodeMap.byFullName();
	}

	/**
	 * A ColumnRefList backed by the list itself; the ordinal stays -1 until someone sets it.
	 */
	public class NodeList extends ArrayList<ColumnReference> implements ColumnRefList {
		private int ordinal = -1;

		@Override
		public int getOrdinal() {
			return this.ordinal;
		}

		@Override
		public void setOrdinal(int ordinal) {
			this.ordinal = ordinal;
		}

		@Override
		public List<ColumnReference> nodes() {
			return this;
		}

		@Override
		public void addNode(ColumnReference node) {
			add(node);
		}
	}

	/**
	 * Maps table-key.lookup-name to a group of references, ordered by KeyComparator.
	 */
	public class NodeMap extends TreeMap<String, ColumnRefGroup> {
		/**
		 * Cached result of byFullName; removeNode sets it back to null.
		 */
		private TreeMap<String, ColumnRefList> aliasCache = null;
		/**
		 * Steps by 10000 from -1, giving 9999, 19999 and so on, which leaves gaps between
		 * unordered nodes.
		 */
		private int nextOrdinal = -1;

		public NodeMap() {
			super(new KeyComparator());
		}

		// Nodes in conditions, GROUP BY or ORDER BY sort last; unordered nodes get spaced-out ordinals.
		private int orderOf(int order, ConditionNode cnode) {
			// For example, order 3 stays 3, order -1 takes the next gapped ordinal, and a node in
			// a WHERE gets Integer.MAX_VALUE whatever order it was given.
			if (cnode == null || (!cnode.isInCondition() && !cnode.isInGroupBy() && !cnode.isInOrderBy())) {
				if (order >= 0) {
					return order;
				}
				this.nextOrdinal += 10000;
				return this.nextOrdinal;
			}
			return Integer.MAX_VALUE;
		}

		private String getFullName(String colName, String tableName) {
			return tableName + "." + colName;
		}

		/**
		 * Creates the group on first use of the key, then adds the node with its group key and
		 * computed order.
		 */
		public void addNode(int groupKey, int order, ColumnReference cnode) throws Exception {
			String key = getFullName(cnode.getLookupName(), cnode.getTableKey());
			ColumnRefGroup list = null;
			if (containsKey(key)) {
				list = get(key);
			} else {
				list = new ColumnRefGroup();
				put(key, list);
			}
			list.add(groupKey, orderOf(order, cnode), cnode);
		}

		/**
		 * Uses the group recorded on the node itself, which must be set. An emptied group loses
		 * its key, and the cached view is cleared.
		 */
		public void removeNode(ColumnReference cnode) {
			ColumnRefGroup list = cnode.getGroup();
			String key = getFullName(cnode.getLookupName(), cnode.getTableKey());
			Check.isTrue(list != null, "Associated node is not assigned");
			list.getNodes().remove(cnode);
			if (list.getNodes().size() == 0) {
				remove(key);
			}
			this.aliasCache = null;
		}

		/**
		 * Regroups every node by its table's full name and caches the result. Each node must
		 * already have a table, which registerNode checks.
		 */
		public TreeMap<String, ColumnRefList> byFullName() throws Exception {
			if (this.aliasCache != null) {
				return this.aliasCache;
			}
			TreeMap<String, ColumnRefList> matchingMap = new TreeMap<>(new KeyComparator());
			for (ColumnRefGroup list : values()) {
				for (ColumnReference cnode : list.getNodes()) {
					String fullName = cnode.getTable().getFullName();
					ColumnRefList match = null;
					if (matchingMap.containsKey(fullName)) {
						match = matchingMap.get(fullName);
					} else {
						match = new NodeList();
						matchingMap.put(fullName, match);
					}
					match.addNode(cnode);
				}
			}
			this.aliasCache = matchingMap;
			return matchingMap;
		}

		public List<ColumnReference> allNodes() {
			List<ColumnReference> result = new ArrayList<>();
			for (ColumnRefGroup list : values()) {
				for (ColumnReference cnode : list.getNodes()) {
					result.add(cnode);
				}
			}
			return result;
		}
	}

	/**
	 * Builds column >= lower bound or column <= upper bound for one table and ANDs it onto the
	 * condition. A missing bound leaves the condition unchanged. The value type code is 93 for
	 * date-time type 0, 91 for type 1 and 92 otherwise, and the value expression is recorded on
	 * the bounds object.
	 */
	private SqlConditionNode addBoundCondition(SqlConditionNode condition, TableRowBounds ts, boolean lower) {
		DateTimeValue bound = lower ? ts.getLowerBound() : ts.getUpperBound();
		if (bound == null) {
			return condition;
		}
		String columnName = lower ? ts.getLowerBoundColumn() : ts.getUpperBoundColumn();
		ComparisonType cmp = lower ? ComparisonType.BIGGER_EQUAL : ComparisonType.SMALLER_EQUAL;
		SqlTable planTable = ts.getTable();
		int tType = 92;
		switch (bound.getDateTimeType()) {
			case 0:
				tType = 93;
				break;
			case 1:
				tType = 91;
				break;
		}
		SqlValue value = new SqlValue(tType, bound, null);
		SqlValueExpression ve = new SqlValueExpression(value);
		SqlCriteria criteria = new SqlCriteria(new SqlGeneralColumn(planTable, columnName), cmp, new SqlConstantColumn(ve));
		ts.addBoundExpression(ve);
		return condition == null ? criteria : new SqlCondition(condition, SqlLogicalOperator.And, criteria);
	}

	/**
	 * Adds a lower then an upper bound for each table, so WHERE x = 1 on one bounded table becomes
	 * ((x = 1 AND col >= lo) AND col <= hi).
	 */
	private SqlConditionNode addAllBounds(SqlConditionNode condition, EvaluatorContext options) {
		List<TableRowBounds> bounds = options.getTableStats().getAllBounds();
		if (bounds != null) {
			for (TableRowBounds tr : bounds) {
				SqlConditionNode bChang = addBoundCondition(condition, tr, true);
				bChang = addBoundCondition(bChang, tr, false);
				condition = bChang;
			}
		}
		return condition;
	}

	/**
	 * Turns FROM a, b, c WHERE cond into a chain a JOIN b JOIN c. Only the last join carries cond,
	 * and the earlier ones have no condition. Nothing changes when the table is null, already has
	 * a join, or stands alone. Each copy keeps the alias, query, cross apply and pivot, and drops
	 * any nested join and table-valued function.
	 */
	static SqlTable joinFromTables(SqlTable tbl, SqlSelectStatement stmt) {
		SqlTable result = tbl;
		SqlConditionNode joinCondition = stmt.getCriteria();
		SqlCollection fromTables = stmt.getTables();
		// A comma-separated FROM list becomes a chain of inner joins carrying the WHERE condition.
		if (tbl != null && tbl.getJoin() == null && fromTables.size() > 1) {
			SqlTable joinTable = (SqlTable) fromTables.get(fromTables.size() - 1);
			for (int i = fromTables.size() - 2; i >= 0; i--) {
				SqlJoin join = new SqlJoin(JoinType.INNER, joinTable, joinCondition);
				SqlTable t = (SqlTable) fromTables.get(i);
				result = SqlTable.createBuilder(t.getCatalog(), t.getSchema(), t.getName()).setAlias(t.getAlias()).setJoin(join).setNestedJoin(null).setQuery(t.getQuery()).setTableValueFunction(null).setCrossApply(t.getCrossApply()).setPivot(t.getPivot()).build();
				joinTable = result;
				joinCondition = null;
			}
		}
		return result;
	}

	/**
	 * Assumes a SELECT statement; the cast fails for any other type.
	 */
	protected SqlTable resolveFromTable(SqlStatement stmt, SqlTable table) {
		return joinFromTables(table, (SqlSelectStatement) stmt);
	}

	@Override
	protected ArrayList<SqlTable> buildTables(PlanState plan, SqlStatement stmt) throws Exception {
		// Joins are expanded first because the select list, WHERE, grouping and HAVING all resolve
		// columns against the full table list.
		ArrayList<SqlTable> tables = super.buildTables(plan, stmt);
		expandJoins(tables);
		resolveSelectColumns(stmt, tables);
		SqlConditionNode condition = stmt.getCriteria();
		// The WHERE condition is resolved with the tables' row bounds ANDed in, which can add a
		// condition where none was written.
		SqlConditionNode boundedCondition = addAllBounds(condition, plan.getContext());
		resolveCondition(boundedCondition, tables, null, false, null);
		applyGrouping(stmt, tables);
		addHaving(stmt, tables);
		applyLimitOffset(stmt, plan);
		addDerivedTables(plan, tables);
		addNestedJoins(plan, tables);
		return tables;
	}

	/**
	 * Clears nodeMap so a second resolution does not keep references from the first.
	 */
	@Override
	protected void reset(List<Planner<EvaluatorContext>> planners) {
		super.reset(planners);
		this.nodeMap.clear();
	}

	@Override
	protected void prepare(int numThreads, PlanState plan) throws Exception {
		// A resolver with no parent, such as one built in convertSubQuery, has no outer map to
		// merge into.
		NodeMap ref = getParent() == null ? null : ((SelectResolver) getParent()).nodeMap;
		expandColumnRefs(ref, this.nodeMap, numThreads);
		checkGroupBy(groupedNodes(), getOptions());
		plan.setTables(groupedNodes(), this.aggregated);
	}

	@Override
	protected SqlTable getFromTable(SqlStatement stmt) {
		// Turns a comma-separated FROM list into a join chain before the base class uses it.
		return wrapTable(stmt, super.getFromTable(stmt));
	}

	/**
	 * Each select item is converted with its alias and its references are registered. No columns
	 * are passed, so items never substitute other select-list items.
	 */
	protected void resolveSelectList(SqlCollection<SqlColumn> columns, ArrayList<SqlTable> tables) throws Exception {
		for (SqlColumn column : columns) {
			SqlExpression expr = column;
			String alias = column.getAlias();
			ConditionNode node = convertExpression(expr, alias, null, null, false, tables);
			List<ColumnReference> nodes = resolveNodes(node, null, null, false, tables);
			for (ColumnReference cnode : nodes) {
				resolveTable(cnode, tables);
			}
		}
	}

	protected SqlCollection<SqlExpression> selectGroupBy(SqlStatement stmt) throws Exception {
		return ((SqlSelectStatement) stmt).getGroupBy();
	}

	protected SqlCollection<SqlOrderSpec> selectOrderBy(SqlStatement stmt) throws Exception {
		return ((SqlSelectStatement) stmt).getOrderBy();
	}

	protected SqlCollection<SqlColumn> selectColumns(SqlStatement stmt) throws Exception {
		return stmt.getColumns();
	}

	/**
	 * Passes the select list so that HAVING may name select items by alias.
	 */
	protected void resolveHaving(SqlStatement stmt, ArrayList<SqlTable> tables) throws Exception {
		SqlConditionNode condition = ((SqlSelectStatement) stmt).getHavingClause();
		resolveCondition(condition, tables, null, true, stmt.getColumns());
	}

	protected void applyLimit(SqlStatement stmt, PlanState plan) throws Exception {
		SqlSelectStatement sqlSelect = (SqlSelectStatement) stmt;
		plan.setRowLimit(sqlSelect.getLimit());
		plan.setOffset(sqlSelect.getOffset());
	}

	/**
	 * Requires exactly one starting table. Each joined table is appended before its ON condition
	 * is resolved, so the condition sees every table up to and including that one.
	 */
	protected void joinTables(ArrayList<SqlTable> tables) throws Exception {
		Check.isTrue(tables.size() == 1);
		SqlJoin join = tables.get(0).getJoin();
		while (true) {
			if (join != null) {
				SqlTable table = join.getTable();
				tables.add(table);
				resolveCondition(join.getCondition(), tables, join, false, null);
				join = table.getJoin();
			} else {
				return;
			}
		}
	}

	protected void resolveDerivedTables(PlanState plan, ArrayList<SqlTable> tables) throws Exception {
		// Starts at index 1, so the first FROM table is never treated as a derived table here.
		for (int i = 1; i < tables.size(); i++) {
			SqlTable dt = tables.get(i);
			if (SubQueryResolver.isDerivedTable(dt)) {
				// The derived table's outer references are detached from their parent and resolved
				// against the outer tables. The binding is stored on the plan under the sub-query.
				List<SubQueryParameter> params = convertSubQuery(dt.getQuery(), tables);
				for (SubQueryParameter sqp : params) {
					ColumnReference cnode = sqp.getColumn();
					sqp.setParent((ConditionHolder) null);
					resolveTable(cnode, tables);
				}
				SubQueryBinding callback = new SubQueryBinding(params);
				plan.putStatementInfo(dt.getQuery(), callback);
			}
		}
	}

	/**
	 * For each nested-join table, resolves the nested table and the table it joins, recursing into
	 * deeper nesting first so inner conditions come earlier. Only results that are JoinCondition
	 * nodes are kept, and the list is created lazily, staying null if none are found.
	 */
	protected List<JoinCondition> resolveNestedJoinTables(ArrayList<SqlTable> tables, List<JoinCondition> joins) throws Exception {
		for (SqlTable table : tables) {
			if (table.isNestedJoinTable()) {
				ArrayList<SqlTable> ltables = new ArrayList<>();
				SqlTable nestedTable = table.getNestedJoin();
				SqlJoin join = nestedTable.getJoin();
				ltables.add(nestedTable);
				ltables.add(join.getTable());
				joins = resolveNestedJoinTables(ltables, joins);
				ConditionNode cnode = convertExpression((SqlExpression) join.getCondition(), null, null, join, false, ltables);
				if (cnode instanceof JoinCondition) {
					if (joins == null) {
						joins = new ArrayList();
					}
					joins.add((JoinCondition) cnode);
				}
			}
		}
		return joins;
	}
}
