package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Constant expressions and conditions evaluate, with SQL's NULL logic. */
class SqlModelEvaluateTest {
    private static SqlConditionNode where(String condition) throws Exception {
        return SqlParser.Parse("SELECT 1 FROM t WHERE " + condition).getSelect().getCriteria();
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', quoteCharacter = '"', value = {
        "1 + 2 * 3; 7",
        "7 % 3 - -2; 3",
        "'a' || 'b'; ab",
        "7 / 2; 3",
        "1 / 0; NULL",
        "NULL IS NOT DISTINCT FROM NULL; TRUE",
    })
    void expressions(String expr, String expected) throws Exception {
        SqlColumn c = SqlParser.Parse("SELECT " + expr).getSelect().getColumns().get(0);
        assertTrue(c.isEvaluatable());
        SqlValue v = c.evaluate();
        assertEquals(expected, v.isNull() ? "NULL" : v.getValueAsString(null));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "1 < 2 AND 'abc' LIKE 'A_c%' | TRUE",
        "'50%' LIKE '50!%' ESCAPE '!' | TRUE",
        "NULL = 1 | NULL",
        "NULL IS NULL | TRUE",
        "1 IN (2, NULL) | NULL",
        "1 NOT IN (1, NULL) | FALSE",
        "3 BETWEEN 1 AND 2 | FALSE",
        "NOT (1 = 1) OR NULL = 1 | NULL",
        "NULL = 1 AND 1 = 2 | FALSE",
        "NULL = 1 OR 1 = 1 | TRUE",
        "1 IS DISTINCT FROM NULL | TRUE",
    })
    void conditions(String condition, String expected) throws Exception {
        SqlConditionNode c = where(condition);
        assertTrue(c.isEvaluatable());
        SqlValue v = c.evaluate();
        assertEquals(expected, v.isNull() ? "NULL" : (v.getValueAsBool(false) ? "TRUE" : "FALSE"));
    }

    @Test
    void columnsAndUnboundParametersAreNotEvaluatable() throws Exception {
        assertFalse(where("a = 1").isEvaluatable());
        SqlParser p = SqlParser.Parse("SELECT 1 FROM t WHERE ? > 1");
        assertFalse(p.getSelect().getCriteria().isEvaluatable());
        p.getSelect().getParameterList().get(0).setParameterValue(new SqlValue(SqlValueType.NUMBER, "5"));
        assertTrue(p.getSelect().getCriteria().evaluate().getValueAsBool(false));
    }
}
