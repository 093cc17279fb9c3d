/*
 * Formatter that reads the attribute value as a date and compares it with a date given as the
 * first parameter or with the current time, returning the comparison result as a string.
 */
package IxriRo;

/**
 * StringFormatter that implements the date and date time comparison fields.
 */
public class DateCompareFormatter extends BaseFormatter implements Formatter {

	/**
	 * Formatter description string.
	 */
	@Override
	public String getInfo() {
		return "<rsb:info title='[rss:attr | "+ StringUtils.nameOf(this) +"([value][, inputformat])]' desc='Returns a signed number indicating the relative values of dates represented by the attribute value and parameter value.'>"
		+"<ns prefix='Date'           name=http://www.vendor.example/formatters/date />"
		+"<input name='value' desc='The optional string representation of the date that will be compared with the attribute value. Default is now.'/>"
		+"<input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/>"
		+"<output desc='A signed number that will be less than 0 if date represented by attribute value is after the date represented by parameter value, 0 if they are they same, greater than 0 if  if date represented by attribute value is before the date represented by parameter value.'/></rsb:info>";
	}

	/**
	 * Compares the attribute date with the parameter date (default now).
	 */
	@Override
	public String format(String s, String as[]) throws CodedException {
		try {
			DateTimeValue  date = DateTimeValue.now();
			// The optional second parameter is the input format used for both dates; when it is
			// absent, null is passed to both parsers.
			String inputFormat = null;
			if(as!=null){
				if(as.length>1){
					inputFormat = as[1];
				}
				// A missing, null or empty first parameter keeps the current time as the date to
				// compare against.
				if(as.length>0 && !StringUtils.isNullOrEmpty(as[0])){
					date = DateTimeValue.parse(as[0],inputFormat);
				}
			}
			// The attribute text goes through StringUtils.parseDate along with a fresh current
			// time and the same input format.
			DateTimeValue obj = StringUtils.parseDate(s, DateTimeValue.now(), inputFormat);
			return StringUtils.stringOf(obj.compareWith(date));
		} catch (Exception e) {
			// Any failure, whether in parsing or in comparison, surfaces as a CodedException
			// carrying this formatter's name and the original message.
			throw new CodedException(StringUtils.nameOf(this), StringUtils.messageOf(e));
		}
	}

}
