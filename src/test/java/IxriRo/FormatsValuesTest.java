package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Locale;
import org.junit.jupiter.api.Test;

/** UInt64, VersionNumber, DateTimeParser, TimeWithZone and decimal128 values. */
class FormatsValuesTest {

  @Test
  void uint64AgreesWithLongsUnsignedMethods() {
    long[] edges = {0, 1, -1, Long.MIN_VALUE, Long.MAX_VALUE, 0xFFFFFFFFL};
    for (int i = 0; i < edges.length; i++) {
      long a = edges[i], b = edges[edges.length - 1 - i];
      UInt64 x = new UInt64(a), y = new UInt64(b);
      assertEquals(a + b, x.add(y).toLong());
      assertEquals(a - b, x.subtract(y).toLong());
      assertEquals(a * b, x.multiply(y).toLong());
      assertEquals(a ^ b, x.xor(y).toLong());
      assertEquals(a & b, x.and(y).toLong());
      assertEquals(a >>> 7, x.shiftRight(7).toLong());
      assertEquals(Integer.signum(Long.compareUnsigned(a, b)), Integer.signum(x.compareTo(y)));
      if (b != 0) assertEquals(Long.remainderUnsigned(a, b), x.mod(y).toLong());
      int n = (int) b;
      assertEquals(a + Integer.toUnsignedLong(n), x.add(n).toLong(), "int operands are unsigned");
      assertEquals(a - Integer.toUnsignedLong(n), x.subtract(n).toLong());
      assertEquals(Integer.toUnsignedLong((int) a) * Integer.toUnsignedLong(n), UInt64.product((int) a, n).toLong());
    }
    byte[] be = new UInt64(0x0102030405060708L).toBytes();
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, be);
    assertEquals(-1L, new UInt64(new byte[] {9, -1, -1, -1, -1, -1, -1, -1, -1}, 1).toLong());
    assertThrows(ArithmeticException.class, () -> new UInt64(5).mod(new UInt64()));
  }

  @Test
  void versionNumbersParseAndOrder() {
    VersionNumber v = VersionNumber.parse("10.4.2");
    assertEquals(10, v.getMajor());
    assertEquals(-1, v.getRevision());
    assertEquals("10.4.2", v.toString());
    assertTrue(VersionNumber.parse("1.2").compareTo(VersionNumber.parse("1.2.0")) < 0);
    assertTrue(VersionNumber.parse("1.10").compareTo(VersionNumber.parse("1.9.9.9")) > 0);
    assertNull(VersionNumber.parse("1"));
    assertNull(VersionNumber.parse("1.2.x"));
    assertNull(VersionNumber.parse(""));
  }

  @Test
  void dateTimeParserTriesCallerThenDefaultPatterns() throws Exception {
    LocalDateTime t = LocalDateTime.of(2024, 3, 5, 13, 45, 10);
    assertEquals(t, DateTimeParser.parse("2024-03-05 13:45:10", null, Locale.US));
    // same length as the cached pattern's values, but another layout
    assertEquals(t, DateTimeParser.parse("2024/03/05T13:45:10", null, Locale.US));
    assertEquals(t, DateTimeParser.parse("03/05/2024 01:45:10 PM", null, Locale.US));
    assertEquals(t, DateTimeParser.parse("05|03|2024 13.45.10", new String[] {"UNIX", "dd|MM|yyyy HH.mm.ss"}, Locale.US));
    assertEquals("05 Mar 2024", DateTimeParser.format(t, "dd MMM yyyy"));
    for (String day : new String[] {"2025-01-17", "01/17/2025", "17.01.2025", "Jan 17, 2025"})
      assertEquals(LocalDateTime.of(2025, 1, 17, 0, 0), DateTimeParser.parse(day, null, Locale.US), day);
    // a day-first pattern one call asked for is not used for the next call's same-length value
    assertEquals(LocalDateTime.of(2024, 3, 5, 0, 0), DateTimeParser.parse("05/03/2024", new String[] {"dd/MM/yyyy"}, Locale.US));
    assertEquals(LocalDateTime.of(2024, 5, 3, 0, 0), DateTimeParser.parse("05/03/2024", null, Locale.US));
    assertThrows(Exception.class, () -> DateTimeParser.parse("not a date", null, Locale.US));
    assertThrows(Exception.class, () -> DateTimeParser.parse("", null, Locale.US));
  }

  @Test
  void timesWithZonesFormatAndCompare() {
    TimeValue.FormatOptions options = new TimeValue.FormatOptions();
    TimeWithZone t = new TimeWithZone(10, 30, 5, 250_000_000, (short) 530);
    assertTrue(t.format(options).matches("10:30:05\\.250*\\+05:30"), t.format(options));
    TimeWithZone west = new TimeWithZone(9, 15, 0, 0, (short) -330);
    assertTrue(west.format(options).endsWith("-03:30"), west.format(options));
    TimeWithZone utc = new TimeWithZone(23, 0, 0, 0, (short) 0);
    assertEquals("23:00:00+00:00", utc.format(options));
    options.flags = 2;
    assertEquals("23:00:00Z", utc.format(options));
    // instant order: 10:00+0100 and 09:00+0000 are the same moment; 01:00+0530 is 19:30 UTC
    assertEquals(0, new TimeWithZone(10, 0, 0, 0, (short) 100).compareTo(new TimeWithZone(9, 0, 0, 0, (short) 0)));
    TimeWithZone east = new TimeWithZone(1, 0, 0, 0, (short) 530);
    assertTrue(east.compareTo(new TimeWithZone(19, 0, 0, 0, (short) 0)) > 0);
    assertEquals(new TimeWithZone(19, 30, 0, 0, (short) 0).hashCode(), east.hashCode());
    utc.addHours(2);
    assertEquals(1, utc.getHour(), "adding hours wraps past midnight");
  }

  @Test
  void decimal128BitsBecomeBigDecimals() throws Exception {
    assertEquals(new BigDecimal("12345.6789"), dec128(new BigDecimal("12345.6789")));
    assertEquals(new BigDecimal("-1.00000000000000000000"), dec128(new BigDecimal("-1.00000000000000000000")));
  }

  /** Encodes v as IEEE 754 decimal128 (binary integer coefficient) and decodes it with BinaryInput. */
  static BigDecimal dec128(BigDecimal v) throws Exception {
    BigInteger coefficient = v.unscaledValue().abs();
    long high = ((long) (6176 - v.scale()) << 49) | coefficient.shiftRight(64).longValue();
    if (v.signum() < 0) high |= Long.MIN_VALUE;
    return BinaryInput.decimal128ToBigDecimal(coefficient.longValue(), high);
  }
}
