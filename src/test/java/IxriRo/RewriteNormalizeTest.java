package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOption;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlParser;
import cdata.sql.TableInfo;
import org.junit.jupiter.api.Test;

/** The normalisation pipeline: SQL text through SqlParser.normalize (default normalizations) and back through SqlBuilder. */
class RewriteNormalizeTest {
    /** users(id, name), orders(oid, id, total). */
    static final IDataMetadata META = new IDataMetadata() {
        public ColumnInfo[] getColumnMetadata(String catalog, String schema, String table) {
            if ("users".equalsIgnoreCase(table)) return new ColumnInfo[] {new ColumnInfo("id", 4, 10), new ColumnInfo("name", 12, 50)};
            if ("orders".equalsIgnoreCase(table)) return new ColumnInfo[] {new ColumnInfo("oid", 4, 10), new ColumnInfo("id", 4, 10), new ColumnInfo("total", 8, 10)};
            return new ColumnInfo[0];
        }
        public TableInfo[] getTableMetadata(String catalog, String schema, String table) { return null; }
        public TableInfo[] getViewMetadata(String catalog, String schema, String view) { return null; }
        public SpParameterInfo[] getProcedureParameterMetadata(String catalog, String schema, String procedure) { return null; }
    };

    static SqlParser parse(String sql) throws Exception {
        return new SqlParser(sql);
    }

    static String normalize(SqlParser parser) throws Exception {
        SqlParser.normalize(parser, META, NormalizationOption.buildNormalizationOption(NormalizationOption.DEFAULT_NORMALIZATIONS));
        return SqlBuilder.createBuilder().build(parser.getStatement());
    }

    static String normalize(String sql) throws Exception {
        return normalize(parse(sql));
    }

    @Test
    void qualifiesFlattensNamesMergesAndFoldsAggregates() throws Exception {
        assertEquals("SELECT [users].* FROM [users]", normalize("SELECT * FROM users"));
        assertEquals("SELECT [u].[name], [o].[total] FROM [users] AS [u] INNER JOIN [orders] AS [o] ON [u].[id] = [o].[id]",
                normalize("SELECT name, total FROM users u JOIN orders o ON u.id = o.id"));
        assertEquals("SELECT [x].[name] AS [n] FROM [users] AS [x] WHERE [x].[id] > 1 AND [x].[id] > 2",
                normalize("SELECT x.n FROM (SELECT name AS n, id FROM users WHERE id > 2) AS x WHERE x.id > 1"));
        assertEquals("SELECT 1 AS [Column0], [users].[id] + 1 AS [Column1], 5 AS [Column2] FROM [users] WHERE [users].[id] > 5 AND [users].[name] = 'a' GROUP BY [users].[id]",
                normalize("SELECT 1, id + 1, MAX(5) FROM users WHERE id > 3 AND id > 5 AND name = 'a' GROUP BY id"));
        // a distinct count of a constant is 1 in a group; over no rows, or of NULL, it is 0
        assertEquals("SELECT [users].[id], 1 AS [Column0] FROM [users] GROUP BY [users].[id]", normalize("SELECT id, COUNT(DISTINCT 1) FROM users GROUP BY id"));
        assertEquals("SELECT COUNT(DISTINCT 1), MAX(5) FROM [users]", normalize("SELECT COUNT(DISTINCT 1), MAX(5) FROM users"));
        assertEquals("SELECT [users].[id], COUNT(DISTINCT NULL) FROM [users] GROUP BY [users].[id]", normalize("SELECT id, COUNT(DISTINCT NULL) FROM users GROUP BY id"));
        assertEquals("SELECT [users].[id], STDEV(5), GROUP_CONCAT(5) FROM [users] GROUP BY [users].[id]", normalize("SELECT id, STDEV(5), GROUP_CONCAT(5) FROM users GROUP BY id"));
    }

    @Test
    void countDistinctBecomesCountDistinctFunction() throws Exception {
        SqlParser p = parse("SELECT COUNT(name) AS c FROM users");
        SqlFormulaColumn count = (SqlFormulaColumn) p.getStatement().getColumns().get(0);
        SqlCollection<SqlExpression> arg = new SqlCollection<SqlExpression>();
        arg.add(count.getParameters().get(0));
        count.getParameters().set(0, new SqlFormulaColumn("DISTINCT", arg));
        assertEquals("SELECT COUNT(DISTINCT [users].[name]) AS [c] FROM [users]", normalize(p));
        assertTrue(((SqlFormulaColumn) p.getStatement().getColumns().get(0)).isDistinct());
    }

    @Test
    void unknownAndAmbiguousColumnsAreReported() {
        Exception ambiguous = assertThrows(Exception.class, () -> normalize("SELECT id FROM users u JOIN orders o ON u.id = o.id"));
        assertTrue(ambiguous.getMessage().contains("Column 'id' is ambiguous."), ambiguous.getMessage());
        Exception unknown = assertThrows(Exception.class, () -> normalize("SELECT nope FROM users u JOIN orders o ON u.id = o.id"));
        assertTrue(unknown.getMessage().contains("Unknown column 'nope'."), unknown.getMessage());
    }

    @Test
    void distinctOrAndDummyTableNormalizations() throws Exception {
        assertEquals("SELECT [u].[id], [u].[name] FROM [users] AS [u] GROUP BY [u].[id], [u].[name]", normalize("SELECT DISTINCT u.* FROM users u"));
        assertEquals("SELECT [users].[id] FROM [users] WHERE [users].[id] IN (1, 2, 3)", normalize("SELECT id FROM users WHERE id = 1 OR id = 2 OR id = 3"));
        assertEquals("SELECT 1 AS [Column0]", normalize("SELECT 1 FROM DUAL"));
    }
}
