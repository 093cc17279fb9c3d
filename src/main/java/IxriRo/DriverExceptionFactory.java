/*
 * Static helpers that turn messages, error records and exceptions into DriverException objects
 * through the DriverErrors conversions. The message-based helpers build a record with
 * ErrorBuilder, optionally adding a source and a code, and finish it with buildDefaults. Most
 * other methods are aliases that forward to one another or straight to toDriverException.
 * formatError turns any exception into text with its stack frames.
 */
package IxriRo;

import cdata.sql.DriverException;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;

public class DriverExceptionFactory extends DriverErrors
{
	public static DriverException createError(String message, Object...args)
	{
		// This path sets no source or code and relies on buildDefaults for both.
		return toDriverException(	ErrorBuilder.forMessage(message, args).buildDefaults());
	}

	public static DriverException createErrorWithSource(ErrorSource source, String message, Object ... args)
	{
		// Uses code 0 when the caller gives no error code.
		return createErrorWithCode(source, 0, message, args);
	}

	public static DriverException createErrorWithCode(ErrorSource source, int errorCode, String message, Object ... args)
	{
		return toDriverException(ErrorBuilder.forMessage(message, args).withSource(source).withCode(errorCode).buildDefaults());
	}

	public static DriverException createErrorWithCause(ErrorSource source, Exception cause, String message, Object ... args)
	{
		// Unlike the other message helpers, this one refines the cause into a driver exception
		// instead of building a new one.
		return refineDriverException(cause, ErrorBuilder.forMessage(message, args).withSource(source).buildDefaults());
	}
	
	/**
	 * DriverException objects use their own format(false). Others use the message, or toString
	 * when the message is null, followed by CRLF and the stack frames. With no message and two
	 * frames the result is toString, then "\r\n\tat A\r\n\tat B".
	 */
	public static String formatError(Exception e)
	{
		if(e instanceof DriverException)
			return ((DriverException) e).format(false);
		String errorMessage = e.getMessage();
		if(errorMessage == null)
			errorMessage = e.toString();
		errorMessage += "\r\n" + stackTraceToString(e);
		return errorMessage;
	}

	private static String stackTraceToString(Throwable e)
	{
		StringBuilder sb = new StringBuilder();
		// Frames are joined by CRLF, with no separator before the first frame.
		if (e.getStackTrace() != null)
			for (StackTraceElement element : e.getStackTrace())
			{
				if (sb.length() > 0)
					sb.append("\r\n");
				sb.append("\tat ").append(element.toString());
			}
		return sb.toString();
	}

	public static DriverException create(ErrorRecord record) {
		return toDriverException(record);
	}

	public static DriverException createError(ErrorRecord record) {
		return toDriverException(record);
	}

	public static DriverException createErrorFromRecord(ErrorRecord record) {
		return toDriverException(record);
	}

	// The names under which callers reach these helpers: each builds an ErrorRecord from a source,
	// code and message (formatted with {0}, {1}, ...) and hands it to DriverErrors.

	public static DriverException create(ErrorSource source, String format, Object... args) {
		return createErrorWithSource(source, format, args);
	}

	public static DriverException createError(ErrorSource source, String format, Object... args) {
		// The call chain is create, then createErrorWithSource, then createErrorWithCode with code
		// 0.
		return create(source, format, args);
	}

	public static DriverException createFormattedError(ErrorSource source, String format, Object[] args) {
		return create(source, format, args);
	}

	public static DriverException create(ErrorSource source, Exception cause, String format, Object... args) {
		return createErrorWithCause(source, cause, format, args);
	}

	public static DriverException create(Exception e, ErrorSource source) {
		return toDriverException(e, source);
	}

	public static DriverException createErrorWithCause(Exception e, ErrorSource source) {
		return toDriverException(e, source);
	}

	public static DriverException wrapError(Exception e, ErrorSource source) {
		return toDriverException(e, source);
	}

	public static DriverException wrapException(Exception e, ErrorRecord record) {
		return toDriverException(e, record);
	}

	public static DriverException wrapWithRecord(CodedException e, ErrorRecord record) {
		return refineDriverException(e, record);
	}

	/** A coded exception that carries no driver error record: "code -- message". */
	public static CodedException create(String code, String format, Object... args) {
		return new CodedException(code, StringUtils.format(format, args));
	}

	/** e as an unchecked exception, for code that may throw no checked one. */
	public static RuntimeException unchecked(CodedException e) {
		return toRuntimeException(e);
	}

	/** The exception in e's causes that asks for an OAuth refresh, or null. */
	public static CodedException getAuthenticationError(CodedException e) {
		return asRefreshOAuthError(e);
	}
}
