package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

/** CAST found through the FunctionRegistry: each target type, precision, scale and range checks. */
class FunctionsCastTest {
  private final IFunction cast;
  private final DefaultEvaluationContext context;

  FunctionsCastTest() throws Exception {
    FunctionRegistry registry = new FunctionRegistry(null);
    registry.initialize();
    cast = registry.lookup("CAST", 1, null);
    IDataConnection connection = (IDataConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDataConnection.class},
        (proxy, method, args) -> method.getName().equals("getBooleanOption") ? args[1] : null);
    context = new DefaultEvaluationContext(connection);
  }

  private Object cast(Object... args) throws Exception {
    return cast.evaluate(context, args);
  }

  @Test
  void numericTargets() throws Exception {
    assertEquals(new BigDecimal("12.35"), cast("12.345", "DECIMAL", 5, 2));
    assertEquals(3, cast("3.9", "int"));
    assertEquals(1, cast(true, "INTEGER"));
    assertEquals(-2L, cast("-2.7", "BIGINT"));
    assertEquals((short) 7, cast("7", "smallint"));
    assertEquals(2.5, cast("2.5", "DOUBLE"));
    assertEquals(Double.POSITIVE_INFINITY, cast("inf", "float"));
    assertEquals(false, cast("0.0", "BIT"));
    assertNull(cast(null, "INT"));
  }

  @Test
  void precisionScaleAndRangeErrors() {
    assertThrows(CodedException.class, () -> cast("12345.6", "DECIMAL", 3, 1));
    assertThrows(CodedException.class, () -> cast("1.5", "DECIMAL", 2, 3));
    assertThrows(CodedException.class, () -> cast("9999999999", "INT"));
    assertThrows(CodedException.class, () -> cast("40000", "SMALLINT"));
    assertThrows(CodedException.class, () -> cast("1", "NOSUCHTYPE"));
    assertThrows(CodedException.class, () -> cast("1", "LONGVARBINARY"));
  }

  @Test
  void textDateAndOtherTargets() throws Exception {
    DateTimeValue d = (DateTimeValue) cast("2024-03-05 10:11:12", "DATE");
    assertEquals("2024-03-05", cast(d, "VARCHAR"));
    DateTimeValue ts = (DateTimeValue) cast("2024-03-05 10:11:12.987", "TIMESTAMP", 1);
    assertEquals(900, ts.getMillisecond());
    assertEquals(12, ts.getSecond());
    // before 1970 the fraction is cut too, not rounded up
    DateTimeValue old = (DateTimeValue) cast("1960-03-05 10:11:12.987", "TIMESTAMP", 1);
    assertEquals(900, old.getMillisecond());
    assertEquals(12, old.getSecond());
    DateTimeValue t = (DateTimeValue) cast("10:11:12", "TIME");
    assertEquals(10, t.getHour());
    assertEquals("0123abcd-0000-1111-2222-333344445555", cast("0123abcd000011112222333344445555", "UUID"));
    assertEquals("abc", cast("abc".getBytes(), "CHAR"));
  }
}
