package IxriRo;

/**
 * List of constant values representing the string values to be used as keys
 * in a property collection representing connection properties. 
 */
public class ConnectionPropertyNames 
{
	/**
	 * Key for the connection pool identifier. Every value in this class is a plain string used as
	 * a key in the property collection. Most are lowercase, but several are mixed case, such as
	 * TransferDataLimit, the kerberos keys, and the security, HTTP and authentication keys near
	 * the end. Where lookups compare case-sensitively, a key must be used exactly as written here.
	 * Keys beginning with "__" are the HTTP test file settings; HEADER_NAME and HEADER_VALUE
	 * contain a colon.
	 */
	public static final String CONNECTION_POOL_KEY = "connectionpoolkey";
		
	/**
	 * Connection property key denoting the base URL to use when connecting.
	 */
	public static final String URL	 					= "url";

	/**
	 * Connection property key denoting the user to use when authenticating.
     */
	public static final String USER 					= "user";
	/**
	 * Connection property key denoting the auth token to use when authenticating.
	 */
	public static final String PASSWORD	 				= "password";
	/**
	 * Connection property key denoting the SSPI authentication scheme to be
	 * used.
	 */
	public static final String AUTH_SCHEME				= "authscheme";
	/**
	 * Connection property key denoting the SSPI NTLM v1 feature should be used.
	 */
	public static final String USE_NTLM_V1				= "usentlmv1";
	/**
	 * Connection property key denoting the character set to use.
	 */
	public static final String CHARSET					= "charset";
	/**
	 * Connection property key denoting if the 'Keep Alive' HTTP header should be used.
	 */
	public static final String USE_HTTP_KEEP_ALIVE		= "usehttpkeepalive";
	/**
	 * Connection property denoting the path to a request hiding file.
	 */
	public final static String HIDING_REQUEST			= "hidingrequest";
	/**
	 * Connection property denoting the path to a response hiding file.
	 */
	public final static String HIDING_RESPONSE 			= "hidingresponse";
	/**
	 * Connection property denoting if a request should be retried on common errors;
	 * e.g. Broken Pipe, Socket Error, Connection Refused, etc.
	 */
	public final static String RETRY_ON_COMMON_ERROR	= "retryoncommonerror";
	/**
	 * Connection property key denoting encoding-sensitive POST data. It sits beside
	 * ENCODING_SENSITIVE_ATTRIBUTES, which names the attributes to which case-sensitive encoding
	 * applies.
	 */
	public final static String ENCODING_SENSITIVE_POST_DATA = "encodingsensitivepostdata";
	/**
	 * Connection property denoting the attributes to use in case-sensitive encoding.
	 */
	public final static String ENCODING_SENSITIVE_ATTRIBUTES = "encodingsensitiveattributes";
	/**
	 * Connection property limiting data transmitted per update.
	 */
	public final static String TRANSFER_DATA_LIMIT		= "TransferDataLimit";
	/**
	 * Connection property denoting the file that should be uploaded as the body
	 * of a request.
	 */
	public final static String LOCAL_FILE				= "localfile";
	/**
	 * Connection property denoting the file that should be added as an 
	 * attachment to a request.
	 */
	public final static String ATTACH_FILE				= "attachfile";
	/**
	 * Connection property denoting the Kerberos Service Principal Name to be used.
	 */
	public final static String KERBEROS_SPN				= "kerberosspn";
	/**
	 * Connection property denoting the Kerberos authentication Realm.
	 */
	public final static String KERBEROS_REALM			= "kerberosrealm";
	/**
	 * Connection property denoting the Kerberos authentication KDC to be used.
	 */
	public final static String KERBEROS_KDC				= "kerberoskdc";
	/**
	 * Connection property denoting the Kerberos authentication service Realm.
	 */
	public final static String KERBEROS_SERVICE_REALM			= "kerberosservicerealm";
	/**
	 * Connection property denoting the Kerberos authentication service KDC to be used.
	 */
	public final static String KERBEROS_SERVICE_KDC				= "kerberosservicekdc";
	/**
	 * Connection property denoting the Kerberos credential token in a serialized format.
	 */
	public final static String KERBEROS_TOKEN			= "kerberostoken";
	/**
	 * Connection property denoting the Kerberos credential ticket cache location.
	 */
	public final static String KERBEROS_TICKET_CACHE	= "kerberosTicketCache";
	/**
	 * Connection property denoting the Kerberos credential Keytab file location.
	 */
	public final static String KERBEROS_KEYTAB_FILE		= "kerberosKeytabFile";
	/**
	 * Connection property denoting the Kerberos encryption types allowed in authentication.
	 */
	public final static String KERBEROS_ENCRYPTION_TYPES	= "kerberosEncryptionTypes";
	/**
	 * Connection property denoting whether TCP should be used even if UDP were an option.
	 */
	public final static String KERBEROS_USE_TCP			= "kerberosUseTCP";
	/**
	 * Connection property key denoting the encoder for request data.
	 */
	public static final String ENCODER_REQUEST_DATA	= "encoderrequestdata";
	/**
	 * Connection property key denoting a custom header name.
	 */
	public static final String HEADER_NAME				= "header:name";
	/**
	 * Connection property key denoting a user-customized header value.
	 */
	public static final String HEADER_VALUE				= "header:value";
	/**
	 * Connection property key denoting a named encoding to be used when parsing
	 * error message data.
	 */
	public static final String ERROR_MESSAGE_ENCODING	= "errormessageencoding";
	/**
	 * Connection property key denoting an error code path within an error
	 * message.
	 */
	public static final String ERROR_CODE_PATH			= "errorcodepath";
	/**
	 * Connection property key denoting an error message path within an error
	 * message.
	 */
	public static final String ERROR_MESSAGE_PATH		= "errormessagepath";
	/**
	 * Connection property key denoting platform error codes.
	 */
	public static final String PLATFORM_ERRORS			= "platformerrors";
	/**
	 * Connection property key denoting which HTTP error status codes should be
	 * used as trigger for retry
	 */
	public static final String RETRY_STATUS_CODES		= "retrystatuscodes";
	/**
	 * Connection property key representing the path to a Json Node that determines
	 * if a request should be retried.
	 */
	public static final String ERROR_RETRY_PATH			= "errorretrypath";
	/**
	 * Connection property key representing the value which should be equaled to
	 * in the path before retry is triggered.
	 */
	public static final String ERROR_RETRY_VALUE		= "errorretryvalue";
	/**
	 * Connection property key representing the type of match (Path vs. Value,
	 * regex, Logical Query, etc) should be used.
	 * 
	 */
	public static final String RETRY_MATCH				= "retrymatch";
	/**
	 * Connection property denoting the maximum number of retries for a single
	 * request.
	 */
	public static final String ERROR_MAX_REQ_RETRIES	= "errormaxreqretries";
	/**
	 * Connection property denoting the number of milliseconds to wait between
	 * request retries.
	 */
	public static final String ERROR_RETRY_WAIT_TIME	= "errorretrywaittime";
	/**
	 * Connection property denoting which HTTP error status codes should be
	 * interpreted as "key not found."
	 */
	public static final String KEY_NOT_FOUND_STATUS_CODES = "keynotfoundstatuscodes";
	/**
	 * Connection property key representing a file path that holds an HTTP test
	 * file.
	 */
	public static final String HTTP_TEST_FILE	        = "__httptestfile";
	/**
	 * Connection property key representing a file path where an HTTP test file
	 * is generated.
	 */
	public static final String GEN_HTTP_TEST_FILE		= "__genhttptestfile";
	/**
	 * Connection property key representing the parameters for generating an
	 * HTTP test file.
	 */
	public static final String GEN_HTTP_TEST_FILE_PARAMS = "__genhttptestfileparams";
	/**
	 * Connection property key representing the stream directory for generating
	 * an HTTP test file.
	 */
	public static final String GEN_HTTP_TEST_FILE_STREAM_DIR = "__genhttptestfilestreamdir";
	/**
	 * Connection property key representing a file to record to.
	 */
	public static final String RECORD_TO_FILE			= "recordtofile";
	/**
	 * Connection property that allows for the specification of using an internal API to SSL.
	 */
	public static final String USE_INTERNAL_SECURITY_API = "UseInternalSecurityAPI";
	/**
	 * Connection property that allows for the specification of using a managed version of the SSL API.
	 */
	public static final String USE_MANAGED_SECURITY_API  = "UseManagedSecurityAPI";
	/**
	 * Connection property that allows for the specification of using a native/platform HTTP API.
	 */
	public static final String USE_PLATFORM_HTTP		 = "UsePlatformHTTP";
	/**
	 * List of SSL protocols enabled for use in this driver.
	 */
	public static final String SSL_ENABLED_PROTOCOLS = "SSLEnabledProtocols";
	/**
	 * Used for the "PreAuthenticate" connection setting.
	 */
	public static final String PRE_AUTHENTICATE		= "PreAuthenticate";
	/**
	 * Denotes when the POST Data stream can be sent in respect to the authentication sequence.
	 */
	public static final String POST_DATA_AFTER_NEGOTIATE = "PostDataAfterNegotiate";
	/**
	 * Connection property key denoting whether a GET request may carry POST data. Like the keys
	 * around it, it is mixed case and must keep that spelling wherever case matters.
	 */
	public static final String ALLOW_GET_WITH_POST_DATA = "AllowGETwithPostData";
	/**
	 * Connection property that sets the header referer
	 */
	public static final String REFERER = "referer";
	/**
	 * Connection property that sets the header accept
	 */
	public static final String ACCEPT = "accept";	
	/**
	 * Connection property that sets the content type
	 */
	public static final String CONTENT_TYPE = "contenttype";
	/**
	 * Connection property that sets the HTTP authentication method
	 */
	public static final String AUTHENTICATION = "authentication";
	/**
	 * Connection property that sets whether the HTTP manager should follow
	 * redirects
	 */
	public static final String FOLLOW_REDIRECTS = "followredirects";
	/**
	 * Connection property that sets the HTTP version number
	 */
	public static final String HTTP_VERSION = "httpverion";
	/**
	 * Connection property to denote a specific Content Encoding to use.
	 */
	public static final String CONTENT_ENCODING = "contentencoding";
	/**
	 * Connection property for formatting requests' If Modified Since header
	 * field
	 */
	public static final String IF_MODIFIED_SINCE = "ifmodifiedsince";
	/**
	 * Connection property to denote a specific input stream buffer size to use 
	 */
	public static final String HTTP_IN_BUFFER_SIZE = "HttpInBufferSize";
}
