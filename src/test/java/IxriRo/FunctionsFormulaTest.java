package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cdata.sql.IDataConnection;
import cdata.sql.IResultSet;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The formula tree that ExpressionConverter builds from parsed SQL, evaluated per row over a parsed
 * VALUES table in a StatementEvaluationContext with the connection's FunctionRegistry.
 */
class FunctionsFormulaTest {
  private final SqlStatement statement;
  private final StatementEvaluationContext context;

  FunctionsFormulaTest() throws Exception {
    statement = new SqlParser("SELECT x * 2 + 1, 1 / 3, 'a' || 1, -x, POWER(x, 2), ABS(-x),"
        + " x > 1, CASE WHEN x > 1 THEN 'big' ELSE 'small' END, CASE y WHEN 'B' THEN 2 END, x > 1 OR z = 1,"
        + " ISNULL(z, 5), x IN (1, 2), x NOT IN (1, NULL), z IS DISTINCT FROM NULL, 1 = NULL"
        + " FROM (VALUES (3, 'b', 7), (1, 'a', NULL), (NULL, 'c', 1)) AS t(x, y, z)").getStatement();
    FunctionRegistry registry = new FunctionRegistry(null);
    registry.initialize();
    IDataConnection connection = (IDataConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDataConnection.class},
        (proxy, method, args) -> method.getName().equals("getFunctionResolver") ? registry : method.getName().equals("getBooleanOption") ? args[1] : null);
    context = new StatementEvaluationContext(connection, statement, rows().getMetadata());
  }

  private IResultSet rows() throws Exception {
    return TableValuesResultSet.fromTableValues(statement.getTable().getTableValueFunction());
  }

  /** Select item i, converted by ExpressionConverter, on each row. */
  private List<Object> eval(int i) throws Exception {
    SqlColumn column = statement.getColumns().get(i);
    SqlExpression e = column instanceof SqlGeneralColumn && ((SqlGeneralColumn) column).getValueExpr() != null ? ((SqlGeneralColumn) column).getValueExpr() : column;
    Expression formula = ExpressionConverter.instance.convert(e);
    List<Object> out = new ArrayList<Object>();
    IResultSet rs = rows();
    while (rs.next()) out.add(formula.evaluate(context, rs));
    return out;
  }

  private static List<Object> each(Object v) {
    return Collections.nCopies(3, v);
  }

  @Test
  void arithmetic() throws Exception {
    assertEquals(Arrays.asList(new BigDecimal("7"), new BigDecimal("3"), null), eval(0));
    assertEquals(each(new BigDecimal("0.3333333333333333333333333333333333")), eval(1));
    assertEquals(each("a1"), eval(2));
    assertEquals(Arrays.asList(new BigDecimal("-3"), new BigDecimal("-1"), null), eval(3));
    assertEquals(Arrays.asList(new BigDecimal("9"), new BigDecimal("1"), null), eval(4));
    assertEquals(Arrays.asList(new BigDecimal("3"), new BigDecimal("1"), null), eval(5));
  }

  @Test
  void comparisonAndCase() throws Exception {
    assertEquals(Arrays.asList(true, false, null), eval(6));
    assertEquals(Arrays.asList("big", "small", "small"), eval(7));
    assertEquals(Arrays.asList(new BigDecimal("2"), null, null), eval(8));
    assertEquals(Arrays.asList(true, null, true), eval(9));
  }

  @Test
  void isNullInAndDistinct() throws Exception {
    assertEquals(Arrays.asList(new BigDecimal("7"), new BigDecimal("5"), new BigDecimal("1")), eval(10));
    assertEquals(Arrays.asList(false, true, null), eval(11));
    assertEquals(Arrays.asList(null, false, null), eval(12));
    assertEquals(Arrays.asList(true, false, true), eval(13));
    assertEquals(each(null), eval(14));
  }
}
