/*
 * Defines numeric error codes that pack a group number into the upper 16 bits and a per-group item
 * number into the lower 16 bits. Helpers unpack the group and name it. ErrorRecord uses the group
 * to choose an ErrorSource when none is given.
 */
package cdata.sql;

public class ErrorCodes {
	/**
	 * Zero means no code; its group is 0, which groupName reports as UNKNOWN.
	 */
	public static final int NONE                          = 0x00000000;

	/**
	 * Group numbers are shifted into bits 16 to 31 of a code, leaving the lower 16 bits for up to
	 * 65535 non-zero items per group.
	 */
	public static final int GROUP_TCP                     = 0x00000001;
	public static final int GROUP_TLS                     = 0x00000002;
	public static final int GROUP_OAUTH                   = 0x00000003;
	public static final int GROUP_HTTP                    = 0x00000004;
	public static final int GROUP_CORE                    = 0x00000005;
	public static final int GROUP_SQL                     = 0x00000006;
	public static final int GROUP_SSH                     = 0x00000007;
	public static final int GROUP_STORAGE                 = 0x00000008;

	// GROUP_TCP
	public static final int TCP_UNKNOWN_HOST              = (GROUP_TCP << 16) | 0x0001;
	/**
	 * Example: TCP_CONNECTION_REFUSED is (1 << 16) | 2 = 0x00010002 = 65538, and group() of it
	 * gives back 1.
	 */
	public static final int TCP_CONNECTION_REFUSED        = (GROUP_TCP << 16) | 0x0002;
	public static final int TCP_AUTH_FAILED               = (GROUP_TCP << 16) | 0x0003;
	public static final int TCP_TIMEOUT                   = (GROUP_TCP << 16) | 0x0004;
	public static final int TCP_PROTOCOL                  = (GROUP_TCP << 16) | 0x0005;
	
	// GROUP_TLS
	public static final int TLS_SERVER_UNTRUSTED          = (GROUP_TLS << 16) | 0x0001;
	public static final int TLS_CLIENT_UNTRUSTED          = (GROUP_TLS << 16) | 0x0002;

    // GROUP_SSH
	public static final int SSH_SERVER_UNTRUSTED          = (GROUP_SSH << 16) | 0x0001;

	// GROUP_OAUTH
	public static final int OAUTH_DECRYPT_FAILED          = (GROUP_OAUTH << 16) | 0x0001;
	public static final int OAUTH_MISSING_CLIENT_INFO     = (GROUP_OAUTH << 16) | 0x0002;
	public static final int OAUTH_MISSING_PROP            = (GROUP_OAUTH << 16) | 0x0003;
	public static final int OAUTH_NO_ACCESS_TOKEN         = (GROUP_OAUTH << 16) | 0x0004;
	public static final int OAUTH_TOKEN_EXPIRED           = (GROUP_OAUTH << 16) | 0x0005;
	public static final int OAUTH_INVALID_PROP            = (GROUP_OAUTH << 16) | 0x0006;

	// GROUP_HTTP
	public static final int HTTP_REQUEST_TIMEOUT          = (GROUP_HTTP << 16) | 0x0001;
	public static final int HTTP_CLIENT_ERROR             = (GROUP_HTTP << 16) | 0x0002;
	public static final int HTTP_AUTH_FAILED              = (GROUP_HTTP << 16) | 0x0003;
	public static final int HTTP_LIMIT_EXCEEDED           = (GROUP_HTTP << 16) | 0x0004;
	public static final int HTTP_SERVER_ERROR             = (GROUP_HTTP << 16) | 0x0005;

	// GROUP_CORE
	public static final int CORE_TIMEOUT                  = (GROUP_CORE << 16) | 0x0001;
	public static final int CORE_OP_NOT_ALLOWED           = (GROUP_CORE << 16) | 0x0002;
	public static final int CORE_CONNECTION_CONFIG        = (GROUP_CORE << 16) | 0x0003;
	public static final int CORE_SERIALIZE                = (GROUP_CORE << 16) | 0x0004;
	public static final int CORE_DESERIALIZE              = (GROUP_CORE << 16) | 0x0005;

	// GROUP_SQL
	public static final int SQL_SYNTAX_ERROR              = (GROUP_SQL << 16) | 0x0001;
	public static final int SQL_MISSING_COLUMNS           = (GROUP_SQL << 16) | 0x0002;
	public static final int SQL_MISSING_PARAMS            = (GROUP_SQL << 16) | 0x0003;
	public static final int SQL_QUERY_NOT_SUPPORTED       = (GROUP_SQL << 16) | 0x0004;
	
	//GROUP_STORAGE
	public static final int STORAGE_LIST_EXCEPTION = (GROUP_STORAGE << 16) | 0x0001;
	/**
	 * The storage codes follow the same layout; for example, STORAGE_PERMISSIONS_DENIED is (8 <<
	 * 16) | 6 = 0x00080006.
	 */
	public static final int STORAGE_RESOURCE_NOT_FOUND = (GROUP_STORAGE << 16) | 0x0002;
	public static final int STORAGE_ROOT_RESOURCE_NOT_FOUND = (GROUP_STORAGE << 16) | 0x0003;
	public static final int STORAGE_RESOURCE_NOT_A_DIRECTORY = (GROUP_STORAGE << 16) | 0x0004;
	public static final int STORAGE_RESOURCE_NOT_A_FILE = (GROUP_STORAGE << 16) | 0x0005;
	public static final int STORAGE_PERMISSIONS_DENIED = (GROUP_STORAGE << 16) | 0x0006;

	////////////////////////////////////////////////////////////////////////
	// Utility Functions
	////////////////////////////////////////////////////////////////////////
	public static int group(int errorCode) {
		// Shifts arithmetically, then masks; the mask drops any sign bits, so even a negative
		// input yields a value from 0 to 65535. Example: group(0x00040005) = 4, which is HTTP,
		// while any code below 0x10000, such as 1045, gives 0.
		return (errorCode >> 16) & 0xFFFF;
	}

	/**
	 * Maps the unpacked group to a short label; a group with no case here, including 0, yields
	 * UNKNOWN. Example: groupName(SQL_SYNTAX_ERROR) returns SQL.
	 */
	public static String groupName(int errorCode) {
		switch (group(errorCode)) {
		case GROUP_TCP:     return "TCP";
		case GROUP_TLS:     return "TLS";
		case GROUP_OAUTH:   return "OAUTH";
		case GROUP_HTTP:    return "HTTP";
		case GROUP_CORE:    return "CORE";
		case GROUP_SQL:     return "SQL";
		case GROUP_SSH:     return "SSH";
		case GROUP_STORAGE: return "STORAGE";
		default:            return "UNKNOWN";
		}
	}
}
