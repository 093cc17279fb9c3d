/*
 * Turns a status code string into a one-letter category through a fixed chain of exact string
 * comparisons.
 */
package IxriRo;

/**
 * Holds no state, so the single static method can be called without an instance.
 */
class ErrorCategoryMapper {

    /**
     * Determines the error category for a given status code.
     * @param statusCode Status code as string (e.g. "000", "001")
     * @return Category ("R", "E", or "A")
     */
    public static String categoryOf(String statusCode) {
        // Matching is exact on the whole string, so "1" or " 000" count as unlisted. "000" alone
        // gives "A"; codes 001-003, 006, 008, 009 and 019-021 give "E"; every other code, listed
        // or not, gives "R". A null code throws NullPointerException because equals is called on
        // it.
        if (statusCode.equals("000")) return "A";
        else if (statusCode.equals("001")) return "E";
        else if (statusCode.equals("002")) return "E";
        else if (statusCode.equals("003")) return "E";
        else if (statusCode.equals("004")) return "R";
        else if (statusCode.equals("005")) return "R";
        else if (statusCode.equals("006")) return "E";
        else if (statusCode.equals("007")) return "R";
        else if (statusCode.equals("008")) return "E";
        else if (statusCode.equals("009")) return "E";
        else if (statusCode.equals("010")) return "R";
        else if (statusCode.equals("011")) return "R";
        else if (statusCode.equals("012")) return "R";
        else if (statusCode.equals("013")) return "R";
        else if (statusCode.equals("014")) return "R";
        else if (statusCode.equals("015")) return "R";
        else if (statusCode.equals("016")) return "R";
        else if (statusCode.equals("017")) return "R";
        else if (statusCode.equals("018")) return "R";
        else if (statusCode.equals("019")) return "E";
        else if (statusCode.equals("020")) return "E";
        else if (statusCode.equals("021")) return "E";
        else if (statusCode.equals("022")) return "R";
        else if (statusCode.equals("023")) return "R";
        else if (statusCode.equals("024")) return "R";
        else if (statusCode.equals("025")) return "R";
        else if (statusCode.equals("026")) return "R";
        else if (statusCode.equals("027")) return "R";
        else return "R";
    }

}
