/*
 * Formatter that returns the smallest of its input values as a decimal string; params are ignored.
 */
package IxriRo;

import java.math.BigDecimal;

public class MinFormatter implements Formatter {
  @Override
  public String getInfo() { return "<rsb:info title='[rss:attr | arraymin()]' desc='Returns the minimum value of the attribute array elements.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><output desc='A double value.'/></rsb:info>"; }

  
  @Override
  public String format(String[] values, String[] params) throws EngineException {
    // With an empty array the result stays ZERO; otherwise the first value seeds the minimum, so
    // negative inputs are kept.
    BigDecimal min = BigDecimal.ZERO;
    for (int i = 0; i < values.length; i++) {
      String text = values[i];
      BigDecimal value = NumberUtils.parseDecimal(text, BigDecimal.ZERO);
      if (i == 0) {
        min = value;
      } else {
        min = min.min(value);
      } 
    } 
    return NumberUtils.formatDecimal(min);
  }
}
