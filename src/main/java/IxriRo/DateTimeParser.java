/*
 * Converts strings to LocalDateTime by trying the caller's patterns and then a built-in list, and
 * formats LocalDateTime values by pattern. Both directions keep per-thread maps of
 * DateTimeFormatter objects, so each thread reuses formatters without sharing a map. Parsing first
 * tries the formatter that last succeeded for the same value length and pattern list.
 */
package IxriRo;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class DateTimeParser 
{
	private static ThreadLocal<HashMap> parseCache = new ThreadLocal<HashMap>();
	private static ThreadLocal<HashMap> formatCache = new ThreadLocal<HashMap>();
    
	/**
	 * These are tried in array order after the caller's patterns, and the first one that parses
	 * wins, so earlier entries take precedence when several could match.
	 */
	protected static final String[] DEFAULT_PATTERNS = new String[] 
    {
        "yyyy-MM-dd'T'HH:mm:ss",
		"yyyyMMdd'T'HHmmss",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HHmmss.SSS",
		"yyyy-MM-dd'T'HH:mm",
		"yyyy-MM-dd hh:mm:ss.SSS a",
		"yyyy-MM-dd hh:mm:ss a",
		"MM/dd/yy hh:mm:ss.SSS a",
		"MM/dd/yy HH:mm:ss.SSS a",
		"MM/dd/yy HH:mm:ss a",
		"MM/dd/yy hh:mm:ss a",
		"MM/dd/yy HH:mm:ss.SSS",
		"MM/dd/yy HH:mm:ss",
		"MM/dd/yy HH:mm",
		"MM/dd/yy",
		"MM/dd/yyyy hh:mm:ss.SSS a",
		"MM/dd/yyyy hh:mm:ss a",
		"MM/dd/yyyy HH:mm:ss.SSS a",
		"MM/dd/yyyy HH:mm:ss a",
		"MM/dd/yyyy HH:mm:ss.SSS",
		"MM/dd/yyyy HH:mm:ss",
		"MM/dd/yyyy HH:mm",
		"MM/dd/yyyy",
		"MMM dd, yyyy",
		"MMM dd yyyy",
		"MMM dd yyyy hh:mma",
		"MMM dd yyyy hh:mm a",
		"MMM dd HH:mm",
		"yyyy-MM-dd HH:mm:ss.SSS",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd HHmmss.SSS",
		"yyyy-MM-dd HH:mm",
		"yyyy-MM-dd",
		"yyyy/MM/dd HH:mm:ss",
		"yyyy/MM/dd'T'HH:mm:ss",
		"yyyy/MM/dd",
		"MM-dd-yy HH:mm:ss a",
		"MM-dd-yy HH:mm:ss",
		"MM-dd-yy HH:mm",
		"MM-dd-yy",
		"MM-dd-yyyy hh:mm:ss a",
		"MM-dd-yyyy HH:mm:ss a",
		"MM-dd-yyyy HH:mm:ss",
		"MM-dd-yyyy HH:mm",
		"MM-dd-yyyy",
		"d-MMM-yy",
		"HH:mm:ss",
		"EEE dd MMM yyyy HH:mm:ss",
		"EEE, dd MMM yy HH:mm:ss",
		"EEE, MMM dd yy HH:mm:ss",
		"dd.MM.yyyy"
    };

	public static LocalDateTime parse(String value, String[] patterns, Locale locale) throws Exception
    {
		if (StringUtils.isNullOrEmpty(value))
            throw new WrappedException("The date value is null or empty");

		int valueLength = value.length();

		HashMap cache = getParseCache();
		// The parse cache is keyed by input length and caller patterns. The formatter that last parsed
		// a value of that length with the same patterns is tried first. Example: a value matched by
		// "yyyy-MM-dd HH:mm:ss" stores that formatter under 19 and those patterns.
		Object cacheKey = Arrays.asList(valueLength, patterns == null ? null : Arrays.asList(patterns.clone()));
		DateTimeFormatter formatter = (DateTimeFormatter)cache.get(cacheKey);
		LocalDateTime date = null;

		if (formatter != null)
		{
			// A cached formatter built for another locale is rebuilt with the requested locale and
			// replaces the cache entry; the locales are compared by their string form.
			if (!StringUtils.areEqual(formatter.getLocale().toString(), locale.toString()))
			{
				formatter = formatter.withLocale(locale);
				cache.put(cacheKey, formatter);
			}

			try
			{
				// A failure here is ignored, and the method falls through to the full pattern
				// search.
				date = parseValue(value, formatter);
			}
			catch (Exception e){}

			if (date != null)
				return date;
		}
		
		if (patterns != null && patterns.length > 0)
        {
			for (int i = 0; i < patterns.length; i++)
            {
				String pattern = patterns[i];

				// These names are not DateTimeFormatter patterns, so they are never tried here.
				if (pattern.equals("UNIX") ||
					pattern.equals("UNIXMILIS") ||
					pattern.equals("UNIX_17") ||
					pattern.equals("TICKS") ||
					pattern.equals("FILETICKS"))
					continue;
			
				try
				{
					formatter = DateTimeFormatter.ofPattern(pattern, locale);
					date = parseValue(value, formatter);
				}
				catch (Exception e){}
				
				// Both loops store the winning formatter under the same key, which replaces a
				// stale cache entry.
				if (date != null)
				{
					if (formatter != null)
						cache.put(cacheKey, formatter);
					
					return date;
				}
			}
        }
		
		for (int i = 0; i < DEFAULT_PATTERNS.length; i++)
		{
			try
			{
				formatter = DateTimeFormatter.ofPattern(DEFAULT_PATTERNS[i], locale);
				date = parseValue(value, formatter);
			}
			catch (Exception e){}
			
			if (date != null)
			{
				if (formatter != null)
					cache.put(cacheKey, formatter);
				
				return date;
			}
		}
		
		throw new WrappedException(StringUtils.format("Error parsing LocalDateTime value [{0}].", value));
    }

	/** A date without a time of day is taken at midnight. */
	private static LocalDateTime parseValue(String value, DateTimeFormatter formatter)
	{
		// parseBest tries a full date-time first and then a date alone, so a value matched by
		// "yyyy-MM-dd" yields a LocalDate, which becomes that day at 00:00. If neither query
		// succeeds, parseBest throws and the callers treat that as no match.
		java.time.temporal.TemporalAccessor t = formatter.parseBest(value, LocalDateTime::from, java.time.LocalDate::from);
		return t instanceof LocalDateTime ? (LocalDateTime) t : ((java.time.LocalDate) t).atStartOfDay();
	}

	public static String format(LocalDateTime time, String pattern)
    {
		return format(time, pattern, Locale.US);
    }
	
	public static String format(LocalDateTime time, String pattern, Locale locale)
    {
		DateTimeFormatter formatter = null;
		HashMap cache = getFormatCache();

		// This cache is keyed only by pattern, so a formatter is rebuilt whenever a call uses a
		// locale other than the one last cached for that pattern.
		if (cache.containsKey(pattern))
		{
			formatter = (DateTimeFormatter)cache.get(pattern);

			if (!StringUtils.areEqual(formatter.getLocale().toString(), locale.toString()))
			{
				formatter = formatter.withLocale(locale);
				cache.put(pattern, formatter);
			}
		}
		else
		{
			formatter = DateTimeFormatter.ofPattern(pattern, locale);
			cache.put(pattern, formatter);
		}

        return time.format(formatter);
    }

	private static HashMap getParseCache()
	{
		// Creates the calling thread's map the first time that thread uses it.
		if (parseCache.get() == null)
			parseCache.set(new HashMap());

		return parseCache.get();
	}

	private static HashMap getFormatCache()
	{
		if (formatCache.get() == null)
			formatCache.set(new HashMap());

		return formatCache.get();
	}
}
