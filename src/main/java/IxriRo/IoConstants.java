/*
 * Shared byte and char constants for empty arrays, whitespace and CR/LF sequences, plus strings
 * from the platform that are computed once when the class loads.
 */
package IxriRo;

import java.io.File;

public class IoConstants
{
	public static final byte EMPTY_BYTES[] = new byte[0];
	public static final char EMPTY_CHARS[] = new char[0];

	public static final byte CR[] =
		{
			13
		};
	public static final byte LF[] =
		{
			10
		};
	public static final byte SPACE[] =
		{
			32
		};
	public static final byte TAB[] =
		{
			9
		};
	public static final byte CRLF[] =
		{
			13, 10
		};
	public static final byte DOUBLE_CRLF[] =
		{
			13, 10, 13, 10
		};
	
	public static final String FILE_SEPARATOR = File.separator;
	public static final String LINE_SEPARATOR = lineSeparator();
	/**
	 * Static fields initialize in textual order, so LINE_SEPARATOR is already set when it is
	 * converted here.
	 */
	public static final byte LINE_SEPARATOR_BYTES[] = ByteUtils.toBytes(IoConstants.LINE_SEPARATOR);
	public static final String JDK_VERSION = jdkVersion();

	public static String lineSeparator ()
	{
		// Falls back to "\r\n" when the property is absent.
		return System.getProperty("line.separator", "\r\n");
	}

	public static String jdkVersion ()
	{
		// Drops everything up to the first dot. "1.8.0_292" becomes "JDK8.0_292", and "1.1"
		// becomes "JDK1". With no dot, indexOf gives -1 and substring(0) keeps the whole string,
		// so "17" becomes "JDK17".
		String fullVersion = System.getProperty("java.version", "1.1");
		fullVersion =
			"JDK" + fullVersion.substring(fullVersion.indexOf(".") + 1);

		return fullVersion;
	}
}
