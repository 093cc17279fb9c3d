package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.IFunction;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** SQL functions found by name through the connection's FunctionRegistry and evaluated. */
class FunctionsSqlFunctionTest {
  private final FunctionRegistry registry = new FunctionRegistry(null);
  private final DefaultEvaluationContext context = new DefaultEvaluationContext(null);

  FunctionsSqlFunctionTest() {
    registry.initialize();
  }

  private Object call(String name, Object... args) throws Exception {
    IFunction f = registry.lookup(name, 1, null);
    return f.evaluate(context, args);
  }

  @Test
  void mathFunctions() throws Exception {
    assertEquals(3.0, call("round", 2.5));
    assertEquals(-3.0, call("ROUND", "-2.5"));
    assertEquals(1200.0, call("ROUND", 1234.5, -2));
    assertEquals(1.2, call("ROUND", 1.27, 1, 1));
    // a small value whose text has an exponent (1.5E-5) keeps its digits
    assertEquals(0.000015, call("ROUND", 0.000015, 6));
    assertEquals(3, call("CEILING", 2.1));
    assertEquals(-2, call("CEILING", "-2.1"));
    assertEquals(Math.E, (Double) call("EXP", 1), 1e-12);
    assertEquals(Math.PI, (Double) call("RADIANS", 180));
    assertEquals(1.0, call("TAN", Math.PI / 4));
    assertEquals(Math.PI / 4, (Double) call("ATAN2", 1, 1), 1e-15);
    assertNull(call("CEILING", (Object) null));
  }

  @Test
  void argumentCountErrors() {
    assertThrows(CodedException.class, () -> call("ROUND"));
    assertThrows(CodedException.class, () -> call("ATAN2", 1));
    assertThrows(CodedException.class, () -> call("CONTAINS", "only text"));
    assertThrows(CodedException.class, () -> call("LEFT", "abc", -1));
    assertThrows(NumberFormatException.class, () -> call("CEILING", "abc"));
  }

  @Test
  void stringFunctions() throws Exception {
    assertEquals("abc", call("LEFT", "abcdef", 3));
    assertEquals("abc", call("LEFT", "abc", "5"));
    assertEquals("ef", call("RIGHT", "abcdef", 2));
    assertEquals(3, call("LOCATE", "c", "abcabc"));
    assertEquals(6, call("LOCATE", "c", "abcabc", 4));
    assertEquals(0, call("LOCATE", "z", "abc"));
    assertEquals(1, call("CONTAINS", "Hello", "ELL"));
    assertEquals(0, call("CONTAINS", null, "x"));
    assertEquals(5.0, call("JSON_MAX", "[1, 5, null, 3]"));
    assertEquals(9.0, call("JSON_MAX", "{\"a\": [{\"b\": 2}, {\"b\": 9}, {\"c\": 99}]}", "$.a[x].b"));
    assertThrows(CodedException.class, () -> call("JSON_MAX", "[1, \"x\"]"));
    ConfigurableTarget target = new ConfigurableTarget();
    target.assignAndRefresh("[1, 7, 3]");
    assertEquals(7.0, call("JSON_MAX", target));
    assertEquals("héllo", call("TEXT_DECODE", "héllo".getBytes(StandardCharsets.UTF_8), "UTF-8"));
    assertNull(call("TEXT_DECODE", null, "UTF-8"));
  }

  @Test
  void dateFunctions() throws Exception {
    assertEquals(60L, call("DATEDIFF", "day", "2024-01-01", "2024-03-01"));
    assertEquals(1L, call("DATEDIFF", "yy", "2020-12-31 23:59:59", "2021-01-01 00:00:00"));
    assertEquals(2L, call("DATEDIFF", "month", "2024-01-31", "2024-03-01"));
    assertThrows(CodedException.class, () -> call("DATEDIFF", "fortnight", "2024-01-01", "2024-03-01"));
    assertEquals(61, call("DAYOFYEAR", "2024-03-01"));
    assertEquals("March", call("MONTHNAME", "2024-03-05"));
    assertEquals(5, call("DAYOFMONTH", "2024-03-05 10:00:00"));
    DateTimeValue utc = (DateTimeValue) call("GETUTCDATE");
    assertTrue(Math.abs(utc.toDate().getTime() - System.currentTimeMillis()) < 60000);
    DateTimeValue lastYear = (DateTimeValue) call("LAST_YEAR");
    assertEquals(DateTimeValue.now().getYear() - 1, lastYear.getYear());
  }

  @Test
  void registryResolution() throws Exception {
    cdata.sql.SqlFormulaColumn custom = (cdata.sql.SqlFormulaColumn) new cdata.sql.SqlParser("SELECT MY_FUNC(1), round(2.5)").getStatement().getColumns().get(0);
    FunctionRegistry forStatement = registry.forStatement(null);
    assertNull(forStatement.resolveFunction(custom, false));
    assertEquals("ROUND", forStatement.lookup("Round", 1, null).getName());
    registry.setAllowCustomFunctions(true);
    IFunction f = registry.resolveFunction(custom, false);
    assertTrue(f.isServerSideFunction() && registry.isServerSideFunction(null, custom, false));
    assertTrue(!registry.isServerSideFunction(null, (cdata.sql.SqlFormulaColumn) new cdata.sql.SqlParser("SELECT ROUND(1)").getStatement().getColumns().get(0), false));
  }
}
