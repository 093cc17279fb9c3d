package IxriRo;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * The engine's date-time value: a date and time of day to the nanosecond, with a kind (0 date and
 * time, 1 date only, 2 time only) and whether it is in UTC or in the local time zone. Mutable: the
 * add and set methods change this value.
 */
public class DateTimeValue implements Comparable<DateTimeValue> {
  public static final int KIND_DATETIME = 0;
  public static final int KIND_DATE = 1;
  public static final int KIND_TIME = 2;

  /** .NET-style ticks (100 ns) from 0001-01-01 to 1970-01-01. */
  private static final long EPOCH_TICKS = 621355968000000000L;

  private LocalDateTime value;
  private int kind;
  private boolean utc;

  /** The current local date and time. */
  public DateTimeValue() {
    this(LocalDateTime.now(), KIND_DATETIME, false);
  }

  /** Milliseconds since 1970-01-01 UTC, in the local time zone. */
  public DateTimeValue(long millis) {
    this(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()), KIND_DATETIME, false);
  }

  public DateTimeValue(Timestamp ts) {
    this(ts.toLocalDateTime(), KIND_DATETIME, false);
  }

  public DateTimeValue(int year, int month, int day) {
    this(LocalDateTime.of(year, month, day, 0, 0), KIND_DATETIME, false);
  }

  public DateTimeValue(int year, int month, int day, int hour, int minute, int second) {
    this(LocalDateTime.of(year, month, day, hour, minute, second), KIND_DATETIME, false);
  }

  public DateTimeValue(int year, int month, int day, int hour, int minute, int second, int millisecond) {
    this(LocalDateTime.of(year, month, day, hour, minute, second, millisecond * 1_000_000), KIND_DATETIME, false);
  }

  private DateTimeValue(LocalDateTime value, int kind, boolean utc) {
    this.value = value;
    this.kind = kind;
    this.utc = utc;
  }

  /** A value of the given kind at the given wall-clock time, in the local time zone. */
  static DateTimeValue of(LocalDateTime value, int kind) {
    return new DateTimeValue(value, kind, false);
  }

  public static DateTimeValue now() {
    return new DateTimeValue();
  }

  public static DateTimeValue utcNow() {
    return new DateTimeValue(LocalDateTime.now(ZoneOffset.UTC), KIND_DATETIME, true);
  }

  /** The value callers fall back to when a text can't be read as a date: the current time. */
  public static DateTimeValue getDefault() {
    return now();
  }

  /** Milliseconds since 1970-01-01 UTC, as UTC or as local time. */
  public static DateTimeValue of(long millis, boolean utc) {
    ZoneId zone = utc ? ZoneOffset.UTC : ZoneId.systemDefault();
    return new DateTimeValue(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone), KIND_DATETIME, utc);
  }

  /**
   * Reads ISO-like text: a date (yyyy-MM-dd), a time (HH:mm[:ss[.fraction]]) or both, joined by a
   * blank or 'T', with an optional Z or offset, which turns the value to local time.
   */
  public static DateTimeValue parse(String text) {
    if (text == null) throw new IllegalArgumentException("The date value is null.");
    String s = text.trim();
    try {
      if (s.indexOf('-', 1) < 0 && s.indexOf(':') > 0)
        return new DateTimeValue(LocalDate.of(1900, 1, 1).atTime(LocalTime.parse(s)), KIND_TIME, false);
      if (s.length() <= 10)
        return new DateTimeValue(LocalDate.parse(s).atStartOfDay(), KIND_DATE, false);
      String iso = s.replace(' ', 'T');
      if (iso.endsWith("Z") || iso.matches(".*T.*[+-]\\d\\d:?\\d\\d$")) {
        java.time.OffsetDateTime odt = java.time.OffsetDateTime.parse(iso.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2"));
        return new DateTimeValue(odt.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime(), KIND_DATETIME, false);
      }
      return new DateTimeValue(LocalDateTime.parse(iso), KIND_DATETIME, false);
    } catch (java.time.DateTimeException e) {
      throw new IllegalArgumentException("Unable to parse the date value [" + text + "].", e);
    }
  }

  /** Reads text in the given pattern (as in format); an empty pattern reads as parse(String). */
  public static DateTimeValue parse(String text, String pattern) {
    if (StringUtils.isNullOrEmpty(pattern)) return parse(text);
    DateTimeFormatter f = DateTimeFormatter.ofPattern(javaPattern(pattern));
    java.time.temporal.TemporalAccessor t = f.parse(text.trim());
    LocalDate date = t.query(java.time.temporal.TemporalQueries.localDate());
    LocalTime time = t.query(java.time.temporal.TemporalQueries.localTime());
    int kind = date == null ? KIND_TIME : time == null ? KIND_DATE : KIND_DATETIME;
    return new DateTimeValue((date == null ? LocalDate.of(1900, 1, 1) : date).atTime(time == null ? LocalTime.MIDNIGHT : time), kind, false);
  }

  /** .NET-style fraction digits (f) become Java's (S); the rest is a DateTimeFormatter pattern. */
  private static String javaPattern(String pattern) {
    return pattern.replace('f', 'S');
  }

  public String format(String pattern) {
    return format(pattern, utc);
  }

  /** Formats with a DateTimeFormatter pattern; an offset (Z, X, x) is that of UTC when utc is set. */
  public String format(String pattern, boolean utc) {
    ZoneId zone = utc ? ZoneOffset.UTC : ZoneId.systemDefault();
    return DateTimeFormatter.ofPattern(javaPattern(pattern)).format(value.atZone(zone));
  }

  /** The offset of this value's time zone, as +hh:mm. */
  public String getZoneOffset() {
    int s = getOffsetSeconds();
    return String.format("%s%02d:%02d", s < 0 ? "-" : "+", Math.abs(s) / 3600, Math.abs(s) / 60 % 60);
  }

  public int getOffsetSeconds() {
    return utc ? 0 : ZoneId.systemDefault().getRules().getOffset(value).getTotalSeconds();
  }

  public int getKind() {
    return kind;
  }

  public int getDateTimeType() {
    return kind;
  }

  public int getYear() { return value.getYear(); }
  public int getMonth() { return value.getMonthValue(); }
  public int getDay() { return value.getDayOfMonth(); }
  public int getDayOfYear() { return value.getDayOfYear(); }
  public int getHour() { return value.getHour(); }
  public int getHourOfDay() { return value.getHour(); }
  public int getMinute() { return value.getMinute(); }
  public int getMinuteOfHour() { return value.getMinute(); }
  public int getSecond() { return value.getSecond(); }
  public int getSecondOfMinute() { return value.getSecond(); }
  public int getMillisecond() { return value.getNano() / 1_000_000; }
  public int getMillisOfSecond() { return getMillisecond(); }
  public int getNanos() { return value.getNano(); }
  /** The fraction of the second, in nanoseconds. */
  public int getFraction() { return value.getNano(); }

  public void setNanos(int nanos) {
    value = value.withNano(nanos);
  }

  public void setMonth(int month) {
    value = value.withMonth(month);
  }

  public void addDays(int days) {
    value = value.plusDays(days);
  }

  public void addMonths(int months) {
    value = value.plusMonths(months);
  }

  public void addYears(int years) {
    value = value.plusYears(years);
  }

  /** 100 ns units since 0001-01-01, counted on this value's wall clock. */
  public long getTicks() {
    Instant i = value.toInstant(ZoneOffset.UTC);
    return EPOCH_TICKS + i.getEpochSecond() * 10_000_000L + i.getNano() / 100;
  }

  private Instant instant() {
    return utc ? value.toInstant(ZoneOffset.UTC) : value.atZone(ZoneId.systemDefault()).toInstant();
  }

  public Date toDate() {
    return Date.from(instant());
  }

  /** java.sql.Date, Time or Timestamp by kind. */
  public Object toJdbcValue() {
    switch (kind) {
      case KIND_DATE: return java.sql.Date.valueOf(value.toLocalDate());
      case KIND_TIME: return java.sql.Time.valueOf(value.toLocalTime());
      default: return Timestamp.from(instant());
    }
  }

  /** This value as a function result. */
  public Object toValue() {
    return this;
  }

  /** The same moment in UTC. */
  public DateTimeValue getValue() {
    return utc ? this : new DateTimeValue(LocalDateTime.ofInstant(instant(), ZoneOffset.UTC), kind, true);
  }

  /**
   * this minus other in the unit: 0 days, 1 hours, 2 minutes, 3 seconds, 4 milliseconds, 5 weeks,
   * 6 months, 7 quarters, 8 years.
   */
  public long diff(DateTimeValue other, int unit) {
    LocalDateTime a = other.value, b = value;
    switch (unit) {
      case 0: return ChronoUnit.DAYS.between(a.toLocalDate(), b.toLocalDate());
      case 1: return ChronoUnit.HOURS.between(a, b);
      case 2: return ChronoUnit.MINUTES.between(a, b);
      case 3: return ChronoUnit.SECONDS.between(a, b);
      case 4: return ChronoUnit.MILLIS.between(a, b);
      case 5: return ChronoUnit.WEEKS.between(a.toLocalDate(), b.toLocalDate());
      case 6: return (b.getYear() - a.getYear()) * 12L + b.getMonthValue() - a.getMonthValue();
      case 7: return (b.getYear() - a.getYear()) * 4L + (b.getMonthValue() - 1) / 3 - (a.getMonthValue() - 1) / 3;
      case 8: return b.getYear() - a.getYear();
      default: throw new IllegalArgumentException("Unknown date part unit " + unit + ".");
    }
  }

  @Override
  public int compareTo(DateTimeValue other) {
    return instant().compareTo(other.instant());
  }

  public int compareWith(DateTimeValue other) {
    return compareTo(other);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DateTimeValue && compareTo((DateTimeValue) o) == 0;
  }

  @Override
  public int hashCode() {
    return instant().hashCode();
  }

  @Override
  public String toString() {
    switch (kind) {
      case KIND_DATE: return format("yyyy-MM-dd");
      case KIND_TIME: return format("HH:mm:ss" + (value.getNano() != 0 ? ".SSS" : ""));
      default: return format("yyyy-MM-dd HH:mm:ss" + (value.getNano() != 0 ? ".SSS" : ""));
    }
  }
}
