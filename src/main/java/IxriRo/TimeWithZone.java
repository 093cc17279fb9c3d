package IxriRo;

import java.sql.Time;
import java.util.Calendar;
import java.util.Locale;

/**
 * A time of day with a zone offset written as hhmm (+0530 is 530). The seconds field is held with
 * the offset removed, and the getters add it back.
 */
class TimeWithZone
  extends TimeValue
{
  private static TimeZoneCache TIMEZONE_RESOLVER = new TimeZoneCache();
  private static final long SECONDS_PER_DAY = 86400L;
  private int seconds;
  private int nanos;
  private short zoneOffset;
  
  protected TimeWithZone(int hour, int minute, int second, int nanos, short zoneOffset)
  {
    // Java division truncates toward zero, so the hour and minute parts of a negative offset keep
    // the same sign. Example: 10:30:00 at +0530 is 37800 - 19800 = 18000; at -0530 the offset part
    // is -19800.
    seconds = ((hour * 3600 + minute * 60 + second));
    // the offset is given as hhmm; the stored seconds exclude it
    seconds -= (zoneOffset / 100 * 3600 + zoneOffset % 100 * 60);
    this.nanos = nanos;
    this.zoneOffset = zoneOffset;
  }
  
  private TimeWithZone(int seconds, int nanos, short zoneOffset)
  {
    this.seconds = seconds;
    this.nanos = nanos;
    this.zoneOffset = zoneOffset;
  }
  
  @Override
  public int getDay()
  {
    return (seconds + getZoneOffsetSeconds()) / 24 / 3600;
  }
  
  @Override
  public int getHour()
  {
    return (seconds + getZoneOffsetSeconds()) / 3600 % 24;
  }
  
  @Override
  public int getMinute()
  {
    return (seconds + getZoneOffsetSeconds()) / 60 % 60;
  }
  
  @Override
  public int getSecond()
  {
    return (seconds + getZoneOffsetSeconds()) % 60;
  }
  
  @Override
  public int getMillis()
  {
    return nanos / 1000000;
  }
  
  @Override
  public long getNanos()
  {
    return nanos;
  }
  
  @Override
  public boolean isValid()
  {
    return true;
  }
  
  @Override
  public Time toTime()
  {
    // Built from the offset-adjusted seconds, not the local wall time.
    return new Time(seconds * 1000 + nanos / 1000000);
  }
  
  @Override
  public void addHours(int hours)
  {
    seconds = shiftHours(seconds, hours);
  }
  
  @Override
  public void addMinutes(int minutes)
  {
    seconds = shiftMinutes(seconds, minutes);
  }
  
  @Override
  public void addSeconds(int amount)
  {
    seconds = shiftSeconds(seconds, amount);
  }
  
  @Override
  public void addNanos(int amount)
  {
    int[] shifted = shiftNanos(seconds, nanos, amount);
    seconds = shifted[0];
    nanos = shifted[1];
  }
  
  @Override
  public TimeValue copy()
  {
    return new TimeWithZone(seconds, nanos, zoneOffset);
  }
  
  @Override
  public String format(TimeValue.FormatOptions options)
  {
    StringBuilder builder = new StringBuilder(22);
    // The calendar uses the offset's zone, so the fields read back as local wall time. Fields 11,
    // 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and SECOND.
    Calendar calendar = Calendar.getInstance(TIMEZONE_RESOLVER.getTimeZone(Integer.valueOf(zoneOffset)), options.locale == null ? Locale.US : options.locale);
    calendar.setTimeInMillis(seconds * 1000);
    
    int hour = calendar.get(11);
    int minute = calendar.get(12);
    int second = calendar.get(13);
    builder.append(hour < 10 ? "0" : "").append(hour).append(minute < 10 ? ":0" : ":").append(minute).append(second < 10 ? ":0" : ":").append(second);
    if (nanos > 0) {
      appendFraction(builder, nanos);
    }
    // The offset prints as ±hh:mm. A zero offset prints "Z" only when flag bit 0x2 is set, and
    // "+00:00" otherwise.
    if (zoneOffset != 0)
    {
      builder.append(zoneOffset < 0 ? "-" : "+");
      int absOffset = Math.abs(zoneOffset);
      int offsetHours = absOffset / 100;
      int offsetMinutes = absOffset % 100;
      builder.append(offsetHours < 10 ? "0" : "").append(offsetHours).append(":").append(offsetMinutes < 10 ? "0" : "").append(offsetMinutes);
    }
    else if ((options.flags & 0x2) != 0)
    {
      builder.append("Z");
    }
    else
    {
      builder.append("+00:00");
    }
    return builder.toString();
  }
  
  @Override
  public int hashCode()
  {
    // Hashes the offset-adjusted seconds, wrapped into one day, so equal instants hash alike.
    return (int)normalizeSeconds(seconds) ^ nanos;
  }
  
  @Override
  public int compareTo(TimeValue other)
  {
    // Compares instants: offset-adjusted seconds wrapped into one day, as compareToDate does.
    // 10:00+0100 equals 09:00+0000.
    if ((other instanceof TimeWithZone))
    {
      long own = normalizeSeconds(seconds);
      long others = normalizeSeconds(((TimeWithZone)other).seconds);
      if (own > others) {
        return 1;
      }
      if (own < others) {
        return -1;
      }
      int nanosDiff = nanos - ((TimeWithZone)other).nanos;
      if (nanosDiff > 0) {
        return 1;
      }
      if (nanosDiff < 0) {
        return -1;
      }
      return 0;
    }
    return super.compareTo(other);
  }
  
  @Override
  public int compareToDate(DateTimeValue date)
  {
    // Compares offset-adjusted seconds, and only to millisecond precision.
    long ownSeconds = normalizeSeconds(seconds);
    long otherSeconds = date.getHourOfDay() * 3600 + date.getMinuteOfHour() * 60 + date.getSecondOfMinute();
    int offset = date.getOffsetSeconds();
    if (offset != 0) {
      otherSeconds = normalizeSeconds(otherSeconds - offset);
    }
    if (ownSeconds == otherSeconds)
    {
      int millis = nanos / 1000000;
      int otherMillis = date.getMillisOfSecond();
      if (millis == otherMillis) {
        return 0;
      }
      if (millis > otherMillis) {
        return 1;
      }
      return -1;
    }
    if (ownSeconds > otherSeconds) {
      return 1;
    }
    return -1;
  }
  
  private int getZoneOffsetSeconds()
  {
    return zoneOffset / 100 * 3600 + zoneOffset % 100 * 60;
  }
  
  // wraps a second count back into a single day
  private static long normalizeSeconds(long value)
  {
    if (value < 0L) {
      value += 86400L;
    } else if (value >= 86400L) {
      value -= 86400L;
    }
    return value;
  }
  
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return copy();
  }
}
