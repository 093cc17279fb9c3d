package IxriRo;

/**
 * StringFormatter that implements the Default value generator
 */
public class DefaultValueFormatter extends BaseFormatter implements Formatter {

	/**
	 * Formatter description string.
	 */
	@Override
	public String getInfo() {
		return "<rsb:info title='[rss:attr | def([notexists][, exists])]' desc='Checks for the existence of an attribute and returns the specified parameter value if it does not.'>"
		+ "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
		+ "<input name='notexists'    desc='The optional value to return if the attribute value does not exist.' default=''/>"
		+ "<input name='exists' desc='The optional value to return if the original attribute exists. If not specified, the original value of the attribute is returned.'/>" 
		+ "<output desc='Returns the first parameter if the attribute does not exist, the second parameter if it does.'/></rsb:info>";
	}
	
	/**
	 * Returns the first parameter for a missing value, else the second parameter or the value itself.
	 */
	@Override
	public String format(String s, String as[]) throws CodedException {
		String subst = as.length< 2 ? s : as[1];
		if (s == null) {
			return as.length< 1 ? "" : as[0];
		}
		return subst;
	}

}
