package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A SqlModifier walk changes a statement and reports the change. */
class SqlModelModifierTest {
    /** Renames every plain reference to column a into b, in every clause and subquery. */
    static class RenameA extends SqlModifier {
        @Override
        protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
            if (column instanceof SqlGeneralColumn && column.getValueExpr() == null && "a".equals(column.getColumnName())) {
                return new SqlGeneralColumn(column.getTable(), "b", column.hasAlias() ? column.getAlias() : null);
            }
            return super.modifyColumn(column);
        }
    }

    @Test
    void walkRewritesEveryClauseAndReportsChange() throws Exception {
        SqlParser p = SqlParser.Parse("SELECT a, c FROM t WHERE a = 1 AND x IN (SELECT a FROM u) GROUP BY a ORDER BY a");
        SqlParser copy = (SqlParser) p.clone();
        assertTrue(new RenameA().modify(copy));
        assertEquals("SELECT [b], [c] FROM [t] WHERE [b] = 1 AND [x] IN (SELECT [b] FROM [u]) GROUP BY [b] ORDER BY [b]",
                SqlBuilder.createBuilder().build(copy.getStatement()));
        // The clone was changed, the original was not.
        assertEquals("SELECT [a], [c] FROM [t] WHERE [a] = 1 AND [x] IN (SELECT [a] FROM [u]) GROUP BY [a] ORDER BY [a]",
                SqlBuilder.createBuilder().build(p.getStatement()));
        assertFalse(new RenameA().modify(copy));
    }

    @Test
    void alwaysTrueCriteriaIsDroppedFromUpdate() throws Exception {
        SqlUpdateStatement u = SqlParser.Parse("UPDATE t SET a = 1 WHERE c = 2").getUpdate();
        u.addCondition(new SqlCriteria(null, ComparisonType.TRUE, null));
        assertTrue(new SqlModifier() { }.modify(new SqlParser(u)));
        assertEquals("UPDATE [t] SET [a] = 1 WHERE [c] = 2", SqlBuilder.createBuilder().build(u));
    }

    /** The first commit's own CaseConditionModifier: a CASE used as a condition is compared with 1. */
    @Test
    void caseConditionModifierWrapsCase() throws Exception {
        SqlParser p = SqlParser.Parse("SELECT a FROM t WHERE CASE WHEN a > 1 THEN 1 ELSE 0 END AND b = 2");
        assertTrue(new IxriRo.CaseConditionModifier().modify(p));
        assertEquals("SELECT [a] FROM [t] WHERE CASE WHEN [a] > 1 THEN 1 ELSE 0 END = 1 AND [b] = 2", SqlBuilder.createBuilder().build(p.getStatement()));
        assertFalse(new IxriRo.CaseConditionModifier().modify(SqlParser.Parse("SELECT a FROM t WHERE b = 2")));
    }
}
