/*
 * Formatter that keeps only the ASCII letters a-z and A-Z of its input, dropping digits, spaces,
 * punctuation and non-ASCII letters.
 */
package IxriRo;

public class LettersOnlyFormatter extends BaseFormatter implements Formatter {
  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getFormatterName(this) + "()]' desc='Returns only the letters in a string.'>" + //$NON-NLS-1$ //$NON-NLS-2$
        "<ns prefix=String         name=http://www.vendor.example/formatters/string />" + //$NON-NLS-1$
        "<output desc='A string of letters.'/></rsb:info>"; //$NON-NLS-1$
  }

  @Override
  public String format(String attrValue, String[] param) throws CodedException {
    String result = ""; //$NON-NLS-1$

    char[] chars = attrValue.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      char ch = chars[i];
      // For example, "Ab-1 c" yields "Abc".
      if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z')
        result += ch;
    }

    return result;
  }
}
