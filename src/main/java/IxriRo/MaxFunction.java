/*
 * Formatter returning the largest input as a formatted decimal. Entries that fail to parse fall
 * back to zero, argv is ignored, and an empty input gives zero.
 */
package IxriRo;

import java.math.BigDecimal;

public class MaxFunction implements Formatter 
{
	@Override
	public String getInfo()
	{
		return "<rsb:info title='[rss:attr | arraymax()]' desc='Returns the maximum value of the attribute array elements.'>" +
				 "<ns prefix=" + "String" + "         name=http://formatters.example/formatters/string />" +
				 "<output desc='A double value.'/>" +
	 		   "</rsb:info>";
	}
	
	@Override
	public String format(String[] input, String[] argv) throws CodedException
	{
		BigDecimal max = BigDecimal.ZERO;
	
		for (int i = 0; i < input.length; i++)
		{
			BigDecimal val = NumberUtils.parseDecimal(input[i], BigDecimal.ZERO);
			// Seeding from the first element keeps all-negative input correct: ["-3", "-1"] yields
			// -1, not 0.
			if(i == 0)	{
				max = val;
			}	else	{
				max = max.max(val);
			}
			
		}
		
		return NumberUtils.formatDecimal(max);
	}

}
