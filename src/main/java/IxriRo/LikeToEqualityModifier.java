/*
 * Rewrites SQL conditions so that a LIKE whose right side is a value that LikePattern classifies
 * as Literal becomes an equality. A plain LIKE turns into EQUAL, and a NOT over such a LIKE turns
 * into a single NOT_EQUAL criteria. Every other node goes to the base SqlModifier, and the
 * original objects are returned when nothing changes.
 */
package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlModifier;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

public class LikeToEqualityModifier extends SqlModifier {

	@Override
	protected SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception {
		if (condition instanceof SqlConditionNot) {
			return modifyNot((SqlConditionNot) condition);
		}

		// Subquery conditions go to the base class without the LIKE rewrite being tried.
		if (condition instanceof SqlConditionInSelect) {
			return super.modifyCondition(condition);
		}

		if (condition instanceof SqlCriteria) {
			return rewriteLike((SqlCriteria) condition, ComparisonType.EQUAL);
		}

		return super.modifyCondition(condition);
	}

	private SqlConditionNode modifyNot(SqlConditionNot not) throws Exception {
		SqlConditionNode child = (SqlConditionNode) not.getCondition();

		if (child instanceof SqlCriteria) {
			SqlCriteria rewritten = rewriteLike((SqlCriteria) child, ComparisonType.NOT_EQUAL);
			// rewriteLike returns the same instance when it leaves the criteria alone, so this
			// identity test tells whether the NOT can be dropped in favour of NOT_EQUAL.
			if (rewritten != child) {
				return rewritten;
			} else {
				return not;
			}
		}

		SqlConditionNode inner = super.modifyCondition(child);

		// Reusing the original NOT when the child is unchanged keeps unchanged trees as the same
		// objects.
		if (inner == child) {
			return not;
		}

		return new SqlConditionNot(inner);
	}

	private SqlCriteria rewriteLike(SqlCriteria criteria, ComparisonType replacementOperator) {
		// Only a literal pattern can be folded into an equality.
		if (criteria.getOperator() != ComparisonType.LIKE || !(criteria.getRight() instanceof SqlValueExpression)) {
			return criteria;
		}

		// A single-element array, the form the LikePattern calls take.
		char[] quote = escapeCharOf(criteria.getEscape());
		String pattern = criteria.getRight().evaluate().getValueAsString("");

		if (LikePattern.classifyWithEscape(pattern, quote) != LikePattern.PatternType.Literal) {
			return criteria;
		}

		String modified = LikePattern.stripPercentWithEscape(pattern, quote);

		return new SqlCriteria(criteria.getLeft(), replacementOperator, buildValueExpression(criteria.getRight(), modified));
	}

	private SqlExpression buildValueExpression(SqlExpression original, String newValue) {
		if (!(original instanceof SqlValueExpression)) {
			// Column references and other non-literal rights are left
			// untouched -- we cannot fold the LIKE into an equality.
			return original;
		}
		SqlValueExpression values = (SqlValueExpression) original;

		SqlValue value = values.evaluate();

		// The parameter name, value type and culture of the old value are kept; only the text is
		// swapped for the stripped pattern.
		return new SqlValueExpression(values.getParameterName(), new SqlValue(value.getValueType(), newValue, value.getCulture()));
	}

	/**
	 * Resolves the escape character of a LIKE.  When the LIKE has a
	 * single-character ESCAPE clause, that character is used; otherwise
	 * a backslash is returned.
	 */
	private char[] escapeCharOf(SqlExpression escape) {
		char[] quote = new char[]{'\\'};

		if (escape == null) {
			return quote;
		}

		try {
			String escapeStr = escape.evaluate().getValueAsString("");
			if (escapeStr.length() != 1) {
				return quote;
			}
			quote[0] = escapeStr.charAt(0);
		} catch (Exception e) {
			return quote;
		}

		return quote;
	}
}
