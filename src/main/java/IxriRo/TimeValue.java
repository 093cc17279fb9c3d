package IxriRo;

import java.sql.Time;
import java.util.Locale;

/**
 * The engine's time of day (SQL TIME): seconds since midnight and nanoseconds. TimeWithZone adds
 * a zone offset.
 */
public class TimeValue implements Comparable<TimeValue>, Cloneable {
  private static final int SECONDS_PER_DAY = 86400;

  /** How a time is written and read: the locale, flag 0x2 to write a zero offset as Z, lenient reading. */
  public static class FormatOptions {
    public Locale locale = Locale.US;
    public int flags;
    public boolean lenient = true;
  }

  private int seconds;
  private int nanos;

  protected TimeValue() {
  }

  protected TimeValue(int seconds, int nanos) {
    this.seconds = seconds;
    this.nanos = nanos;
  }

  public static TimeValue create(int hour, int minute, int second, int nanos) {
    return new TimeValue(hour * 3600 + minute * 60 + second, nanos);
  }

  public static FormatOptions createFormatOptions() {
    return new FormatOptions();
  }

  /**
   * Reads hh:mm[:ss[.fraction]] (the seconds required unless the options are lenient) with an
   * optional offset (Z, +hh:mm, -hhmm); throws a CodedException for any other text.
   */
  public static TimeValue parse(String text, FormatOptions options) throws CodedException {
    String t = text == null ? "" : text.trim();
    java.util.regex.Matcher m = java.util.regex.Pattern
        .compile("(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?").matcher(t);
    if (!m.matches()) throw new CodedException("time", "The value '" + text + "' is not a valid time.");
    int h = Integer.parseInt(m.group(1));
    int mi = Integer.parseInt(m.group(2));
    int s = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
    int ns = m.group(4) == null ? 0 : Integer.parseInt((m.group(4) + "000000000").substring(0, 9));
    if (h > 23 || mi > 59 || s > 59 || (options != null && !options.lenient && m.group(3) == null)) throw new CodedException("time", "The value '" + text + "' is not a valid time.");
    String zone = m.group(5);
    if (zone == null) return create(h, mi, s, ns);
    short offset = 0;
    if (!zone.equals("Z")) {
      String digits = zone.substring(1).replace(":", "");
      offset = (short) (Integer.parseInt(digits) * (zone.charAt(0) == '-' ? -1 : 1));
    }
    return new TimeWithZone(h, mi, s, ns, offset);
  }

  public int getDay() {
    return seconds / SECONDS_PER_DAY;
  }

  public int getHour() {
    return seconds / 3600 % 24;
  }

  public int getMinute() {
    return seconds / 60 % 60;
  }

  public int getSecond() {
    return seconds % 60;
  }

  public int getMillis() {
    return nanos / 1000000;
  }

  public int getMillisecond() {
    return getMillis();
  }

  public long getNanos() {
    return nanos;
  }

  /** The fraction of the second in nanoseconds. */
  public long getFraction() {
    return getNanos();
  }

  public boolean isValid() {
    return seconds >= 0 && seconds < SECONDS_PER_DAY;
  }

  public Time toTime() {
    return Time.valueOf(java.time.LocalTime.of(getHour(), getMinute(), getSecond(), (int) getNanos()));
  }

  public void addHours(int hours) {
    seconds = shiftHours(seconds, hours);
  }

  public void addMinutes(int minutes) {
    seconds = shiftMinutes(seconds, minutes);
  }

  public void addSeconds(int amount) {
    seconds = shiftSeconds(seconds, amount);
  }

  public void addNanos(int amount) {
    int[] shifted = shiftNanos(seconds, nanos, amount);
    seconds = shifted[0];
    nanos = shifted[1];
  }

  /** The second count moved by whole hours, wrapped into one day. */
  protected static int shiftHours(int seconds, int hours) {
    return shiftSeconds(seconds, (int) ((long) hours * 3600 % SECONDS_PER_DAY));
  }

  protected static int shiftMinutes(int seconds, int minutes) {
    return shiftSeconds(seconds, (int) ((long) minutes * 60 % SECONDS_PER_DAY));
  }

  protected static int shiftSeconds(int seconds, int amount) {
    return Math.floorMod(seconds + amount % SECONDS_PER_DAY, SECONDS_PER_DAY);
  }

  /** {seconds, nanos} moved by amount nanoseconds. */
  protected static int[] shiftNanos(int seconds, int nanos, int amount) {
    long total = (long) nanos + amount;
    int carry = (int) Math.floorDiv(total, 1000000000L);
    return new int[] {shiftSeconds(seconds, carry), (int) Math.floorMod(total, 1000000000L)};
  }

  /** Appends .fraction with the trailing zeros dropped. */
  protected static void appendFraction(StringBuilder builder, int nanos) {
    String f = String.valueOf(1000000000L + nanos).substring(1);
    int end = f.length();
    while (end > 1 && f.charAt(end - 1) == '0') end--;
    builder.append('.').append(f, 0, end);
  }

  public TimeValue copy() {
    return new TimeValue(seconds, nanos);
  }

  /** hh:mm:ss with the fraction when there is one. */
  public String format(FormatOptions options) {
    StringBuilder b = new StringBuilder(18);
    b.append(String.format(Locale.ROOT, "%02d:%02d:%02d", getHour(), getMinute(), getSecond()));
    if (getNanos() > 0) appendFraction(b, (int) getNanos());
    return b.toString();
  }

  @Override
  public String toString() {
    return format(createFormatOptions());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TimeValue && compareTo((TimeValue) o) == 0;
  }

  @Override
  public int hashCode() {
    return seconds ^ nanos;
  }

  @Override
  public int compareTo(TimeValue other) {
    long own = getHour() * 3600L + getMinute() * 60L + getSecond();
    long others = other.getHour() * 3600L + other.getMinute() * 60L + other.getSecond();
    if (own != others) return own < others ? -1 : 1;
    return Long.compare(getNanos(), other.getNanos());
  }

  /** Compares with the time of day of a date-time, to the millisecond. */
  public int compareToDate(DateTimeValue date) {
    long own = (getHour() * 3600L + getMinute() * 60L + getSecond()) * 1000 + getMillis();
    long others = (date.getHourOfDay() * 3600L + date.getMinuteOfHour() * 60L + date.getSecondOfMinute()) * 1000 + date.getMillisOfSecond();
    return Long.compare(own, others);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
