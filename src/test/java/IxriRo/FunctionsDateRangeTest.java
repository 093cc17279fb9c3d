package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The relative date ranges, found by name through the FunctionRegistry of a connection, whose type
 * converter writes their bounds.
 */
class FunctionsDateRangeTest {
  private static int months(DateTimeValue d) {
    return d.getYear() * 12 + d.getMonth() - 1;
  }

  @Test
  void relativeDateRanges() throws Exception {
    FunctionRegistry registry = new FunctionRegistry(new JdbcConnection());
    registry.initialize();
    DateTimeValue today = DateTimeValue.now();
    RelativeDateRangeFunction thisYear = (RelativeDateRangeFunction) registry.lookup("this_year", 1, null);
    DateTimeValue start = (DateTimeValue) thisYear.evaluate(null, new Object[0]);
    assertEquals(today.getYear() + "-1-1", start.getYear() + "-" + start.getMonth() + "-" + start.getDay());
    // The range ends where the next year starts.
    assertEquals(months(start) + 12, months(thisYear.getEnd().getValue().getValueAsDate(null)));

    RelativeDateRangeFunction days = (RelativeDateRangeFunction) registry.lookup("NEXT_90_DAYS", 1, null);
    DateTimeValue from = days.getStart().getValue().getValueAsDate(null);
    DateTimeValue to = days.getEnd().getValue().getValueAsDate(null);
    assertEquals(today.getDay(), from.getDay());
    assertEquals(90, Math.round((to.toDate().getTime() - from.toDate().getTime()) / 86400000.0));

    RelativeDateRangeFunction quarters = (RelativeDateRangeFunction) registry.lookup("NEXT_N_QUARTERS", 1, null);
    DateTimeValue first = (DateTimeValue) quarters.evaluate(null, new Object[] {2});
    assertTrue(first.getDay() == 1 && (first.getMonth() - 1) % 3 == 0 && months(first) > months(today) && months(first) <= months(today) + 3);
    assertEquals(months(first) + 6, months(quarters.getEnd().getValue().getValueAsDate(null)));
  }
}
