package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.List;

/** Replaces c = v1 OR c = v2 OR ... (one column, values only) with c IN (v1, v2, ...). */
final class OrToInRewriter extends SqlModifier {

    @Override
    protected SqlConditionNode modifyCondition(SqlConditionNode condition) throws Exception {
        List<SqlCriteria> terms = new ArrayList<SqlCriteria>();
        if (!(condition instanceof SqlCondition) || !collect(condition, terms)) return super.modifyCondition(condition);
        String name = ((SqlGeneralColumn) terms.get(0).getLeft()).getFullName();
        SqlExpression[] values = new SqlExpression[terms.size()];
        for (int i = 0; i < values.length; i++) {
            if (!StringUtils.equalsIgnoreCase(name, ((SqlGeneralColumn) terms.get(i).getLeft()).getFullName())) return super.modifyCondition(condition);
            values[i] = terms.get(i).getRight();
        }
        return new SqlCriteria(terms.get(0).getLeft(), ComparisonType.IN, new SqlExpressionList(values));
    }

    private static boolean collect(SqlExpression e, List<SqlCriteria> terms) {
        if (e instanceof SqlCondition && ((SqlCondition) e).getLogicOp() == SqlLogicalOperator.Or) {
            return collect(((SqlCondition) e).getLeft(), terms) && collect(((SqlCondition) e).getRight(), terms);
        }
        if (!(e instanceof SqlCriteria)) return false;
        SqlCriteria c = (SqlCriteria) e;
        if (c.getOperator() != ComparisonType.EQUAL || !(c.getLeft() instanceof SqlGeneralColumn) || !(c.getRight() instanceof SqlValueExpression)) return false;
        terms.add(c);
        return true;
    }
}
