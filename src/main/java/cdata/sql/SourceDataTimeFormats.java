package cdata.sql;

/**
 * The formats in which the data source writes dates and times as text, for values read from it
 * and for values bound to query parameters.
 */
public class SourceDataTimeFormats {
	public static final SourceDataTimeFormats DEFAULT =
			new SourceDataTimeFormats("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss");

	public String DateTimeFormat;
	public String DateTimeFormatForQueryParameter;
	public String DateFormat;
	public String TimeFormat;

	public SourceDataTimeFormats(String dateTimeFormat, String dateTimeFormatForQueryParameter, String dateFormat,
			String timeFormat) {
		this.DateTimeFormat = dateTimeFormat;
		this.DateTimeFormatForQueryParameter = dateTimeFormatForQueryParameter;
		this.DateFormat = dateFormat;
		this.TimeFormat = timeFormat;
	}
}
