package IxriRo;

/**
 * String helpers of the SQL string functions.
 */
class StringFunctions {
  /**
   * The 0-based index of args[0] in str, searched from the 0-based start args[1] (default 0), as
   * text; "-1" when it is not found.
   */
  public String locate(String str, String[] args) {
    int start = args.length > 1 ? Math.max(0, StringUtils.toInt(args[1], 0)) : 0;
    return Integer.toString(str.indexOf(args[0], start));
  }
}
