package IxriRo;

import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlModifier;

/**
 * Puts a criteria in the place of one IN (SELECT ...) condition of a query: the sub-query was run
 * first and the criteria lists its values (left IN (v1, v2 ...)). The condition is found by
 * identity.
 */
public class SubqueryListModifier extends SqlModifier {
	private final SqlConditionInSelect subquery;
	private final SqlCriteria replacement;

	public SubqueryListModifier(SqlConditionInSelect subquery, SqlCriteria replacement) {
		this.subquery = subquery;
		this.replacement = replacement;
	}

	@Override
	protected SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception {
		if (condition == subquery)
			return replacement;
		return super.modifyCondition(condition);
	}
}
