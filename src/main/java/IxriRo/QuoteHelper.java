package IxriRo;

/**
 * Quoting of identifiers inside bracket (or other) quotes: a closing quote in the name is doubled,
 * so "a]b" in [ ] becomes "a]]b".
 */
final class QuoteHelper {
  private QuoteHelper() {
  }

  public static String quote(String name, String open, String close) {
    return name == null ? null : name.replace(close, close + close);
  }
}
