/*
 * Describes one error in a DriverException's stack: its source, packed code, message, the stack
 * frame where it arose, and named string properties. Records come from constructors, which capture
 * the caller's frame, or from Builder, which fills a record in place and can default the source.
 * fromException seeds a Builder from any throwable. format renders one line, or a developer form
 * that adds the frame and properties.
 */
package cdata.sql;

import IxriRo.CodedException;
import IxriRo.MessageTranslator;
import IxriRo.LocalizedMessages;
import IxriRo.StringUtils;
import IxriRo.WrappedException;

import java.util.HashMap;
import java.util.Map;

public class ErrorRecord {
	////////////////////////////////////////////////////////////////////////
	// Exception Properties
	////////////////////////////////////////////////////////////////////////
	public static final String PRP_HTTP_URL        = "http.url";
	public static final String PRP_HTTP_METHOD     = "http.method";
	public static final String PRP_HTTP_CODE       = "http.status_code";
	
	public static final String PRP_TCP_SERVER      = "tcp.address";
	public static final String PRP_TCP_PORT        = "tcp.port";
	
	public static final String PRP_SSL_SERVERCERT  = "tls.server_certificate";
	
	public static final String PRP_SQL_TEXT        = "sql.text";

	public static final String PRP_EXCEPTION_MESSAGE  = "exception.message";
	public static final String PRP_EXCEPTION_CODE     = "exception.code";
	
	public static final String PRP_OAUTH_ERR          = "oauth.error";
	public static final String PRP_OAUTH_ERR_DESC     = "oauth.error.description";
	public static final String PRP_OAUTH_ERR_URI      = "oauth.error.uri";
	
	public static final String PRP_EXCEPTION_SQLSTATE                 = "exception.sqlstate";
	public static final String PRP_EXCEPTION_SERVER_SQLSTATE          = "exception.server_sqlstate";
	/**
	 * Read by vendorCode, which parses the stored value as an integer.
	 */
	public static final String PRP_EXCEPTION_VENDOR_CODE              = "exception.vendor_code";	
	public static final String PRP_EXCEPTION_REQUIRED_COLUMNS         = "exception.required_columns";

	////////////////////////////////////////////////////////////////////////
	// Utility functions for converting stack traces
	////////////////////////////////////////////////////////////////////////

	public static final String STACK_FRAME_FORMAT = "  at {0}.{1} ({2}:{3})";

	/**
	 * Picks a source from the code's group; groups without a case here, such as CORE, SSH and 0,
	 * fall back to RSB. Example: HTTP_SERVER_ERROR has group 4 and gives HTTP.
	 */
	public static ErrorSource errorSourceFromCode(int errorCode) {
		switch (ErrorCodes.group(errorCode)) {
		case ErrorCodes.GROUP_TCP:     return ErrorSource.TCP;
		case ErrorCodes.GROUP_TLS:     return ErrorSource.TLS;
		case ErrorCodes.GROUP_OAUTH:   return ErrorSource.OAUTH;
		case ErrorCodes.GROUP_HTTP:    return ErrorSource.HTTP;
		case ErrorCodes.GROUP_SQL:     return ErrorSource.SQL;
		case ErrorCodes.GROUP_STORAGE: return ErrorSource.STORAGE;
		default:                       return ErrorSource.RSB;
		}
	}

	/**
	 * Fills the four placeholders with class, method, file and line, giving an indented "at" line.
	 */
	public static String formatStackFrame(StackTraceElement frame) {
		return StringUtils.format(
				STACK_FRAME_FORMAT, false,
				frame.getClassName(),
				frame.getMethodName(),
				frame.getFileName(),
				frame.getLineNumber()
			);
	}

	public static String getCurrentStackFrame(int offset) {
		// ErrorRecord gets one stack frame used up, and the stack index starts one later
		// so this index points (offset) frames up from now (here)
		int index = offset + 2;

		StackTraceElement[] frames = Thread.currentThread().getStackTrace();
		// Returns null when the stack is shorter than requested. With offset 1, as the
		// constructors pass, index 3 skips getStackTrace, this method and the constructor to reach
		// the code that created the record.
		if (frames.length > index) return formatStackFrame(frames[index]);

		return null;
	}

	public static String getExceptionStackFrame(Throwable ex) {
		String stackFrame = null;

		// Uses frame 0, the point where the throwable's trace was captured; null when the
		// throwable has no recorded frames.
		StackTraceElement[] frames = ex.getStackTrace();
		if (frames != null && frames.length > 0) {
			stackFrame = formatStackFrame(frames[0]);
		}

		return stackFrame;
	}

	////////////////////////////////////////////////////////////////////////
	// ErrorRecord core impl
	////////////////////////////////////////////////////////////////////////

	private ErrorSource source;
	private int errorCode;
	private String messageText;
	private String stackFrameText;
	/**
	 * Values are never null, because the builder methods skip null before inserting.
	 */
	private HashMap<String, String> properties;

	public ErrorRecord(ErrorSource source, int errorCode, String message, String stackFrame) {
		properties = new HashMap<String, String>();

		this.source = source;
		this.errorCode = errorCode;
		this.messageText = message;
		this.stackFrameText = stackFrame;
	}

	public ErrorRecord(ErrorSource source, int errorCode, String message) {
		this(source, errorCode, message, getCurrentStackFrame(1));
	}

	/**
	 * Derives the source from the code's group, so a code of ErrorCodes.TLS_SERVER_UNTRUSTED gets
	 * source TLS.
	 */
	public ErrorRecord(int errorCode, String message) {
		this(errorSourceFromCode(errorCode), errorCode, message, getCurrentStackFrame(1));
	}

	public ErrorRecord(ErrorSource errorSource, String message) {
		this(errorSource, 0, message, getCurrentStackFrame(1));
	}

	public ErrorRecord(String message) {
		this(ErrorSource.DATA_SOURCE, 0, message, getCurrentStackFrame(1));
	}

	/**
	 * Starts a blank record for Builder to fill; the code starts as NONE and the source as null
	 * until a build method runs.
	 */
	protected ErrorRecord() {
		properties = new HashMap<String, String>();

		source = null;
		errorCode = ErrorCodes.NONE;
		messageText = null;
		stackFrameText = null;
	}

	public ErrorSource source() { return source; }
	public int code() { return errorCode; }
	public int vendorCode() {
		String vendorCodeText = findProperty(PRP_EXCEPTION_VENDOR_CODE);
		// Missing, empty and unparsable values all give NONE, so a vendor code of 0 cannot be told
		// apart from none; DriverException.code skips such records.
		if (StringUtils.isNullOrEmpty(vendorCodeText)) return ErrorCodes.NONE;

		try {
			return StringUtils.parseInt(vendorCodeText, ErrorCodes.NONE);
		} catch (CodedException e) {}

		return ErrorCodes.NONE;
	}
	public String message() { return messageText; }
	public String stackFrame() { return stackFrameText; }

	public String findProperty(String key) {
		if (properties.containsKey(key)) return properties.get(key);
		return null;
	}

	public Iterable<String> listProperties() {
		return properties.keySet();
	}

	public Map<String, String> cloneProperties() {
		// Returns a separate map, so a visitor can change it without touching this record.
		return new HashMap<String, String>(properties);
	}

	public void format(StringBuilder sb, boolean developer) {
		// Write the basic message
		sb.append(source().toString());
		// A zero code prints nothing, so records built without a code show only the source and the
		// message.
		if (errorCode != 0) sb.append(" [").append(StringUtils.formatInt(code(), false)).append("]");
		sb.append(" ").append(message());

		if (developer) {
			// Check for stack frame
			if (stackFrameText != null) {
				sb.append("\r\n");
				sb.append(stackFrame());
			}

			// Write out the properties
			for (String key : listProperties()) {
				String value = properties.get(key);

				// Base64-encodes values containing CR or LF behind an "(encoded) " prefix, so each
				// property stays on its own line; if encoding fails, the raw value is printed.
				if ( (value.contains("\r") || value.contains("\n")) ) {
					try {
						value = "(encoded) " + StringUtils.encodeBase64(value);
					} catch (WrappedException e) {
						// keep the unencoded value
					}
				}

				sb.append("\r\n").append("  ");
				sb.append(key).append(": ").append(value);
			}
		}
	}

	public String format(boolean developer) {
		StringBuilder sb = new StringBuilder();
		format(sb, developer);
		return sb.toString();
	}

	/**
	 * Seeds a builder with source DATA_SOURCE, code NONE and a text description of the throwable.
	 * A CodedException's own code is kept as a property, not as the record code. The throwable's
	 * frame replaces the builder's own frame, which points at this method, only when one exists.
	 */
	public static Builder fromException(Throwable ex) {
		String stackFrame = getExceptionStackFrame(ex);

		// Start building
		Builder builder = new ErrorRecord.Builder()
			.withSource(ErrorSource.DATA_SOURCE)
			.withCode(ErrorCodes.NONE)
			.withMessage(StringUtils.describe(ex));

		// Set any properties specific to this error
		if (ex instanceof CodedException) {
			CodedException ce = (CodedException) ex;
			builder.withProperty(PRP_EXCEPTION_CODE, ce.getCode());
		}

		// Override with stack frame info if we have it
		if (!StringUtils.isNullOrEmpty(stackFrame))
			builder.withStackFrame(stackFrame);

		return builder;

	}

	////////////////////////////////////////////////////////////////////////
	// ErrorRecord Builder
	////////////////////////////////////////////////////////////////////////
	public static class Builder {
		private static final Object[] EMPTY_ARGS = new Object[0];
		/**
		 * build and buildDefaults return this same object, so later with-calls still change the
		 * returned record.
		 */
		private ErrorRecord record;
		/**
		 * Set only by withSource and withCode, and read only by buildDefaults.
		 */
		private boolean sourceSet;
		private boolean codeSet;

		public Builder() {
			record = new ErrorRecord();
			// Captures the frame of whatever created the builder; withStackFrame can replace it.
			record.stackFrameText = ErrorRecord.getCurrentStackFrame(1);
		}

		public Builder withStackFrame(String stackFrame) {
			record.stackFrameText = stackFrame;
			return this;
		}

		public Builder withSource(ErrorSource source) {
			this.sourceSet = true;
			record.source = source;
			return this;
		}

		public Builder withCode(int errorCode) {
			this.codeSet = true;
			record.errorCode = errorCode;
			return this;
		}

		/**
		 * Stores the text as given; the varargs overload runs it through StringUtils.format
		 * instead, and a call with no extra arguments selects this one.
		 */
		public Builder withMessage(String format) {
			record.messageText = format;
			return this;
		}
		
		public Builder withMessage(String format, Object... params) {
			record.messageText = StringUtils.format(format, true, params);
			return this;
		}
		
		public Builder withMessage(MessageTranslator translator, String format) {
			record.messageText = LocalizedMessages.localize(
				translator, format, EMPTY_ARGS);
			return this;
		}

		public Builder withMessage(MessageTranslator translator, String format, Object... params) {
			record.messageText = LocalizedMessages.localize(
				translator, format, params);
			return this;
		}

		public Builder withMessage(ILangDictionaryProxy proxy, String format) {
			return withMessage(proxy.localizedFormat(format));
		}

		public Builder withMessage(ILangDictionaryProxy proxy, String format, Object... params) {
			return withMessage(proxy.localizedFormat(format), params);
		}

		public Builder withProperty(String key, String value) {
			if (value != null)
				record.properties.put(key, value);
			return this;
		}

		public Builder withPropertyIfNonEmpty(String key, String value) {
			if (!StringUtils.isNullOrEmpty(value)) {
				record.properties.put(key, value);
			}
			return this;
		}

		/**
		 * Copies the current message, so it must follow withMessage; a null message adds nothing.
		 */
		public Builder withSavedMessage() {
			return withProperty(PRP_EXCEPTION_MESSAGE, record.messageText);
		}

		/**
		 * Unlike build, fills an unset source from the code: DATA_SOURCE when the code is NONE,
		 * otherwise errorSourceFromCode. Example: withCode(HTTP_LIMIT_EXCEEDED) alone gives source
		 * HTTP. An explicit withSource, even with null, is kept.
		 */
		public ErrorRecord buildDefaults() {
			// Check code, default 0
			if (!codeSet) record.errorCode = 0;

			// Check source
			if (!sourceSet) {
				if (record.errorCode == ErrorCodes.NONE) record.source = ErrorSource.DATA_SOURCE;
				else                                     record.source = ErrorRecord.errorSourceFromCode(record.errorCode);
			}

			return record;
		}

		/**
		 * Defaults only a null source, to RSB; the code stays as set, or NONE.
		 */
		public ErrorRecord build() {
			// check source, default RSB error
			if (record.source == null) {
				record.source = ErrorSource.RSB;
			}
			return record;
		}
	}
}
