package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLSyntaxErrorException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** A malformed statement fails with the parser's error, which names where. */
class SqlModelErrorTest {
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "SELECT a FROM WHERE b = 1 | 14",
        "SELECT (a FROM t | 10",
        "SELECT a FROM t WHERE | 21",
        "INSERT INTO t (a, b) VALUES (1) | 31",
        "SELECT a FROM t x y | 18",
        "SELECT 'open FROM t | 7",
        "DROP t | 5",
        "UPDATE t WHERE a = 1 | 9",
        "FROB t | 0",
    })
    void malformedStatementNamesPosition(String sql, int position) {
        SQLSyntaxErrorException e = assertThrows(SQLSyntaxErrorException.class, () -> SqlParser.Parse(sql));
        assertTrue(e.getMessage().contains("At position " + position), e.getMessage());
    }

    /** The semantic check the statements run before executing: ungrouped columns and unequal unions fail. */
    @Test
    void semanticCheck() throws Exception {
        assertThrows(SQLSyntaxErrorException.class, () -> SqlUtilities.checkQuerySemantic(SqlParser.Parse("SELECT a, COUNT(*) FROM t").getStatement()));
        assertThrows(SQLSyntaxErrorException.class, () -> SqlUtilities.checkQuerySemantic(SqlParser.Parse("SELECT a, b FROM t GROUP BY a").getStatement()));
        assertThrows(SQLSyntaxErrorException.class, () -> SqlUtilities.checkQuerySemantic(SqlParser.Parse("SELECT a FROM t UNION SELECT a, b FROM u").getStatement()));
        for (String ok : new String[]{"SELECT a AS x, COUNT(*) FROM t GROUP BY x", "SELECT a, MAX(b) FROM t GROUP BY 1", "SELECT a FROM t"}) {
            assertDoesNotThrow(() -> SqlUtilities.checkQuerySemantic(SqlParser.Parse(ok).getStatement()), ok);
        }
    }
}
