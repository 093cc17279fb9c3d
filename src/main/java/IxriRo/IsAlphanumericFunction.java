/*
 * A formatter that tests whether a value is made only of letters and digits, and returns strings
 * supplied by the caller for the two outcomes. getInfo returns the descriptive markup for the
 * formatter and its two optional inputs.
 */
package IxriRo;

public class IsAlphanumericFunction extends BaseFormatter implements Formatter {

	public IsAlphanumericFunction()
	{
	}

	@Override
	public String getInfo()
	{
		return new StringBuilder().append("<rsb:info title='[rss:attr | ").append(StringUtils.nameOf(this))
                .append("([ifalphanum][, ifnotalphanum]) ]' desc='Returns true (or ifalphanum) if all characters in the attribute value are alphanumeric and there is at least one character, false (or ifnotalphanum) otherwise.'>")
                .append("<ns prefix=String         name=http://www.vendor.example/formatters/string />")
                .append("<input name='ifalphanum' desc='The optional value returned if the attribute value contains only alphabetic or numeric characters.' default= 'true' /><input name='ifnotalphanum' desc='The optional value returned if the attribute value contains nonalphabetic or nonnumeric characters.' default= 'false' /><output desc='The string true/false or ifalphanum/ifnotalphanum as described.'/></rsb:info>")
                .toString();
    }

	@Override
    public String format(String value, String[] args) throws FormatterException
	{
		// When args is null or short, the literals "true" and "false" are used instead; for
		// example, args {"yes"} gives "yes" for a match and "false" otherwise.
		String ifalphanum = (args != null && args.length > 0) ? args[0] : "true";
		String ifnotalphanum = (args != null && args.length > 1) ? args[1] : "false";

		// A null or empty value counts as not alphanumeric, because at least one character is
		// required.
		if (StringUtils.isNullOrEmpty(value))
		{
			return ifnotalphanum;
		}

		for (int i = 0; i < value.length(); i++)
		{
			// Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII; the
			// first other character, such as a space, ends the scan at once.
			if (!Character.isLetterOrDigit(value.charAt(i)))
			{
				return ifnotalphanum;
			}
		}

		return ifalphanum;
	}
}
