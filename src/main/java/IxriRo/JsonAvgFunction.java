/*
 * Implements JSON_AVG: a null document yields null, otherwise the values picked by
 * JsonPathSelector are summed as doubles, skipping nulls, and divided by how many were counted.
 */
package IxriRo;

import java.util.Vector;

public class JsonAvgFunction extends FunctionBase implements Formatter {
	
	@Override
	public String getInfo() {
		return "<rsb:info title='JSON_AVG(json, jsonpath)' desc='Compute the average value in json according to the JSONPath expression. Return value is numeric or null.'>" + "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" + "<input name='json' desc='The JSON document to compute.' required='true'/>" + "<input name='jsonpath' desc='The JSONPath used to select the nodes, [x], [2..], [..8] or [1..12] are accepted.'/>" + "<output desc='Compute the average value in json according to the JSONPath expression. Return value is numeric or null.' xsi:type='string'/></rsb:info>";
	}
	
	@Override
	public String evaluate(String[] arguments) throws CodedException {
		if (arguments.length < 1) {
			throw FunctionErrors.create("JSON_AVG", "You must set at least one parameter.");
		}
		
		// A null document returns null, unlike an empty selection, which returns a formatted zero.
		if (arguments[0] == null) {
			return null;
		}
		
		Vector tmpJson = JsonPathSelector.selectValues(arguments);
		int count = 0;
		double avg = 0;
		// Null selections are skipped and not counted; for values "2", null and "4", count is 2
		// and the result is 6 / 2 = 3.
		for (Object value : tmpJson) {
			if (value == null) {
				continue;
			}
			count++;
			String text = (String)value;
			try {
				avg += StringUtils.toDouble(text, 0d);
			}catch(Exception ex) {
				// A value that fails to parse as a number aborts the whole call rather than being
				// skipped.
				throw new WrappedException("The value " + value + " is not a numeric.");
			}
		}
		
		// With nothing counted, the zero sum is returned as is, which avoids dividing by zero.
		if (count == 0) {
			return StringUtils.formatDouble(avg);
		}
		
		avg = avg / count;
		return StringUtils.formatDouble(avg);
	}
}
