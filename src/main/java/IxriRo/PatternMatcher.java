/*
 * Wraps java.util.regex.Pattern, translating a small option mask into Pattern flags. It also adds
 * static helpers for first-match replacement and whole-string wildcard matching.
 */
package IxriRo;

import java.util.regex.Pattern;

class PatternMatcher
{
    private int flags = 0;
    private Pattern pattern = null;

    public PatternMatcher(String pattern) {
        this(pattern, 0);
    }

    public PatternMatcher(String pattern, int options) {
        this.flags = 0;
        // Bits 1 and 2 are exclusive here: when both are set, only DOTALL applies. Bit 4 adds
        // CASE_INSENSITIVE, which without UNICODE_CASE covers only US-ASCII letters.
        if((options & 1) == 1) {
            this.flags |= Pattern.DOTALL;
        } else if((options & 2) == 2) {
            this.flags |= Pattern.MULTILINE;
        }

        if((options & 4) == 4) {
            this.flags |= Pattern.CASE_INSENSITIVE;
        }

        this.pattern = Pattern.compile(pattern, this.flags);
    }

    public boolean matches(String target) {
        return this.pattern.matcher(target).matches();
    }

    public MatchIterator matcher(String target) {
        return new MatchIterator(target, this.pattern.matcher(target));
    }

    public static String replaceFirst(String value, String pattern, String replacement) {
        PatternMatcher regex = new PatternMatcher(pattern, 0);
        MatchIterator match = regex.matcher(value);
        // Returns value unchanged when nothing matches; otherwise Matcher.replaceFirst rules
        // apply, so $ and backslash in replacement are special.
        return !match.isMatched()?value:regex.pattern.matcher(value).replaceFirst(replacement);
    }

    /**
     * Whether the whole value matches a wildcard pattern, where '*' stands for any run of
     * characters and '?' for one character; letters compare without case.
     */
    public static boolean matches(String value, String wildcard) {
        StringBuilder regex = new StringBuilder();
        for (char c : wildcard.toCharArray())
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        return new PatternMatcher(regex.toString(), 1 | 4).matches(value);
    }
}
