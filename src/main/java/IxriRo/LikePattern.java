/*
 * Classifies SQL LIKE patterns and strips the outer '%' runs and escape characters to get their
 * literal text. Both entry points share countLeadingPercent and trimTrailingPercent to find the
 * literal core between the '%' runs. Classification then scans that core for '_', '%' or '[' and
 * otherwise picks the type from which ends had '%'.
 */
package IxriRo;

public class LikePattern {

    public enum PatternType
    {
        Literal, Anything, StartsWith, EndsWith, Contains, Pattern;
    }

    private static int countLeadingPercent(final String s) {
        int i;
        // Leading '%' cannot be escaped, because an escape would have to come before it.
        for (i = 0; i < s.length() && s.charAt(i) == '%'; ++i) {}
        return i;
    }

    // Returns the end index of the pattern without trailing '%'; an escaped '%' is kept.
    private static int trimTrailingPercent(final String str, final int minIdx, final char[] escapeChars) {
        int i;
        // The scan never passes minIdx, so a string of only '%' ends with start equal to end; a
        // '%' preceded by an escape char is kept and ends the trim.
        for (i = str.length(); i > minIdx && str.charAt(i - 1) == '%'; ) {
            if (--i > minIdx && isEscapeChar(escapeChars, str.charAt(i - 1))) {
                ++i;
                break;
            }
        }
        return i;
    }

    public static PatternType classify(final String s) {
        return classifyWithEscape(s, new char[0]);
    }

    public static PatternType classifyWithEscape(final String str, final char[] escapeChars) {
        if (StringUtils.isNullOrEmpty(str)) {
            return PatternType.Literal;
        }
        final int start = countLeadingPercent(str);
        final boolean hasLeadingPercent = start > 0;
        // With escape '\', 50\% keeps its last '%' because it is escaped, so end equals the length
        // and the result is Literal; %abc% gives Contains, abc% StartsWith and %% Anything.
        final int end = trimTrailingPercent(str, start, escapeChars);
        final boolean hasTrailingPercent = end < str.length();
        if (start == end) {
            return PatternType.Anything;
        }
        for (int i = start; i < end; ++i) {
            final char c = str.charAt(i);
            // A wildcard left inside the core, as in a_c or a%b, makes it a general Pattern; '['
            // counts as one too.
            if (c == '_' || c == '%' || c == '[') {
                return PatternType.Pattern;
            }
            // An escape char skips the next character, so an escaped wildcard stays literal.
            if (isEscapeChar(escapeChars, c)) {
                ++i;
            }
        }
        if (hasLeadingPercent && hasTrailingPercent) {
            return PatternType.Contains;
        }
        if (hasLeadingPercent) {
            return PatternType.EndsWith;
        }
        if (hasTrailingPercent) {
            return PatternType.StartsWith;
        }
        return PatternType.Literal;
    }

    private static boolean isEscapeChar(final char[] escapeChars, final char c) {
        if (escapeChars == null) {
            return false;
        }
        for (final char escapeChar : escapeChars) {
            if (escapeChar == c) {
                return true;
            }
        }
        return false;
    }

    public static String stripPercent(final String s) {
        return stripPercentWithEscape(s, new char[0]);
    }

    public static String stripPercentWithEscape(final String str, final char[] escapeChars) {
        if (StringUtils.isNullOrEmpty(str)) {
            return "";
        }
        final int start = countLeadingPercent(str);
        final int end = trimTrailingPercent(str, start, escapeChars);
        if (start == end) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        int i = start;
        while (i < end) {
            // Each escape char is dropped and the following character kept, so 50\% strips to 50%;
            // an escape at the very end is dropped with nothing after it.
            if (isEscapeChar(escapeChars, str.charAt(i))) {
                ++i;
                if (i < end) {
                    sb.append(str.charAt(i++));
                }
            }
            else {
                sb.append(str.charAt(i));
                ++i;
            }
        }
        return sb.toString();
    }
}
