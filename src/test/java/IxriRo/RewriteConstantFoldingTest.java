package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;
import org.junit.jupiter.api.Test;

/**
 * ConstantFoldingModifier folds the constant select items and criteria of parsed SQL
 * over the connection's functions.
 */
class RewriteConstantFoldingTest {
  @Test
  void constantExpressionsAreFolded() throws Exception {
    JdbcConnection connection = new JdbcConnection();
    ((FunctionRegistry) connection.getFunctionResolver(null)).initialize();
    SqlParser parser = new SqlParser("SELECT 1 + 2 * 3 AS a, ROUND(2.567, 1) AS b, UNKNOWN_FN(1), x FROM t WHERE x > 10 / 4");
    assertTrue(new ConstantFoldingModifier(connection).modify(parser));
    assertEquals("SELECT 7 AS [a], 2.6 AS [b], UNKNOWN_FN(1), [x] FROM [t] WHERE [x] > 2.5", SqlBuilder.createBuilder().build(parser.getStatement()));
  }
}
