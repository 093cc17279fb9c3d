/*
 * Removes redundant range comparisons on the same column from a select's criteria. The rewrite
 * recurses through both sides of unions and acts only when the criteria tree uses a single logical
 * operator throughout. It then makes two passes, one for lower bounds with LowerBoundComparator
 * and one for upper bounds with UpperBoundComparator. In each pass collectMergeable flattens the
 * leaves into a list of CriteriaEntry, dropping either a new comparison or an earlier one whenever
 * the comparator decides, and joinConditions rebuilds the tree from what is left. The visiting
 * field must be set before collection, because getColumnType reads the current query's table
 * through it.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.List;

public class CriteriaMerger extends BaseStatementRewriter
{
	private final SqlStatement statement;

	/**
	 * The select being rewritten; it is overwritten for each query, including each branch of a
	 * union, so getColumnType always reads the table of the query currently being collected.
	 */
	private SqlSelectStatement visiting;

	public CriteriaMerger(BaseStatementRewriter owner, List<Exception> errors, SqlStatement stmt)
	{
		super(owner, errors);

		this.statement = stmt;
	}

	@Override
	public void rewrite(SqlStatement ast, IDataMetadata meta, CteScope scope) throws Exception
	{
		if (!(ast instanceof SqlQueryStatement))
		{
			return;
		}

		if (ast instanceof SqlSelectUnionStatement)
		{
			SqlSelectUnionStatement union = (SqlSelectUnionStatement)ast;

			// Each side of a union is rewritten as its own select, so bounds are merged within one
			// branch and never across branches.
			this.rewrite(union.getLeft(), meta, scope);
			this.rewrite(union.getRight(), meta, scope);
		}
		else
		{
			SqlSelectStatement query = (SqlSelectStatement)ast;

			ScopeTracker resolver = new ScopeTracker(this, errors, meta, scope);
			resolver.process(query);

			SqlConditionNode criteria = query.getCriteria();

			if (criteria == null)
			{
				return;
			}

			if (criteria instanceof SqlCriteria)
			{
				return;
			}

			SqlLogicalOperator logic = SqlLogicalOperator.Unknown;

			// The whole tree must use one operator so its leaves can be listed flat and rejoined
			// with that operator without changing meaning; a > 1 AND (a > 2 OR b < 3) is mixed and
			// is kept as written.
			if (usesOnlyOperator(criteria, SqlLogicalOperator.And))
			{
				logic = SqlLogicalOperator.And;
			}
			else if (usesOnlyOperator(criteria, SqlLogicalOperator.Or))
			{
				logic = SqlLogicalOperator.Or;
			}

			if (logic == SqlLogicalOperator.Unknown)
			{
				// Mixed And/Or expressions are left unchanged.

				return;
			}

			this.visiting = query;

			ArrayList<CriteriaEntry> nodes = new ArrayList<CriteriaEntry>();
			ArrayList<ComparisonType> comps = new ArrayList<ComparisonType>();
			boolean changed = false;

			comps.add(ComparisonType.BIGGER);
			comps.add(ComparisonType.BIGGER_EQUAL);

			LowerBoundComparator comp1 = new LowerBoundComparator();

			// First pass: lower bounds (> and >=). A true result means at least one comparison was
			// dropped, so the tree is rebuilt from the surviving entries.
			if (collectMergeable(criteria, comps, comp1, nodes, logic, meta, scope))
			{
				criteria = joinConditions(nodes, logic);
				changed = true;
			}

			// The lists are reused, so they are cleared before the second pass, which walks the
			// criteria as rebuilt by the first pass for < and <=.
			nodes.clear();
			comps.clear();

			comps.add(ComparisonType.SMALLER);
			comps.add(ComparisonType.SMALLER_EQUAL);

			UpperBoundComparator comp2 = new UpperBoundComparator();

			if (collectMergeable(criteria, comps, comp2, nodes, logic, meta, scope))
			{
				criteria = joinConditions(nodes, logic);
				changed = true;
			}

			if (changed)
			{
				query.setCriteria(criteria);
			}
		}
	}

	/**
	 * Returns false as soon as a SqlCondition with another operator is found; leaves and any other
	 * nodes count as matching.
	 */
	private boolean usesOnlyOperator(SqlConditionNode source, SqlLogicalOperator logic)
	{
		if (source instanceof SqlCondition)
		{
			SqlCondition cond = (SqlCondition)source;

			if (logic != cond.getLogicOp())
			{
				return false;
			}

			if (cond.getLeft() instanceof SqlConditionNode)
			{
				if (!usesOnlyOperator((SqlConditionNode)cond.getLeft(), logic))
				{
					return false;
				}
			}

			if (cond.getRight() instanceof SqlConditionNode)
			{
				if (!usesOnlyOperator((SqlConditionNode)cond.getRight(), logic))
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Appends one entry per SqlCriteria leaf in left-to-right order and returns true if any leaf
	 * was settled against an earlier one. A leaf is mergeable only if its operator is in comps,
	 * its left side is a column and its right side is an evaluatable value. Such a leaf is
	 * compared with the nearest earlier mergeable entry on the same column: a true match removes
	 * that entry and keeps the leaf, while a false match drops the leaf.
	 */
	private boolean collectMergeable(
		SqlExpression expr,
		ArrayList<ComparisonType> comps,
		SqlComparator comp,
		ArrayList<CriteriaEntry> nodes,
		SqlLogicalOperator logic,
		IDataMetadata meta,
		CteScope scope)
	{
		if (expr instanceof SqlCriteria)
		{
			boolean merged = false;
			SqlCriteria current = (SqlCriteria)expr;
			ComparisonType type = current.getOperator();
			String columnName = null;
			boolean useEntry = true;
			CriteriaEntry entry = null;

			if (isOperatorIn(type, comps))
			{
				if (current.getLeft() instanceof SqlGeneralColumn)
				{
					SqlGeneralColumn column = (SqlGeneralColumn)current.getLeft();
					columnName = column.getFullName();

					SqlExpression exp = current.getRight();

					if (exp instanceof SqlValueExpression)
					{
						if (exp.isEvaluatable())
						{
							entry = new CriteriaEntry(current, columnName, true);

							// Scanning backwards reaches the most recent entry first; the break
							// means at most one comparison succeeds for each leaf.
							for (int a = nodes.size() - 1; a >= 0; a--)
							{
								CriteriaEntry prev = nodes.get(a);

								if (prev.isMergeable()
									&& StringUtils.equal(columnName, prev.getColumnName())
									&& isOperatorIn(prev.getCriteria().getOperator(), comps))
								{
									try
									{
										// Reading GREATER as the current value being larger, x > 3
										// AND x > 5 makes LowerBoundComparator return true, so x >
										// 3 is removed and x > 5 is kept.
										if (comp.matches(current, prev.getCriteria(),
											getColumnType(columnName, meta, scope), logic))
										{
											nodes.remove(a);
										}
										else
										{
											useEntry = false;
										}

										// merged is set whether the leaf or the earlier entry was
										// dropped, since either way the list no longer matches the
										// tree.
										merged = true;
										break;
									}
									catch (Exception ex)
									{
										// Not comparable; try the next entry.
									}
								}
							}
						}
					}
				}
			}

			if (useEntry)
			{
				// Non-mergeable leaves are still kept so the rebuilt tree retains every
				// comparison; columnName is null here when the left side is not a column.
				nodes.add(entry != null ? entry : new CriteriaEntry(current, columnName, false));
			}

			return merged;
		}
		else if (expr instanceof SqlCondition)
		{
			SqlCondition cond = (SqlCondition)expr;

			// Both sides are collected before combining, so the right subtree is always visited
			// even when the left side already merged.
			boolean a = collectMergeable(cond.getLeft(), comps, comp, nodes, logic, meta, scope);
			boolean b = collectMergeable(cond.getRight(), comps, comp, nodes, logic, meta, scope);

			return a || b;
		}

		return false;
	}

	/**
	 * Looks in the table of the query being visited.
	 * CTE names get -99; a column missing from the metadata throws.
	 */
	private int getColumnType(String columnName, IDataMetadata meta, CteScope scope) throws Exception
	{
		SqlTable table = visiting.getTable();
		String name = table.getName();

		if (ExpressionRewriter.isCteName(name, scope))
		{
			// Names found in the scope have no column metadata

			return -99;
		}

		ColumnInfo[] columns = meta.getColumnMetadata(table.getCatalog(), table.getSchema(), name);

		for (int a = 0; a < columns.length; a++)
		{
			ColumnInfo column = columns[a];

			if (StringUtils.equal(columnName, column.getColumnName()))
			{
				return column.getDataType();
			}
		}

		// collectMergeable catches this, so the leaf is just not compared with that entry and the
		// search moves on to earlier ones.
		throw ExceptionFactory.create("The column meta is not found!");
	}

	private boolean isOperatorIn(ComparisonType type, ArrayList<ComparisonType> comps)
	{
		for (int a = 0; a < comps.size(); a++)
		{
			if (type == comps.get(a))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Rebuilds a condition from the surviving entries in list order, joined by the single operator
	 * that usesOnlyOperator confirmed.
	 */
	private SqlConditionNode joinConditions(ArrayList<CriteriaEntry> nodes, SqlLogicalOperator logic)
	{
		List<SqlExpression> exprs = new ArrayList<SqlExpression>();

		for (int a = 0; a < nodes.size(); a++)
		{
			exprs.add(nodes.get(a).getCriteria());
		}

		return SqlUtilities.joinConditions(exprs, logic);
	}

	// A collected comparison with its column name and whether it may be merged.
	class CriteriaEntry
	{
		private SqlCriteria criteria;
		private String columnName;
		private boolean mergeable;

		public CriteriaEntry(SqlCriteria criteria, String columnName, boolean mergeable)
		{
			this.criteria = criteria;
			this.columnName = columnName;
			this.mergeable = mergeable;
		}

		public SqlCriteria getCriteria()
		{
			return this.criteria;
		}

		public String getColumnName()
		{
			return this.columnName;
		}

		public boolean isMergeable()
		{
			return this.mergeable;
		}
	}

	/**
	 * Chooses between two lower bounds on one column: true keeps current and removes prev, and
	 * false drops current. Under And the larger bound survives, and under Or the smaller one does.
	 * On equal values And keeps > over >= and Or keeps >= over >, while two identical operators
	 * drop the later comparison.
	 */
	class LowerBoundComparator extends SqlComparator
	{
		public LowerBoundComparator()
		{
			this.compareNumbers = true;
			this.compareDates = true;
		}

		@Override
		public boolean matches(SqlCriteria current, SqlCriteria prev, int columnType, SqlLogicalOperator logic)
			throws Exception
		{
			Ordering order = compareExpressions(current.getRight(), prev.getRight(), columnType);

			if (order == Ordering.NOT_COMPARABLE)
			{
				// The throw makes collectMergeable skip this entry instead of guessing an order.
				throw ExceptionFactory.create("The criteria can't be compared!");
			}

			if (logic == SqlLogicalOperator.And)
			{
				if (order == Ordering.GREATER)
				{
					return true;
				}
				else if (order == Ordering.EQUAL)
				{
					ComparisonType currentType = current.getOperator();
					ComparisonType prevType = prev.getOperator();

					if (currentType == ComparisonType.BIGGER && prevType == ComparisonType.BIGGER_EQUAL)
					{
						return true;
					}
					else if (currentType == ComparisonType.BIGGER_EQUAL && prevType == ComparisonType.BIGGER)
					{
						return false;
					}
	
					return false;
				}
				else
				{
					return false;
				}
			}
			else if (logic == SqlLogicalOperator.Or)
			{
				if (order == Ordering.GREATER)
				{
					return false;
				}
				else if (order == Ordering.EQUAL)
				{
					ComparisonType currentType = current.getOperator();
					ComparisonType prevType = prev.getOperator();

					if (currentType == ComparisonType.BIGGER && prevType == ComparisonType.BIGGER_EQUAL)
					{
						return false;
					}
					else if (currentType == ComparisonType.BIGGER_EQUAL && prevType == ComparisonType.BIGGER)
					{
						return true;
					}
	
					return false;
				}
				else
				{
					return true;
				}
			}
			else
			{
				throw ExceptionFactory.create("Not Supported!");
			}
		}
	}

	/**
	 * Mirrors the lower-bound rules: under And the smaller limit survives and < beats <= on equal
	 * values, while under Or the larger limit survives and <= beats <. For example, x < 10 OR x <
	 * 4 keeps x < 10 whichever comes first.
	 */
	class UpperBoundComparator extends SqlComparator
	{
		public UpperBoundComparator()
		{
			compareNumbers = true;
			compareDates = true;
		}

		@Override
		public boolean matches(SqlCriteria current, SqlCriteria prev, int columnType, SqlLogicalOperator logic)
			throws Exception
		{
			Ordering order = compareExpressions(current.getRight(), prev.getRight(), columnType);

			if (order == Ordering.NOT_COMPARABLE)
			{
				throw ExceptionFactory.create("The criteria can't be compared!");
			}

			if (logic == SqlLogicalOperator.And)
			{
				if (order == Ordering.GREATER)
				{
					return false;
				}
				else if (order == Ordering.EQUAL)
				{
					ComparisonType currentType = current.getOperator();
					ComparisonType prevType = prev.getOperator();

					if (currentType == ComparisonType.SMALLER && prevType == ComparisonType.SMALLER_EQUAL)
					{
						return true;
					}
					else if (currentType == ComparisonType.SMALLER_EQUAL && prevType == ComparisonType.SMALLER)
					{
						return false;
					}
	
					return false;
				}
				else
				{
					return true;
				}
			}
			else
			if (logic == SqlLogicalOperator.Or)
			{
				if (order == Ordering.GREATER)
				{
					return true;
				}
				else if (order == Ordering.EQUAL)
				{
					ComparisonType currentType = current.getOperator();
					ComparisonType prevType = prev.getOperator();

					if (currentType == ComparisonType.SMALLER && prevType == ComparisonType.SMALLER_EQUAL)
					{
						return false;
					}
					else if (currentType == ComparisonType.SMALLER_EQUAL && prevType == ComparisonType.SMALLER)
					{
						return true;
					}
	
					return false;
				}
				else
				{
					return false;
				}
			}
			else
			{
				throw ExceptionFactory.create("Not Supported!");
			}
		}
	}
}
