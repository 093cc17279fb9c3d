/*
 * Rewrites one clause of a SELECT (GROUP BY, ORDER BY or HAVING, chosen at construction) so that
 * expressions equal to an aliased select-list column become a plain reference to that alias.
 * rewrite recurses into both sides of a union, skips selects without a table, runs ScopeTracker
 * over the statement, and then loads the aliased columns into the inner AliasMatcher. It then
 * passes each clause expression through ExpressionRewriter.rewriteExpression. The matcher's two
 * callbacks share its replacements map: canRewrite decides a match and stores the substitute, and
 * rewrite only swaps nodes that already have a stored entry. Formulas, operations and DISTINCT
 * FROM forms match by their generated SQL text; plain columns match by table and column name.
 */
package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ComparisonType;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDistinctFromColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class AliasRewriter extends BaseStatementRewriter {

	/**
	 * Only the clause equal to this value is rewritten; the other two clauses are left as they
	 * are.
	 */
	private final CLAUSE_TYPE clauseType;
	/**
	 * One matcher is reused for every call, and initColumns resets its column list and replacement
	 * map each time.
	 */
	private final AliasMatcher aliasMatcher;

	/**
	 * @param extendedRewriter rewriter passed to the base class
	 * @param errors error list (for warnings)
	 * @param clauseType clause whose expressions are replaced by column aliases
	 */
	public AliasRewriter(BaseStatementRewriter extendedRewriter, List<Exception> errors, CLAUSE_TYPE clauseType) {
		super(extendedRewriter, errors);
		this.aliasMatcher = new AliasMatcher();
		this.clauseType = clauseType;
	}

	@Override
	public void rewrite(SqlStatement statement, IDataMetadata metadata, CteScope context) throws Exception {
		// Statements that are not queries pass through unchanged.
		if (!(statement instanceof SqlQueryStatement)) {
			return;
		}
		// Each side of a union is treated as its own SELECT, so aliases from one branch are never
		// applied to the other.
		if (statement instanceof SqlSelectUnionStatement) {
			SqlSelectUnionStatement selectUnionStatement = (SqlSelectUnionStatement) statement;
			rewrite(selectUnionStatement.getLeft(), metadata, context);
			rewrite(selectUnionStatement.getRight(), metadata, context);
			return;
		}
		SqlSelectStatement select = (SqlSelectStatement) statement;
		if (select.getTable() == null) {
			return;
		}

		// ScopeTracker runs before the empty-clause checks below, so it processes the statement
		// even when there is nothing to replace.
		new ScopeTracker(this, errors, metadata, context).process(statement);
		if (clauseType == CLAUSE_TYPE.GROUPBY && select.getGroupBy().size() == 0) {
			return;
		}
		if (clauseType == CLAUSE_TYPE.ORDERBY && select.getOrderBy().size() == 0) {
			return;
		}
		if (clauseType == CLAUSE_TYPE.HAVING && select.getHavingClause() == null) {
			return;
		}

		// Only aliased columns can be targets. For SELECT a + b AS s, c FROM t, the matcher sees
		// just the a + b column and would rewrite a + b in the clause to s.
		SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
		for (SqlColumn c : select.getColumns()) {
			if (c.hasAlias()) {
				columns.add(c);
			}
		}
		aliasMatcher.initColumns(columns);
		if (clauseType == CLAUSE_TYPE.GROUPBY) {
			SqlCollection<SqlExpression> list = select.getGroupBy();
			for (int i = 0; i < list.size(); i++) {
				SqlExpression e = list.get(i);
				SqlExpression replacement = ExpressionRewriter.rewriteExpression(e, null, aliasMatcher);
				// Compared by identity: the list slot is written only when a different node object
				// came back.
				if (replacement != e) {
					list.set(i, replacement);
				}
			}
			// The rewritten list is stored back together with the current getEachGroupBy value,
			// unchanged.
			select.setGroupByClause(list, select.getEachGroupBy());
		}
		if (clauseType == CLAUSE_TYPE.ORDERBY) {
			SqlCollection<SqlOrderSpec> list = select.getOrderBy();
			for (int i = 0; i < list.size(); i++) {
				SqlOrderSpec order = list.get(i);
				SqlExpression e = order.getExpr();
				SqlExpression replacement = ExpressionRewriter.rewriteExpression(e, null, aliasMatcher);
				if (replacement != e) {
					// SqlOrderSpec is rebuilt rather than edited, keeping direction and null
					// ordering; only its expression changes.
					list.set(i, new SqlOrderSpec(replacement, order.getOrder(), order.isNullsFirst(), order.hasNulls()));
				}
			}
			select.setOrderBy(list);
		}
		if (clauseType == CLAUSE_TYPE.HAVING) {
			SqlConditionNode having = select.getHavingClause();
			select.setHavingClause((SqlConditionNode) ExpressionRewriter.rewriteExpression(having, null, aliasMatcher));
		}
	}

	class AliasMatcher implements ExpressionNodeRewriter {

		private SqlCollection<SqlColumn> columns;
		/**
		 * Parallel to columns: entry i holds the built SQL of column i, or null when there is
		 * none, so both lists must stay the same length.
		 */
		private ArrayList<String> columnSqls;
		/**
		 * Filled by canRewrite and read by rewrite, keyed by the expression object that was
		 * visited.
		 */
		private HashMap<SqlExpression, SqlExpression> replacements;
		private SqlBuilder builder;

		public AliasMatcher() {
			try {
				// If the builder cannot be created it stays null, and canRewrite then answers
				// false for every expression.
				this.builder = SqlBuilder.createBuilder();
			} catch (Exception x) {
				// builder stays null; matching is then disabled
			}
		}

		/**
		 * Set list of columns to match.
		 * @param columns
		 */
		public void initColumns(SqlCollection<SqlColumn> columns) {
			this.columns = columns;
			this.columnSqls = new ArrayList<String>();
			this.replacements = new HashMap<SqlExpression, SqlExpression>();
			for (SqlColumn c : columns) {
				boolean set = false;
				try {
					// A formula column is built whole, while an operation column is built from its
					// inner expression, so its text can equal a bare operation expression written
					// in the clause.
					if (builder != null && (c instanceof SqlFormulaColumn)) {
						columnSqls.add(builder.buildExpr(c));
						set = true;
					} else if (builder != null && (c instanceof SqlOperationColumn)) {
						SqlOperationColumn oc = (SqlOperationColumn) c;
						columnSqls.add(builder.buildExpr(oc.getExpr()));
						set = true;
					}
				} catch (Exception x) {
					// Catch and set to null
				}
				// Plain and DISTINCT FROM columns, and columns whose SQL failed to build, get a
				// null entry, which canRewrite skips as blank.
				if (!set) {
					columnSqls.add(null);
				}
			}
		}

		@Override
		public boolean canRewrite(SqlExpression e, SqlExpression parent) {
			if (builder == null) {
				return false;
			}
			SqlColumn alias = null;
			// A DISTINCT FROM column in the clause matches an aliased one of the same polarity
			// whose two operands build to the same SQL.
			if (e instanceof SqlDistinctFromColumn) {
				SqlDistinctFromColumn distinct = (SqlDistinctFromColumn) e;
				alias = findDistinctMatchFor(distinct);
			} else if (e instanceof SqlCriteria) {
				SqlCriteria criteria = (SqlCriteria) e;
				ComparisonType type = criteria.getOperator();
				// Other comparison operators are never matched.
				if (type == ComparisonType.DISTINCT_FROM || type == ComparisonType.NOT_DISTINCT_FROM) {
					alias = findDistinctMatch(criteria);
				}
			} else if (e instanceof SqlFormulaColumn || e instanceof SqlOperationExpression) {
				String sql;
				try {
					sql = builder.buildExpr(e);
				} catch (Exception x) {
					return false;
				}
				// The first aliased column with identical SQL text wins, so a duplicate later in
				// the select list is never chosen.
				for (int i = 0; i < columns.size(); i++) {
					String colsql = columnSqls.get(i);
					if (!StringUtils.isBlank(colsql)) {
						if (sql.equals(colsql)) {
							alias = columns.get(i);
							break;
						}
					}
				}
			} else if (e instanceof SqlGeneralColumn) {
				SqlGeneralColumn expr = (SqlGeneralColumn) e;
				for (int i = 0; i < columns.size(); i++) {
					SqlColumn column = columns.get(i);
					if (column instanceof SqlGeneralColumn) {
						// A clause column without a table matches any aliased plain column of that
						// name; with a table, the aliased column needs a table of the same full
						// name. Column names are compared case-sensitively, so ORDER BY t.x
						// matches t.x AS y but not x AS y with no table.
						if (expr.getTable() == null || (column.getTable() != null && StringUtils.sameName(expr.getTable().getFullName(), column.getTable().getFullName()))) {
							if (column.getColumnName().equals(((SqlGeneralColumn) e).getColumnName())) {
								alias = column;
								break;
							}
						}
					}
				}
			}
			if (alias != null) {
				// The substitute is a new plain column named only by the alias.
				replacements.put(e, new SqlGeneralColumn(alias.getAlias()));
				return true;
			}
			return false;
		}

		private SqlColumn findDistinctMatch(SqlCriteria criteria) {
			ComparisonType type = criteria.getOperator();
			SqlExpression left = criteria.getLeft();
			SqlExpression right = criteria.getRight();
			for (int i = 0; i < columns.size(); i++) {
				SqlColumn column = columns.get(i);
				if (column instanceof SqlDistinctFromColumn) {
					SqlDistinctFromColumn distinct = (SqlDistinctFromColumn) column;
					// Polarity must agree, and operands are compared in order, so a IS DISTINCT
					// FROM b does not match b IS DISTINCT FROM a.
					if ((distinct.isNotDistinct() && type == ComparisonType.NOT_DISTINCT_FROM) || ((!distinct.isNotDistinct() && type == ComparisonType.DISTINCT_FROM))) {
						if (sameSql(left, distinct.getLeft())) {
							if (sameSql(right, distinct.getRight())) {
								return column;
							}
						}
					}
				}
			}
			return null;
		}

		private SqlColumn findDistinctMatchFor(SqlDistinctFromColumn c) {
			SqlExpression left = c.getLeft();
			SqlExpression right = c.getRight();
			boolean flip = c.isNotDistinct();
			for (int i = 0; i < columns.size(); i++) {
				SqlColumn column = columns.get(i);
				if (column instanceof SqlDistinctFromColumn) {
					SqlDistinctFromColumn distinct = (SqlDistinctFromColumn) column;
					if ((distinct.isNotDistinct() && flip) || (!distinct.isNotDistinct() && !flip)) {
						if (sameSql(left, distinct.getLeft())) {
							if (sameSql(right, distinct.getRight())) {
								return column;
							}
						}
					}
				}
			}
			return null;
		}

		/**
		 * A failure to build either side counts as no match instead of raising an error.
		 */
		private boolean sameSql(SqlExpression left, SqlExpression right) {
			String leftSql;
			try {
				leftSql = builder.buildExpr(left);
			} catch (Exception x) {
				return false;
			}
			String rightSql;
			try {
				rightSql = builder.buildExpr(right);
			} catch (Exception x) {
				return false;
			}
			return leftSql.equals(rightSql);
		}

		@Override
		public SqlExpression rewrite(SqlExpression e, SqlExpression parent) {
			SqlExpression replacement = replacements.get(e);
			if (replacement != null) {
				// A matched comparison is replaced by a new criteria that compares the alias with
				// the true value through IS, so the clause still holds a criteria node.
				if (e instanceof SqlCriteria) {
					return new SqlCriteria(replacement, ComparisonType.IS, "PREDICT TRUE", SqlValueExpression.getTrueValueInstance());
				}
				return replacement;
			}
			// Unmatched nodes are returned as they are, which keeps the identity test in the
			// caller false.
			return e;
		}
	}

}
