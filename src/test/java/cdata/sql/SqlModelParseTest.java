package cdata.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/** Each statement kind parses, and SqlBuilder's text parses back to the same model. */
class SqlModelParseTest {

    private static String rebuild(String form, String sql) throws Exception {
        return SqlBuilder.createBuilder(form).build(SqlParser.Parse(sql).getStatement());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "SELECT | SELECT DISTINCT t.*, COUNT(*) AS n, COUNT(DISTINCT b) FROM t LEFT OUTER JOIN u ON t.id = u.id INNER JOIN v ON v.x = u.x WHERE a = 1 AND (b > 2 OR c IS NULL) GROUP BY a HAVING COUNT(*) > 1 ORDER BY a DESC NULLS LAST LIMIT 10 OFFSET 5",
        "SELECT | WITH x AS (SELECT a FROM t) SELECT a FROM x UNION ALL SELECT b FROM (SELECT b FROM y) AS s ORDER BY 1",
        "SELECT | SELECT CASE WHEN a > 1 THEN 'big' ELSE 'small' END AS size, CAST(b AS VARCHAR(20)), ROW_NUMBER() OVER (PARTITION BY a ORDER BY b ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW) FROM t",
        "SELECT | SELECT a FROM t WHERE b IN (1, 2) AND c NOT IN (SELECT c FROM u) AND EXISTS (SELECT 1 FROM v) AND n LIKE 'a!%' ESCAPE '!' AND x IS NOT DISTINCT FROM y AND z BETWEEN 1 AND 5 AND a = ANY (SELECT b FROM u)",
        "SELECT | SELECT a FROM t JOIN EACH u ON t.a = u.a LEFT SEMI JOIN w ON w.a = t.a CROSS APPLY fn(t.a) AS f GROUP EACH BY a OFFSET 10 ROWS FETCH NEXT 5 ROWS ONLY",
        "SELECT | SELECT * FROM t PIVOT (SUM(v) FOR k IN ('a' AS x, 'b' AS y)) p",
        "SELECT | SELECT a INTO n FROM (VALUES (1, 2), (3, 4)) AS v (a, b) WHERE a CONTAINS 'x'",
        "INSERT | INSERT INTO t (a, b) VALUES (1, 'x'), (?, @b)",
        "INSERT | INSERT INTO t (a) SELECT a FROM u",
        "UPSERT | UPSERT INTO t (a, b) VALUES (@a, NULL)",
        "UPDATE | UPDATE t SET a = 1, b = b + 1 FROM u WHERE t.id = u.id",
        "DELETE | DELETE FROM t WHERE a = 1",
        "MERGE | MERGE INTO t AS a USING s AS b ON a.id = b.id WHEN MATCHED THEN UPDATE SET a.x = b.x WHEN NOT MATCHED THEN INSERT (id, x) VALUES (b.id, b.x)",
        "EXEC | EXEC proc @a = 1, @b = 'x', ?",
        "CALL | {call proc(1, ?)}",
        "CREATE | CREATE TABLE IF NOT EXISTS t (id INT NOT NULL PRIMARY KEY, amount DECIMAL(10, 2))",
        "CREATE | CREATE LOCAL VIEW v AS SELECT a FROM t",
        "DROP | DROP TABLE IF EXISTS s.t",
        "ALTER | ALTER TABLE t ADD COLUMN c INT, d VARCHAR(5)",
        "ALTER | ALTER TABLE t RENAME COLUMN a TO b",
        "USE | USE db",
        "GETDELETED | GETDELETED FROM t WHERE a > 1 ORDER BY a LIMIT 5",
        "CACHE | CACHE t WITH TRUNCATE = TRUE SELECT a FROM u",
        "REPLICATE | REPLICATE t SELECT * FROM u",
    })
    void statementRoundTrips(StatementType type, String sql) throws Exception {
        assertEquals(type, SqlParser.Parse(sql).getStatementType());
        for (String form : new String[]{"", "Sqlite"}) {
            String once = rebuild(form, sql);
            assertEquals(once, rebuild(form, once), "form '" + form + "' of " + sql);
        }
    }

    @Test
    void quotingAndParameters() throws Exception {
        SqlParser p = SqlParser.Parse("SELECT [my col], \"q \"\"x\"\"\" FROM [dbo].[My Table] WHERE a = @name AND b IN (SELECT c FROM u WHERE d = ?) AND e = ?");
        SqlSelectStatement s = (SqlSelectStatement) p.getSelect();
        assertEquals("my col", s.getColumns().get(0).getColumnName());
        assertEquals("q \"x\"", s.getColumns().get(1).getColumnName());
        assertEquals("dbo", s.getTable().getSchema());
        assertEquals("My Table", s.getTable().getName());
        SqlCollection<SqlValueExpression> params = s.getParameterList();
        assertEquals(3, params.size());
        assertEquals("@name", params.get(0).getParameterName());
        assertEquals("@p1", params.get(1).getParameterName());
        assertEquals("@p2", params.get(2).getParameterName());

        params.get(0).setParameterValue(new SqlValue(SqlValueType.STRING, "it's"));
        SqlBuilder b = SqlBuilder.createBuilder();
        b.getBuildOptions().setResolveParameterValues(true);
        String sql = b.build(s);
        assertTrue(sql.startsWith("SELECT [my col], [q \"x\"] FROM [dbo].[My Table] WHERE [a] = 'it''s' AND"), sql);
        assertTrue(SqlBuilder.createBuilder("Sqlite").build(s).contains("\"q \"\"x\"\"\""));
    }
}
