package IxriRo;

import java.math.BigDecimal;

public class MinFormatter implements Formatter {
  @Override
  public String getInfo() { return "<rsb:info title='[rss:attr | arraymin()]' desc='Returns the minimum value of the attribute array elements.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><output desc='A double value.'/></rsb:info>"; }

  
  /**
   * Returns the smallest value in the first array, parsed with ZERO as the fallback. An empty
   * array gives zero. For example, ["3", "x", "-1.5"] gives -1.5.
   */
  @Override
  public String format(String[] paramArrayOfString1, String[] paramArrayOfString2) throws JsonWriteException {
    BigDecimal bigDecimal = BigDecimal.ZERO;
    for (int b = 0; b < paramArrayOfString1.length; b++) {
      String str = paramArrayOfString1[b];
      BigDecimal bigDecimal1 = NumberUtils.parseDecimal(str, BigDecimal.ZERO);
      if (b == 0) {
        bigDecimal = bigDecimal1;
      } else {
        bigDecimal = bigDecimal.min(bigDecimal1);
      } 
    } 
    return NumberUtils.formatDecimal(bigDecimal);
  }
}
