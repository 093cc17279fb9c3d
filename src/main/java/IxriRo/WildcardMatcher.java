package IxriRo;

/** Matches names against masks with '*' (any run) and '?' (one character). */
final class WildcardMatcher {
    private WildcardMatcher() {
    }

    static boolean matches(String text, String mask) {
        return matches(text, mask, false);
    }

    static boolean matches(String text, String mask, boolean ignoreCase) {
        if (text == null || mask == null) {
            return false;
        }
        if (ignoreCase) {
            text = text.toLowerCase();
            mask = mask.toLowerCase();
        }
        int t = 0, m = 0, starM = -1, starT = 0;
        while (t < text.length()) {
            if (m < mask.length() && (mask.charAt(m) == '?' || mask.charAt(m) == text.charAt(t))) {
                t++;
                m++;
            } else if (m < mask.length() && mask.charAt(m) == '*') {
                starM = m++;
                starT = t;
            } else if (starM >= 0) {
                m = starM + 1;
                t = ++starT;
            } else {
                return false;
            }
        }
        while (m < mask.length() && mask.charAt(m) == '*') {
            m++;
        }
        return m == mask.length();
    }
}
