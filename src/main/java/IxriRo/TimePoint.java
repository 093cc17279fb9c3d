package IxriRo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An instant in milliseconds since 1970 (UTC) with formatting, also used as a deadline
 * (start / remaining).
 */
public class TimePoint {
    private final long millis;
    private long deadline;

    /** Now. */
    public TimePoint() {
        this(System.currentTimeMillis());
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" (a trailing Z means UTC, else local); empty is 1970-01-01 UTC. */
    public TimePoint(String text) {
        this(parse(text));
    }

    private TimePoint(long millis) {
        this.millis = millis;
    }

    private static long parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return 0L;
        }
        String t = text.trim();
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            if (t.endsWith("Z")) {
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                t = t.substring(0, t.length() - 1);
            }
            return f.parse(t).getTime();
        } catch (java.text.ParseException e) {
            throw new ProtocolException(e, 1, "Invalid date: " + text);
        }
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public long getMillis() { return millis; }
    public TimePoint plusMillis(long n) { return new TimePoint(millis + n); }
    public TimePoint withOffset(int seconds) { return plusMillis(seconds * 1000L); }

    /** Starts a deadline n milliseconds from now. */
    public TimePoint start(int n) {
        deadline = now() + n;
        return this;
    }

    /** Starts a deadline the given number of seconds from now. */
    public TimePoint withLimit(int seconds) {
        return start(seconds * 1000);
    }

    /** Milliseconds left until the deadline at the given time. */
    public long remaining(long at) {
        return deadline - at;
    }

    public int getYear() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR);
    }

    public String format(String pattern) { return formatLocal(pattern); }
    public String formatLocal(String pattern) { return format(pattern, TimeZone.getDefault()); }
    public String formatUtc(String pattern) { return format(pattern, TimeZone.getTimeZone("UTC")); }

    private String format(String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f.format(new Date(millis));
    }

    /** Formats a date; a pattern with a literal 'Z' is taken as UTC, others as local time. */
    public static String formatDate(Date date, String pattern) {
        TimePoint s = new TimePoint(date.getTime());
        return pattern.contains("'Z'") ? s.formatUtc(pattern) : s.formatLocal(pattern);
    }
}
