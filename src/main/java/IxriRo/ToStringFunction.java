/*
 * Implements TOSTRING as a function that returns its first argument unchanged, with getInfo
 * supplying its descriptive markup.
 */
package IxriRo;

public class ToStringFunction extends FunctionBase implements Formatter {

  @Override
  public String getInfo() {
    return "<rsb:info title='TOSTRING(string_value1)' desc='Converts the value of this instance to its equivalent string representation.'>" +
           "<ns prefix=SqlString         name=http://www.formats.example/formatters/string />" +
           "<input name='string_value1' desc='The string to be converted.' req=true/>" +
           "<output desc='The string value.' /></rsb:info>";
  }

  @Override
  public String evaluate(String[] values) throws CodedException {
    // A null or empty argument list yields an empty string; extra arguments are ignored.
    if (values != null && values.length > 0) return values[0];
    return "";
  }

}
