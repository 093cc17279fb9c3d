package IxriRo;

public final class SqlTypeCodes {
    /**
     * Order matters because matchesCode compares positions. For example, matchesCode(8, 91) is
     * true since 91 precedes 8, and matchesCode(91, 8) is false.
     */
    private static final int[] CODES = new int[]{
            91
            , 92
            , 8
            , 6
            , 3
            , 2
            , 5003
            , -5
            , 5002
            , 4
            , 5001
            , 5
            , 5000
            , -6
            , 16
            , 12
            , 93
            , 2004
            , -4
            , -3
            , -2
            , 66647
    };

    // True when code appears in CODES before index; false when index comes first or neither is listed.
    public static boolean matchesCode(int index, int code) {
        for (int i = 0; i < CODES.length; i++) {
            int candidate = CODES[i];
            // index is checked first, so when index equals code the result is false.
            if (candidate == index) {
                return false;
            }
            if (candidate == code) {
                return true;
            }
        }

        return false;
    }
}
