package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Script formatters found by name in the ExtensionRegistry, as ExtensionLoader looks them up. */
class FunctionsFormatterTest {
  private final ExtensionRegistry registry = new ExtensionRegistry();

  private Formatter find(String name) throws Exception {
    ExtensionEntry e = registry.findExtension("rssbus.formatters." + name.toLowerCase(), 2);
    return e == null ? null : (Formatter) e.extensionClass.getDeclaredConstructor().newInstance();
  }

  private String fmt(String name, String[] values, String... params) throws Exception {
    return find(name).format(values, params);
  }

  @Test
  void singleValueFormatters() throws Exception {
    assertEquals("\"a,\"\"b\"\"\"", fmt("CsvEscape", new String[] {"a,\"b\""}));
    assertEquals("x ", fmt("trim", new String[] {" \t x "}));
    assertEquals("a%20b%26c", fmt("urlencode", new String[] {"a b&c"}));
    assertEquals("http://h/p?a%20b=c%2Fd&e", fmt("urlencode", new String[] {"http://h/p?a b=c/d&e"}, "false"));
    assertEquals("Y", fmt("tobool", new String[] {"true"}, "N,Y"));
    assertEquals("false", fmt("tobool", new String[] {"nonsense"}));
    assertEquals("2024/03/05", fmt("todate", new String[] {"2024-03-05"}, "yyyy/MM/dd", "yyyy-MM-dd"));
    assertEquals("yes", fmt("endswith", new String[] {"report.csv"}, ".csv", "yes"));
    assertEquals("c", fmt("split", new String[] {"a;b;c"}, ";", "-1"));
    assertEquals("fallback", fmt("def", new String[0], "fallback"));
    assertEquals("5", fmt("lower", new String[0], "5"));
    assertNull(find("nosuchformatter"));
  }

  @Test
  void singleValueErrors() throws Exception {
    assertThrows(CodedException.class, () -> fmt("endswith", new String[] {"x"}));
    assertThrows(CodedException.class, () -> fmt("tobool", new String[] {"true"}, "onlyone"));
    CodedException e = assertThrows(CodedException.class, () -> fmt("abs", new String[0], "x"));
    assertEquals("ABS", e.getCode());
    assertThrows(CodedException.class, () -> fmt("abs", new String[0], "1", "2"));
  }

  @Test
  void arrayFormatters() throws Exception {
    assertEquals("a;b;c", fmt("print", new String[] {"a", "b", "c"}, ";"));
    assertEquals("7.25", fmt("arraymax", new String[] {"3", "x", "-1.5", "7.25"}));
    assertEquals("-1.5", fmt("arraymin", new String[] {"3", "x", "-1.5"}));
  }

  @Test
  void calculator() throws Exception {
    assertEquals("13", fmt("expr", new String[0], "@1 * @2 + 1", "3", "4"));
    assertEquals("-78.2", fmt("expr", new String[0], "1+((2-3)*4/5%(6+7)-8)*9"));
    assertEquals("-2", fmt("expr", new String[0], "~1|2&3^4"));
    assertEquals("54", fmt("expr", new String[0], "3**3*2"));
    assertEquals("true", fmt("expr", new String[0], "1>=2 || 3!=4 && 5<=5"));
    assertEquals("true", fmt("expr", new String[0], "'ab' == 'ab'"));
    WrappedException e = assertThrows(WrappedException.class, () -> fmt("expr", new String[0], "1 + * 2"));
    assertEquals("Invalid expression syntax." + StringUtils.NEWLINE + "1 + * 2" + StringUtils.NEWLINE + "    ^", e.getMessage());
  }
}
