/*
 * Implements the JSON_MAX SQL function, which returns the largest number among several candidates.
 * If the first argument is a JSON node, findMaxAtPath expands array markers in a path recursively
 * and getPathValue turns a miss into 0. Otherwise JsonPathSelector picks values from the string
 * arguments and the numeric maximum is taken.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.ILogger;

import java.util.Iterator;
import java.util.Vector;
import java.sql.Types;

public class JsonMaxFunction extends BaseFunction {
	public static final String FUNCTION_NAME = "JSON_MAX";
	public static final String ARRAY_MARKER = "[x]";
	
  public JsonMaxFunction() {
	  super(FUNCTION_NAME, Types.DOUBLE, 1, 2);	  
	}
  
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
  	ConfigurableTarget json = null;
  	checkArguments(args);

  	String[] names = new String[args.length];
  	
  	for (int i = 0; i < args.length; i++) {
  		Object arg = args[i];
  		// Only the first argument may be the JSON node. Every other argument, and a first argument
  		// that is not a node, is turned into a string, so names[0] stays null in the node case.
  		if (i == 0 && arg instanceof ConfigurableTarget) {
  			json = (ConfigurableTarget)arg;
  		} else {
  			names[i] = ValueConverter.getValueAsString(arg, null);
  		}
  	}  	
  	
  	if (json != null) {
  		// When there is no second argument, or it is null, the path defaults to "[x]", meaning
  		// every child of the node.
  		String pathExpr = JsonPathSelector.normalize(names.length > 1 && names[1] != null ? names[1] : ARRAY_MARKER);
  		try {
  		  return getPathValue(json, pathExpr);
  		} catch (Exception ex) {
  			IDataConnection connection = context.getConnection();
  			if (connection != null) {
  			  ILogger logger = connection.getLogger();  			
  			  if (logger != null) {
  			  	logger.log(3, LogTag.funcErrorMessage, "{0}: {1}", FUNCTION_NAME, NumericCodeException.getMessage(ex));
  			  }
  			}

  			return null;
  		}
  	}
  	
  	Double max = null;
  	// Empty strings are skipped, and a value that cannot be converted raises a formatting error
  	// that names it. With no usable value the result stays null.
  	Vector values = JsonPathSelector.selectValues(names);
  	
		for (Iterator it = values.iterator(); it.hasNext();) {
			String arg = (String) it.next();
			if (StringUtils.isEmpty(arg)) {
				continue;
			}
			try {
				double value = ValueConverter.getValueAsDouble(arg, 0.0D);
				if (max == null) {
					max = Double.valueOf(value);
				} else if (value > max.doubleValue()) {
					max = Double.valueOf(value);
				}
			} catch (Exception ex) {
				throw SqlErrors.formatError("Function", SqlErrors.format("The value {0} is not a numeric.",
						new Object[] { arg }), new Object[0]);
			}
		}
  	
  	return max;
  }
  
  private static double getPathValue(ConfigurableTarget node, String pathExpr) throws Exception {
  	Object max = findMaxAtPath(node, pathExpr);
  	// When no numeric value is found on the path, the result is 0 rather than null.
  	if (max == null) {
  		return 0D;
  	}
  	
  	return (Double)max;
  }
  
  // Expands the first "[x]" into each array index and keeps the largest value found.
  private static Object findMaxAtPath(ConfigurableTarget json, String pathExpr) throws Exception {
  	Object max = null;
  	if (pathExpr.contains(ARRAY_MARKER)) {
    	int origPathSize = pathExpr.length();
    	int insertIndex = pathExpr.indexOf(ARRAY_MARKER);
    	
    	String pathBase = pathExpr.substring(0, insertIndex);
    	String pathEnd = pathExpr.substring(insertIndex + ARRAY_MARKER.length(), origPathSize);
    	
    	json.selectPath(pathBase);
    	
    	// Each child gets a 1-based position. For example, base "/a" and end "/b" with 3 children
    	// give "/a[1]/b" to "/a[3]/b". Any later marker in the end part is expanded by the
    	// recursive call.
    	int numElements = json.getChildCount();
    	
    	for (int index = 0; index < numElements; index++) {
    		StringBuilder currentPath = new StringBuilder();
    		currentPath.append(pathBase).append("[").append(index + 1).append("]").append(pathEnd);
    		
    		Object currentVal = findMaxAtPath(json, currentPath.toString());
    		if (currentVal != null) {
	    		if (max == null) {
	    			max = currentVal;
	    		} else {
	    			if ((Double)currentVal > (Double)max) {
	    				max = currentVal;
	    			}
	    		}
    		}
    	}
  	} else {
  		if (json.tryXPath(pathExpr)) {
  			json.selectPath(pathExpr);
  			// A node whose text is not numeric returns the still-null max, so the caller's
  			// comparison skips it.
  			if (StringUtils.isNumeric(json.getText())) {
  				return StringUtils.parseDouble(json.getText(), 0D);
  			}
  		} else {
  			return null;
  		}
  	}
  	
  	return max;
  }
}
