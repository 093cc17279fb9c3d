/*
 * A formatter that splits the attribute value by the first parameter and returns the token at the
 * 1-based index given by the second; negative indexes count from the end.
 */
package IxriRo;

public class SplitFunction extends BaseFormatter implements Formatter {

  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | "
        + StringUtils.formatterName(this)
        + "(delimiter, integer_index)]' desc='Splits the string represented by the attribute value into tokens delimited by the first parameter and returns the token at the index specified by the second parameter; counts from the left.'>"
        + ("<ns prefix=String         name=http://www.vendor.example/formatters/string />")
        + ("<input name='delimiter' desc='The string used as a separator for splitting the string into tokens.' required='true' /><input name='index' desc='The index of the token requested where the first token is at index 1.' required='true' /><output desc='The requested token.'/></rsb:info>");
  }

  @Override
  public String format(String aValue, String[] theFormatterParams) throws CodedException {
    // Fewer than two parameters is an error; extra ones are ignored.
    if (theFormatterParams.length < 2) {
      throw new CodedException(StringUtils.formatterName(this), "You must set two parameters.");
    }

    int idx = StringUtils.toInt(theFormatterParams[1], 1);
    // Index 0 or an empty value yields an empty string.
    if (idx == 0 || StringUtils.isNullOrEmpty(aValue)) {
      return "";
    }

    String sep = theFormatterParams[0];
    // An empty separator falls back to a single space.
    String[] tokens = StringUtils.split(aValue, false, StringUtils.isNullOrEmpty(sep) ? " " : sep);

    int size = tokens.length;
    // With tokens a, b and c, index 2 returns b, -1 returns c and -3 returns a; 4 and -4 are out
    // of range and give an empty string.
    if (idx >= 1 && idx <= size) {
      idx--;
    } else if (idx < 0 && size + idx >= 0) {
      idx = size + idx;
    } else {
      return "";
    }

    // Return the specified token (use 0 based index).
    return tokens[idx];
  }
}
