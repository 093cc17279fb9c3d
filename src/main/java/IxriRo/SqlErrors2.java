package IxriRo;

import cdata.sql.DriverException;
import cdata.sql.ErrorSource;

public class SqlErrors2 extends DriverErrors
{
	public static DriverException createError(String message, Object...args)
	{
		return toDriverException(	ErrorBuilder.forMessage(message, args).buildDefaults());
	}

	public static DriverException createErrorWithSource(ErrorSource source, String message, Object ... args)
	{
		// Error code 0 is used when the caller gives none.
		return createErrorWithCode(source, 0, message, args);
	}

	public static DriverException createErrorWithCode(ErrorSource source, int errorCode, String message, Object ... args)
	{
		return toDriverException(ErrorBuilder.forMessage(message, args).withSource(source).withCode(errorCode).buildDefaults());
	}

	public static DriverException createErrorWithCause(ErrorSource source, Exception cause, String message, Object ... args)
	{
		// No error code is set here; the built error goes to refineDriverException together with
		// the cause.
		return refineDriverException(cause, ErrorBuilder.forMessage(message, args).withSource(source).buildDefaults());
	}
	
	public static String formatError(Exception e)
	{
		// A DriverException formats itself, and no stack trace is appended to it.
		if(e instanceof DriverException)
			return ((DriverException) e).format(false);
		String errorMessage = e.getMessage();
		// getMessage() may be null; toString() then gives at least the exception class name.
		if(errorMessage == null)
			errorMessage = e.toString();
		errorMessage += "\r\n" + stackTraceToString(e);
		return errorMessage;
	}

	private static String stackTraceToString(Throwable e)
	{
		StringBuilder sb = new StringBuilder();
		if (e.getStackTrace() != null)
			for (StackTraceElement element : e.getStackTrace())
			{
				if (sb.length() > 0)
					sb.append("\r\n");
				// One frame per line, joined by CRLF and prefixed "\tat ", with no trailing line
				// break.
				sb.append("\tat ").append(element.toString());
			}
		return sb.toString();
	}

}
