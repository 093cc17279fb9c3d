package IxriRo;

public class LikePattern {

    public enum PatternType
    {
        Literal, Anything, StartsWith, EndsWith, Contains, Pattern;
    }

    private static int countLeadingPercent(final String s) {
        int i;
        for (i = 0; i < s.length() && s.charAt(i) == '%'; ++i) {}
        return i;
    }

    // Returns the end index of the pattern without trailing '%'; an escaped '%' is kept.
    private static int trimTrailingPercent(final String str, final int minIdx, final char[] escapeChars) {
        int i;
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
        final int countLeadingPercent = countLeadingPercent(str);
        final boolean b = countLeadingPercent > 0;
        final int trimTrailingPercent = trimTrailingPercent(str, countLeadingPercent, escapeChars);
        final boolean b2 = trimTrailingPercent < str.length();
        if (countLeadingPercent == trimTrailingPercent) {
            return PatternType.Anything;
        }
        for (int i = countLeadingPercent; i < trimTrailingPercent; ++i) {
            final char char1 = str.charAt(i);
            if (char1 == '_' || char1 == '%' || char1 == '[') {
                return PatternType.Pattern;
            }
            if (isEscapeChar(escapeChars, char1)) {
                ++i;
            }
        }
        if (b && b2) {
            return PatternType.Contains;
        }
        if (b) {
            return PatternType.EndsWith;
        }
        if (b2) {
            return PatternType.StartsWith;
        }
        return PatternType.Literal;
    }

    private static boolean isEscapeChar(final char[] array, final char c) {
        if (array == null) {
            return false;
        }
        for (final char c2 : array) {
            if (c2 == c) {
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
        final int countLeadingPercent = countLeadingPercent(str);
        final int trimTrailingPercent = trimTrailingPercent(str, countLeadingPercent, escapeChars);
        if (countLeadingPercent == trimTrailingPercent) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        int i = countLeadingPercent;
        while (i < trimTrailingPercent) {
            if (isEscapeChar(escapeChars, str.charAt(i))) {
                ++i;
                if (i < trimTrailingPercent) {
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
