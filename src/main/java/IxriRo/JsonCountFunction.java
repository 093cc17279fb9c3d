/*
 * Implements the JSON_COUNT function. It selects nodes from a JSON document with an optional
 * JSONPath through JsonPathSelector, then returns how many of the selected values are non-null, as
 * an integer string.
 */
package IxriRo;

import java.util.Vector;

public class JsonCountFunction extends FunctionBase implements Formatter {
   @Override
   public String getInfo() {
      return "<rsb:info title='JSON_COUNT(json, jsonpath)' desc='Returns the number of occurrences in json according to the JSONPath expression. Return value is numeric or null.'><ns prefix=SqlString         name=http://www.formatters.example/formatters/string /><input name='json' desc='The JSON document to compute.' required='true'/><input name='jsonpath' desc='The JSONPath used to select the nodes, [x], [2..], [..8] or [1..12] are accepted.'/><output desc='Returns the number of occurrences in json according to the JSONPath expression. Return value is numeric or null.' xsi:type='string'/></rsb:info>";
   }

   @Override
   public String evaluate(String[] values) throws EngineException {
      // All arguments, not just the first, go to selectValues. A null document yields null rather
      // than "0".
      if (values.length < 1) {
         throw FunctionErrors.create("JSON_COUNT", "You must set at least one parameter.", new Object[0]);
      } else if (values[0] == null) {
         return null;
      } else {
         Vector list = JsonPathSelector.selectValues(values);
         int count = 0;

         for (Object value : list) {
            if (value != null) {
               ++count;
            }
         }

         return StringUtils.formatInt(count);
      }
   }
}
