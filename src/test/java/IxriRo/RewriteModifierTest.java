package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.ITableMatch;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import java.util.Arrays;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;

/** The single SqlModifier passes (function rules, IS DISTINCT FROM, LIKE, select items, WHERE terms, contradictions, table collection): SQL text in, the project's builder's SQL text out. */
class RewriteModifierTest {
  /** Runs the modifier on the parsed SQL; returns "changed: SQL". */
  private static String run(SqlModifier modifier, SqlParser parser) throws Exception {
    boolean changed = modifier.modify(parser);
    return changed + ": " + SqlBuilder.createBuilder().build(parser.getStatement());
  }

  private static String run(SqlModifier modifier, String sql) throws Exception {
    return run(modifier, SqlParser.Parse(sql));
  }

  /** A resolver for which the source runs UPPER and nothing else. */
  private static final IFunctionResolver UPPER_ONLY = new IFunctionResolver() {
    public IFunction lookup(String name, int kind, Object[] args) {
      return null;
    }

    public IFunction resolveFunction(SqlFormulaColumn column, boolean strict) {
      return null;
    }

    public boolean isServerSideFunction(SqlTable table, SqlFormulaColumn column, boolean strict) {
      return "UPPER".equalsIgnoreCase(column.getColumnName());
    }
  };

  private static FunctionResolvingModifier functionRules() {
    return new FunctionResolvingModifier(Arrays.<ColumnRewriter>asList(new IifRewriter(), new TruncFunctionRewriter(), new StddevColumnRewriter()));
  }

  @Test
  void iifTruncateAndStddevAreRewritten() throws Exception {
    assertEquals("true: SELECT CASE WHEN [a] > 1 THEN 'x' ELSE 'y' END AS [k], TRUNC([b], 2), STDEV([c]) AS [s] FROM [t]"
        + " WHERE CASE WHEN [a] = 1 THEN 1 ELSE 0 END = 1",
        run(functionRules(), "SELECT IIF(a > 1, 'x', 'y') AS k, truncate(b, 2), STDDEV(c) s FROM t WHERE IIF(a = 1, 1, 0) = 1"));
    // IIF needs three arguments; other functions stay.
    assertEquals("false: SELECT IIF([a], 1), ROUND([b], 2) FROM [t]", run(functionRules(), "SELECT IIF(a, 1), ROUND(b, 2) FROM t"));
  }

  @Test
  void rewriteIsRejectedWhenTheSourceLacksTheNewFunction() throws Exception {
    IFunctionResolver runsTrunc = new IFunctionResolver() {
      public IFunction lookup(String name, int kind, Object[] args) {
        return null;
      }

      public IFunction resolveFunction(SqlFormulaColumn column, boolean strict) {
        return new AvgAggregateFunction(false) {
          @Override
          public boolean isServerSideFunction() {
            return "TRUNC".equals(column.getColumnName());
          }
        };
      }

      public boolean isServerSideFunction(SqlTable table, SqlFormulaColumn column, boolean strict) {
        return false;
      }
    };
    FunctionResolvingModifier modifier = new FunctionResolvingModifier(
        Arrays.<ColumnRewriter>asList(new TruncFunctionRewriter(), new StddevColumnRewriter()), runsTrunc);
    assertEquals("true: SELECT TRUNC([b]), STDDEV([c]) FROM [t]", run(modifier, "SELECT TRUNCATE(b), STDDEV(c) FROM t"));
  }

  @Test
  void isDistinctFromBecomesNullSafeComparison() throws Exception {
    assertEquals("true: SELECT CASE WHEN NOT ([a] <> [b] OR [a] IS NULL OR [b] IS NULL) OR [a] IS NULL AND [b] IS NULL"
        + " THEN TRUE ELSE FALSE END AS [x] FROM [t] WHERE ([a] <> [b] OR [a] IS NULL OR [b] IS NULL) AND NOT ([a] IS NULL AND [b] IS NULL)",
        run(new DistinctFromRewriter(), "SELECT a IS NOT DISTINCT FROM b AS x FROM t WHERE a IS DISTINCT FROM b"));
    assertEquals("true: SELECT [a] FROM [t] WHERE [a] IS NULL", run(new DistinctFromRewriter(), "SELECT a FROM t WHERE a IS NOT DISTINCT FROM NULL"));
  }

  @Test
  void likeWithoutWildcardsBecomesEquality() throws Exception {
    assertEquals("true: SELECT [a] FROM [t] WHERE [a] = 'abc' AND [b] <> 'x%y' AND [c] LIKE 'a%' AND [d] = 'a%'",
        run(new LikeToEqualityModifier(), "SELECT a FROM t WHERE a LIKE 'abc' AND b NOT LIKE 'x\\%y' AND c LIKE 'a%' AND d LIKE 'a!%' ESCAPE '!'"));
    assertEquals("false: SELECT [a] FROM [t] WHERE [a] LIKE '_b' OR [a] LIKE [b]", run(new LikeToEqualityModifier(), "SELECT a FROM t WHERE a LIKE '_b' OR a LIKE b"));
  }

  @Test
  void selectItemsTheSourceCannotRunAreReplacedByTheirColumns() throws Exception {
    SqlParser p = SqlParser.Parse("SELECT a, UPPER(b) AS ub, MYFN(c, a) AS m, COUNT(*) FROM t GROUP BY MYFN(c, a) ORDER BY MYFN(c, a) DESC");
    assertEquals("true: SELECT [a], UPPER([b]) AS [ub], [c], COUNT(*) FROM [t] GROUP BY [m] ORDER BY [m] DESC",
        run(new ColumnsClauseModifier(UPPER_ONLY, p), p));
    p = SqlParser.Parse("SELECT a AS k, MYFN(b + k) FROM t");
    assertEquals("true: SELECT [a] AS [k], [b] FROM [t]", run(new ColumnsClauseModifier(UPPER_ONLY, p), p));
    p = SqlParser.Parse("SELECT UPPER(b), a + 1 FROM t");
    assertEquals("false: SELECT UPPER([b]), [a] + 1 FROM [t]", run(new ColumnsClauseModifier(UPPER_ONLY, p), p));
  }

  private static ColumnInfo column(String name, boolean key, String validInWhere) {
    return new ColumnInfo(0, null, null, "t", name, 12, 0, 0, 0, 0, false, false, false, true, false, key, false, null, null,
        validInWhere == null ? null : Arrays.asList("IsValidInWhere", validInWhere));
  }

  @Test
  void whereTermsOnColumnsTheSourceCannotFilterAreDropped() throws Exception {
    Hashtable<String, ColumnInfoList> tables = new Hashtable<String, ColumnInfoList>();
    tables.put("t", new ColumnInfoList(new ColumnInfo[] {column("id", true, null), column("name", false, "true"), column("notes", false, "false")}));
    SqlParser p = SqlParser.Parse("UPDATE t SET x = 1 WHERE (notes = 'a' OR id = 2) AND name = 'b' AND other = 3");
    assertEquals("true: UPDATE [t] SET [x] = 1 WHERE [id] = 2 AND [name] = 'b'", run(new ColumnAccessModifier(tables, p.getStatement().getTable(), true), p));
    p = SqlParser.Parse("DELETE FROM t WHERE notes = 'a'");
    assertEquals("true: DELETE FROM [t]", run(new ColumnAccessModifier(tables, p.getStatement().getTable(), true), p));
    // Kept when unknown columns are not to be omitted, and for tables without metadata.
    p = SqlParser.Parse("DELETE FROM t WHERE notes = 'a'");
    assertEquals("false: DELETE FROM [t] WHERE [notes] = 'a'", run(new ColumnAccessModifier(tables, p.getStatement().getTable(), false), p));
    p = SqlParser.Parse("DELETE FROM u WHERE notes = 'a'");
    assertEquals("false: DELETE FROM [u] WHERE [notes] = 'a'", run(new ColumnAccessModifier(tables, p.getStatement().getTable(), true), p));
  }

  @Test
  void contradictoryCriteriaBecomeFalse() throws Exception {
    assertEquals("true: SELECT [a] FROM [t] WHERE 1 = 0 OR [b] = 1", run(new CriteriaSimplifier(), "SELECT a FROM t WHERE a > 5 AND a < 3 OR b = 1"));
    assertEquals("true: SELECT [a] FROM [t] WHERE 1 = 0", run(new CriteriaSimplifier(), "SELECT a FROM t WHERE a = 1 AND a IN (2, 3)"));
    assertFalse(new CriteriaSimplifier().modify(SqlParser.Parse("SELECT a FROM t WHERE a >= 1 AND a <= 1 AND b = 'x' AND b = 'y'")));
    assertTrue(new CriteriaSimplifier().modify(SqlParser.Parse("SELECT a FROM t WHERE a IS DISTINCT FROM a")));
  }

  private static String tables(String sql, ITableMatch matcher) throws Exception {
    SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();
    SqlParser.Parse(sql).getStatement().accept(new QueryTableCollector(tables, matcher));
    StringBuilder names = new StringBuilder();
    for (SqlTable t : tables) {
      names.append(t.getSchema() == null ? "" : t.getSchema() + ".").append(t.getName())
          .append(t.getAlias() == null ? "" : " " + t.getAlias()).append(t.getQuery() == null ? "" : " (query)").append("; ");
    }
    return names.toString();
  }

  @Test
  void tablesOfNestedQueriesAndCtesAreCollected() throws Exception {
    assertEquals("t1 x; t2; t3; NESTED_QUERY d; t4; ", tables("SELECT a FROM t1 x JOIN t2 ON x.id = t2.id"
        + " WHERE EXISTS (SELECT 1 FROM t3) AND b IN (SELECT c FROM (SELECT c FROM t4) d)", new DefaultTableMatch()));
    // A table that names a CTE is replaced by one holding the CTE's query, behind the others.
    assertEquals("s.t6 y; c (query); ", tables("WITH c AS (SELECT k FROM t5) SELECT * FROM c JOIN s.t6 y ON c.k = y.k", new TableAliasMatcher()));
    assertEquals("NESTED_JOIN; t1; t2; t3; ", tables("SELECT * FROM (t1 JOIN t2 ON t1.a = t2.a) CROSS JOIN t3", new TableAliasMatcher()));
  }
}
