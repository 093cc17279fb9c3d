/*
 * Rewrites SQL trees so CASE formula columns can stand where a condition is expected. In criteria
 * clauses a CASE whose parameter list ends in a criteria gets the numbers 1 and 0 appended as two
 * more parameters. A CASE used as either operand of a logical condition becomes CASE = 1, and CASE
 * IS TRUE becomes CASE = 1. Each override makes its edit first and then hands the result to the
 * base modifier.
 */
package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ComparisonType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

public class CaseConditionModifier extends SqlModifier {

    @Override
    protected SqlColumn modifyColumn(SqlColumn input) throws Exception {

        // Applies only while the inherited clause field marks a criteria clause; columns anywhere
        // else go straight to the base class.
        if (clause == CLAUSE_TYPE.CRITERIA) {
            if (isCaseExpression(input)) {
                SqlFormulaColumn formulaColumn = (SqlFormulaColumn) input;
                SqlCollection caseParameters = formulaColumn.getParameters();

                // Fires only for a non-empty, even-length list whose last item is a criteria, e.g.
                // a two-item list ending in a criteria grows to four; odd lengths or any other
                // last item are left alone.
                if (
                        caseParameters.size() > 0
                                && (caseParameters.size() % 2) == 0
                                && caseParameters.get(caseParameters.size() - 1) instanceof SqlCriteria) {

                    // 1 is added before 0, both after the trailing criteria.
                    caseParameters.add(new SqlValueExpression(SqlValueType.NUMBER, "1"));
                    caseParameters.add(new SqlValueExpression(SqlValueType.NUMBER, "0"));
                }
            }
        }
        return super.modifyColumn(input);
    }

    @Override
    protected SqlConditionNode modifyCondition(SqlConditionNode node) throws Exception {

        // Both sides of a logical condition are wrapped; a new node with the same logic operator
        // is built only when a side changed.
        if (node instanceof SqlCondition) {

            SqlCondition condition = (SqlCondition) node;

            SqlExpression left = wrapCaseExpression(condition.getLeft());
            SqlExpression right = wrapCaseExpression(condition.getRight());

            // Reference comparison works because wrapCaseExpression hands back the very same
            // object when it wraps nothing, so an untouched condition passes on as it came.
            if (left != condition.getLeft() || right != condition.getRight()) {
                node = new SqlCondition(left, condition.getLogicOp(), right);
            }
        } else if (node instanceof SqlCriteria) {

            SqlCriteria criteria = (SqlCriteria) node;

            // Matches only when the right side is the same instance as the shared true value; a
            // separately built true literal is not rewritten.
            if (
                    isCaseExpression(criteria.getLeft())
                            && criteria.getOperator() == ComparisonType.IS
                            && criteria.getRight() == SqlValueExpression.getTrueValueInstance()) {

                node = new SqlCriteria(criteria.getLeft(), ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.NUMBER, "1"));
            }
        }

        return super.modifyCondition(node);
    }

    // Private
    private SqlExpression wrapCaseExpression(SqlExpression expression) {

        // Non-CASE expressions, null included, come back as the same reference.
        if (isCaseExpression(expression)) {
            expression = new SqlCriteria(expression, ComparisonType.EQUAL, new SqlValueExpression(SqlValueType.NUMBER, "1"));
        }

        return expression;
    }

    private boolean isCaseExpression(SqlExpression expression) {

        // True only for a formula column named CASE in any letter case; other expression types and
        // null give false.
        if (expression instanceof SqlFormulaColumn) {
            if (StringUtils.equalsIgnoreCase("CASE", ((SqlFormulaColumn) expression).getColumnName())) {
                return true;
            }
        }

        return false;
    }
}
