package IxriRo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataTypeExtension;
import cdata.sql.IFunctionResolver;
import cdata.sql.ILogger;
import cdata.sql.IProviderOptionsExtension;
import cdata.sql.ISupportClose;
import cdata.sql.ITableTypeExtension;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

public class JdbcConnection implements ConnectionContext2, MetadataProvider {

	public final static String CONNECTION_OBJECT_KEY = "connectionobject";
	public final static String LOG_FILE_KEY = "CDATA_LOG_FILE";
	public final static String LOG_VERBOSITY_KEY = "CDATA_LOG_VERBOSITY";
	public final static int DEFAULT_FLAGS = 0;
	public static final int	NOT_FOUND = -1;
	public static final int	FLAG_BIT_16		= 0x0010;
	public static final int	FLAG_BIT_256	= 0x0100;
	public static final int	FLAG_BIT_4096	= 0x1000;
	public static final int	FLAG_BIT_65536	= 0x10000;
	public static final int	ONE_MEGABYTE = 1024 * 1024;
	public static final int	FLAG_BIT_16777216 = 0x1 << 24;
	public static final String DEFAULT_TIMEOUT		= "600";
	protected ConnectionSettings connectionSettings;
	public static final int MAX_IDENTIFIER_LENGTH = 767;


	public static final Object LOCK = new Object();
	private static HashMap<String,Boolean> flagCache;
	public static final String PRODUCT_NAME = "CData";
	private static AtomicLong idSequence = new AtomicLong(1L);
	private static String[] sharedNames;
	private static final Object CLASS_LOCK = new Object();
	private static final Object SHARED_LOCK = new Object();
	private static boolean globalFlag = false;
	public int status = -1;
	protected ConnectionState connectionState;
	protected Hashtable<String, Object> properties = new Hashtable<>();
	protected ProviderState settings2 = new ProviderState();
	private DataTypeMapper dataTypeMapper;
	private IDataAccess dataAccess;
	private String connectionString;
	private RebuildOptions rebuildOptions;
	private boolean initialized = false;
	private ConnectionHandle handle = null;
	private int version;
	Mode primaryMode = Mode.DEFAULT;
	Mode secondaryMode = Mode.ALTERNATE;
	private PropertyStore primaryStore;
	private PropertyStore secondaryStore;
	private Extensions extensions;

	class S3ClientSession implements S3ClientListener {
		private static final boolean ENABLE_DEBUG = false;

		private ILogger logger;
		private IDataConnection connection;
		private S3Client client;

		public S3ClientSession(final IDataConnection connection)
        {
            this.connection = connection;
        }

		public byte[] execute(final String url) throws CodedException
        {
			try {
				// The client is created lazily on first use and reused by later calls on this
				// session.
				if(client == null) {
					createClient();
				}
				final S3Url s3Url = S3Url.parse(url);
				client.setBucket(s3Url.getBucket());
				String region;

				// If the first region lookup throws, the client is switched to IMDSVersion=1 and
				// the lookup is retried once. A second failure goes to the outer catch, where it
				// is logged and wrapped.
				try {
					region = client.getBucketRegion();
				} catch(Exception ex) {
					client.config("IMDSVersion=1");
					region = client.getBucketRegion();
				}
				client.setRegion(region);
				client.getObject(s3Url.getKey());
				return client.getObjectData();
			} catch (Exception ex) {

				ExceptionLogger.log(ex);
				if (logger != null) {
				    logger.log(0, LogTag.auth, ex);
				}
				throw ErrorFactory.wrap(ex, ErrorSource.CORE);
			}
		}

		public boolean isS3Url(final String input) {
			if (StringUtils.isNullOrEmpty(input)) {
				return false;
			}
			return S3Url.startsWithAny(input, S3Url.PREFIXES);
		}

		private void createClient() throws CodedException
        {
            client = new S3Client(this);

			client.setUseSsl(true);
			// Credentials are configured before the logger field is assigned below, so on first
			// creation these lookups get whatever logger the field already holds.
			this.configureCredentials();

			final String selectedAPI = client.config("UseManagedSecurityAPI");
			final boolean useManagedAPI = StringUtils.parseBoolean(selectedAPI, false);
			if(!useManagedAPI) {
				client.setSslProvider(1);
			}

			client.config("DetectThreadInterrupt=true");

			// Without a connection, the client keeps only the SSL, credential and interrupt
			// settings above. Firewall, proxy and timeout are left unset and the logger stays
			// unassigned.
			if (connection == null) {
				return;
			}

			logger = connection.getLogger();

			//Get firewall connection settings supported by dataconnection and
			//set corresponding properties in s3client
			String FirewallServer = connection.getConnectionProperty("FirewallServer");
			if (FirewallServer != null && FirewallServer.length() > 0) {
				client.setFirewallHost(FirewallServer);
			}
			String FirewallType = connection.getConnectionProperty("FirewallType");
			// The value "NONE" is treated the same as an absent firewall type.
			if (FirewallType != null && FirewallType.length() > 0 && !FirewallType.equals("NONE")) {
				client.setFirewallType(FirewallType);
			}
			String FirewallUser = connection.getConnectionProperty("FirewallUser");
			if (FirewallUser != null && FirewallUser.length() > 0) {
				client.setFirewallUser(FirewallUser);
			}
			String FirewallPassword = connection.getConnectionProperty("FirewallPassword");
			if (FirewallPassword != null && FirewallPassword.length() > 0) {
				client.setFirewallPassword(FirewallPassword);
			}
			String FirewallPort = connection.getConnectionProperty("FirewallPort");
			if (FirewallPort != null && FirewallPort.length() > 0) {
				// A port that fails to parse is logged and the client keeps its existing port. The
				// connection still proceeds.
				try {
					client.setFirewallPort(StringUtils.parseInt(FirewallPort, 0));
				} catch (CodedException ex) {
				    if (logger != null) {
				        logger.log(0, LogTag.auth, ex);
				    }
				}
			}
			String ProxyAutoDetect = connection.getConnectionProperty("ProxyAutoDetect");
			if (ProxyAutoDetect != null && ProxyAutoDetect.length() > 0) {
				try {
					client.setProxyAutoDetect(StringUtils.parseBoolean(ProxyAutoDetect, false));
				} catch (CodedException ex) {
				    if (logger != null) {
				        logger.log(0, LogTag.auth, ex);
				    }
				}
			}
			String ProxyAuthScheme = connection.getConnectionProperty("ProxyAuthScheme");
			if (ProxyAuthScheme != null && ProxyAuthScheme.length() > 0) {
				client.setProxyAuthScheme(ProxyAuthScheme);
			}
			String ProxySSLType = connection.getConnectionProperty("ProxySSLType");
			if (ProxySSLType != null && ProxySSLType.length() > 0) {
				// The connection value "AUTO" is passed to the client as "AUTOMATIC". Every other
				// value is passed through unchanged.
				if (ProxySSLType.equals("AUTO")) {
					client.setProxySsl("AUTOMATIC");
				} else {
					client.setProxySsl(ProxySSLType);
				}
			}
			String ProxyServer = connection.getConnectionProperty("ProxyServer");
			if (ProxyServer != null && ProxyServer.length() > 0) {
				client.setProxyServer(ProxyServer);
			}
			String ProxyUser = connection.getConnectionProperty("ProxyUser");
			if (ProxyUser != null && ProxyUser.length() > 0) {
				client.setProxyUser(ProxyUser);
			}
			String ProxyPassword = connection.getConnectionProperty("ProxyPassword");
			if (ProxyPassword != null && ProxyPassword.length() > 0) {
				client.setProxyPassword(ProxyPassword);
			}
			String ProxyPort = connection.getConnectionProperty("ProxyPort");
			if (ProxyPort != null && ProxyPort.length() > 0) {
				try {
					client.setProxyPort(StringUtils.parseInt(ProxyPort, 0));
				} catch (CodedException ex) {
				    if (logger != null) {
				        logger.log(0, LogTag.auth, ex);
				    }
				}
			}
			String Timeout = connection.getConnectionProperty("Timeout");
			if (Timeout != null && Timeout.length() > 0) {
				try {
					// Timeout is given in seconds and the client takes milliseconds. For example,
					// "600" becomes 600000.
					client.setTimeout(StringUtils.parseInt(Timeout, 0) * 1000);
				} catch (CodedException ex) {
				    if (logger != null) {
				        logger.log(0, LogTag.auth, ex);
				    }
				}
			}
		}

		private void configureCredentials()
        {
			client.setServiceProvider("AMAZON_S3");
			final String awsEnv = CapabilityChecker.getVariable("AWS_EXECUTION_ENV", null, logger);
			// Lambda is detected by AWS_EXECUTION_ENV starting with "AWS_Lambda". There the
			// credentials come from the AWS_* environment variables instead of EC2 role
			// credentials.
			final boolean isLambda = !StringUtils.isNullOrEmpty(awsEnv) && StringUtils.startsWith(awsEnv, "AWS_Lambda", true);
			if (!isLambda) {
                client.config("UseEC2RoleCreds=true");
            }
            else {
			    client.config("UseEC2RoleCreds=false");

			    final String accessKey = CapabilityChecker.getVariable("AWS_ACCESS_KEY_ID", null, logger);
                final String secretKey = CapabilityChecker.getVariable("AWS_SECRET_ACCESS_KEY", null, logger);
                final String sessionToken = CapabilityChecker.getVariable("AWS_SESSION_TOKEN", null, logger);

                client.setAccessKey(accessKey);
                client.setSecretKey(secretKey);
                client.config("SessionToken=" + sessionToken);
            }
		}

		@Override
		public void onBucketList(final String message, final String title,
                      final String sender, final String TTL)
        {

		}

		@Override
		public void onEndTransfer(final int result)
        {

		}

		@Override
		public void onError(final int value, final String string)
        {
			if (logger != null) {
                logger.log(0, LogTag.auth, string);
            }
		}

		@Override
		public void onFragmentComplete(final int index, final int value, final boolean[] active) {

		}

		@Override
		public void onHeader(final String message, final String value) {

		}

        @Override
		public void onLog(final int code, final String caption, final String message) {
			if (logger != null) {
                // Only the caption is logged, at level 5. The message argument is not written.
                logger.log(5, LogTag.auth, caption);
            }
		}

		@Override
		public void onMetadata(final String data, final String title) {

		}

		@Override
		public void onObjectList(final String caption, final String digest, final String key, final long size, final String algorithm, final String values, final String sender, final String body, final String messageId, final boolean trusted, final boolean encrypted) {

		}

		@Override
		public void onPartList(final int value, final String caption, final String title, final long size, final String digest, final String algorithm, final String values) {

		}

		@Override
		public void onProperty(final String name, final String value) {

		}

		@Override
		public void onProgress(final int length, final long transferred, final long size, final int top) {

		}

		@Override
		public void onServerAuthentication(final byte[] entry, final String key, final String host,
                      final String title, final boolean[] viewable)

        {

		}

		@Override
		public void onSslStatus(final String message)
        {
			if (logger != null) {
                logger.log(5, LogTag.auth, message);
            }
		}

		@Override
		public void onStartTransfer(final int direction)
        {

		}

		@Override
		public void onTransfer(final int direction, final long transferred, final int percent, final byte[] data)
        {

		}

	}

	static class S3Url {
		public static final String[] PREFIXES = new String[]{"s3://"};
		private final String bucket;
		private final String key;

		private S3Url(final String bucket, final String key) {
			this.bucket = bucket;
			this.key = key;
		}

		public static S3Url parse(String input) throws Exception {
			String lowercaseInput = StringUtils.toLower(input);

			int idx = -1;
			for(int i = 0; i < PREFIXES.length; i++) {
				int candidateIdx = lowercaseInput.indexOf(StringUtils.toLower(PREFIXES[i]));
				if (candidateIdx != -1) {
					idx = candidateIdx + PREFIXES[i].length();
					break;
				}
			}
			if (idx == -1) {
				throw new CodedException("S3Url", "Invalid S3 Url: " + input);
			}

			input = input.substring(idx);
			idx = input.indexOf('/');

			if (idx == -1) {
				return new S3Url(input, "");
			}

			return new S3Url(input.substring(0, idx), input.substring(idx + 1));
		}



		public String getBucket() {
			return bucket;
		}

		public String getKey() {
			return key;
		}

		public static boolean startsWithAny(final String url, final String[] potentialPrefixes) {
			for(int i = 0; i < potentialPrefixes.length; ++i) {
				String temp = StringUtils.toLower(url);
				String pre = StringUtils.toLower(potentialPrefixes[i]);
				if(temp.startsWith(pre) && temp.length() > pre.length()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Caches the layered DataAccess objects of this connection by their feature flags
	 */
	class AccessCache {
		private static final long BASE_FLAG = 0x2;
		private static final long CONNECT_FLAG = 0x4;
		private static final long PSEUDO_FLAG = 0x8;
		public static final long VIEWS_FLAG = 0x10;

		private JdbcConnection connection;
		private Hashtable<Long, IDataAccess> cache = new Hashtable<Long, IDataAccess>();
		public final long baseFlags;
		public final long fullFlags;

		public AccessCache(JdbcConnection connection) {
			this.connection = connection;
			this.baseFlags = computeBaseFlags();
			this.fullFlags = computeFullFlags();
		}

		public IDataAccess get(long flags) throws Exception {
			IDataAccess dataAccess = cache.get(flags);
			if (dataAccess != null)
				return dataAccess;

			// Double-checked lookup: the lock on cache ensures create runs at most once per flag
			// value. If create throws, nothing is stored, so a later get tries again.
			synchronized (cache) {
				dataAccess = cache.get(flags);
				if (dataAccess != null)
					return dataAccess;

				dataAccess = create(flags);
				cache.put(flags, dataAccess);
				return dataAccess;
			}
		}

		/**
		 * Closes all the active DataAccess layers
		 */
		public void closeAll() throws Exception {
			synchronized (cache) {
				// Each layer is closed before its key is removed, so a later get builds a fresh
				// layer for that key.
				for (Enumeration<Long> e = cache.keys(); e.hasMoreElements();) {
					Long key = e.nextElement();
					IDataAccess dataAccess = cache.get(key);
					if (dataAccess instanceof ISupportClose)
						((ISupportClose)dataAccess).close();
					cache.remove(key);
				}
			}
		}

		/**
		 * Creates a DataAccess layer based on the given flags
		 */
		private IDataAccess create(long flags) throws Exception {
			// Layers are stacked inside out. The primary access is at the core, then optional
			// filtering, then metadata (always present), then the metadata cache, then pseudo
			// tables, with views outermost. Changing the order changes which layer sees a request
			// first.
			IDataAccess dataAccess = connection.getPrimaryDataAccess();	// underlying data access
			if ((flags & BASE_FLAG) > 0)
				dataAccess = new FilteringDataAccess(dataAccess, connection);
			dataAccess = new MetadataDataAccess(connection, dataAccess);

			if ((flags & CONNECT_FLAG) > 0) {
				dataAccess = new MetadataCacheAccess(connection, dataAccess);
				try {
					// The cache layer connects eagerly. A failure is logged at level 1 and
					// wrapped, and the layer is not cached.
					dataAccess.connect();
				}
                catch (Exception ex) {
					connection.logMessage(1, LogTag.metaSchema, StringUtils.getErrorMessage(ex));
					throw ErrorFactory.wrap(ex, ErrorSource.CORE);
				}
			}

			if ((flags & PSEUDO_FLAG) > 0) {
				dataAccess = new PseudoTableDataAccess(connection, dataAccess, createPseudoProvider());
			}

			if ((flags & VIEWS_FLAG) > 0) {
				dataAccess = new ViewsDataAccess(connection, dataAccess);
				// The view store source is added before the view file source.
				if (connection.getPropertyValue("UserDefinedViewsStore") != null)
					((ViewsDataAccess)dataAccess).addViewSource(new ViewStoreSource(connection, connection.getPropertyValue("UserDefinedViewsStore")));
				((ViewsDataAccess)dataAccess).addViewSource(ViewFileSource.create(connection, connection.getUserDefinedViewsPath()));
			}

			return dataAccess;
		}

		/**
		 * Evaluates the "Base" layer's flags for this connection
		 */
		private long computeBaseFlags() {
			// Base flags never include CONNECT_FLAG. For example, with a pseudo table provider and
			// a views path, base is 0x2|0x8|0x10 = 0x1A, while full may also add 0x4, giving 0x1E.
			long flags = BASE_FLAG;

			if ((Class)connection.getDbOption(DbOptions.PseudoTableProvider) != null)
				flags |= PSEUDO_FLAG;

			if (!StringUtils.isNullOrEmpty(connection.getUserDefinedViewsPath()))
				flags |= VIEWS_FLAG;

			return flags;
		}
			/**
		 * Evaluates the maximum potential flags for this connection
		 */
		private long computeFullFlags() {
			long flags = BASE_FLAG;

			// The metadata cache layer is added only when settings2 is inactive or
			// ForceMetadataCache is true, and at least one cache feature is enabled.
			if (!connection.settings2.isActive() || connection.getBooleanSetting("ForceMetadataCache", false)) {
				if (JdbcConnection.isAnyFeatureEnabled(MetadataCacheAccess.getCacheFeatures(connection)))
					flags |= CONNECT_FLAG;
			}

			if ((Class)connection.getDbOption(DbOptions.PseudoTableProvider) != null)
				flags |= PSEUDO_FLAG;

			if (!StringUtils.isNullOrEmpty(connection.getUserDefinedViewsPath()))
				flags |= VIEWS_FLAG;

			return flags;
		}

		/**
		 * Creates the configured PseudoTableProvider, or returns null if none is configured
		 */
		private PseudoTableProvider createPseudoProvider() throws Exception {
			Class providerClass = (Class) connection.getDbOption(DbOptions.PseudoTableProvider);
			// The provider class must have an accessible no-argument constructor. With no class
			// configured, the result is null.
			PseudoTableProvider provider = providerClass == null ? null : (PseudoTableProvider) providerClass.newInstance();
			if (providerClass != null)
				provider.setConnection(connection);

			return provider;
		}

		/**
		 * Determines if the given flags have any features turned on
		 */
		private boolean hasAnyFlag(CacheFeatures flags) {
			return	flags.catalogs ||
					flags.procedureParameters ||
					flags.primaryKeys ||
					flags.columns ||
					flags.procedures ||
					flags.schemas ||
					flags.foreignKeys ||
					flags.indexes ||
					flags.tables ||
					flags.views;
		}
	}

	class ConnectionSettings {
		public Integer defaultColumnSize;
		public Integer defaultDecimalPrecision;
		public Integer defaultDecimalScale;
		public Integer defaultTimestampScale;
		public Integer booleanColumnSize;
		public Integer datetimeColumnSize;
		public Integer timeColumnSize;
		public Integer dateColumnSize;
		public String logFile;

		public String logModules;

		Integer columnSizeOverride;
		public Integer maxPrecision;

		public Integer maxKeyColumnSize;
		
		public Boolean offline;
		public Boolean queryPassthrough;
		public Boolean disableTelemetry;

		public boolean returnCatalog;
		public boolean returnSchema;
		public boolean returnViewsAsTables;
		public boolean mapResultColumnsAsOutParameters;
		public String browsableCatalogs;
		public String browsableSchemas;
		public String tables;
		public String views;
		public boolean upperCaseIdentifiers;
		public boolean convertDateTimeToGmt;
		public String queryEngineMode;
		public boolean caseSensitive;

		private boolean loaded = false;

		public ConnectionSettings() {
		}

		public void load(JdbcConnection connection) {
			// Double-checked load: the settings are read once and later calls return early. After
			// reset, the next load reads every value again.
			if (loaded)
				return;

			// synchronize, don't reload
			synchronized (this) {
				if (loaded)
					return;

				this.defaultColumnSize = readIntProperty(connection, "defaultcolumnsize");
				this.defaultDecimalPrecision = readIntProperty(connection, "defaultdecimalprecision");
				this.defaultDecimalScale = readIntProperty(connection, "defaultdecimalscale");
				this.defaultTimestampScale = readIntProperty(connection, "defaulttimestampscale");
				this.booleanColumnSize = readIntProperty(connection, "booleancolumnsize");
				this.datetimeColumnSize = readIntProperty(connection, "datetimecolumnsize");
				this.dateColumnSize = readIntProperty(connection, "datecolumnsize");
				this.timeColumnSize = readIntProperty(connection, "timecolumnsize");
				this.logFile = readLogFile(connection);
				this.logModules = readLogModules(connection);
				this.maxPrecision = readIntProperty(connection, "maxprecision");

				this.maxKeyColumnSize = readIntProperty(connection, "MaxKeyColumnSize");
				this.offline = readBooleanProperty(connection, "offline");
				this.queryPassthrough = readBooleanProperty(connection, ProviderConfiguration.current.getConfigAsString(DbOptions.QueryPassthroughAlternativeName, "QueryPassthrough"));
				this.disableTelemetry = readBooleanProperty(connection, "DisableTelemetry");
				// When the connection does not set DisableTelemetry, the system setting is used.
				// If neither is set, the value stays null.
				if(null == this.disableTelemetry) {
					this.disableTelemetry = readDefaultBoolean("DisableTelemetry");
				}
				this.returnCatalog = connection.getBooleanSetting("ReturnCatalog", true);
				this.returnSchema = connection.getBooleanSetting("ReturnSchema", true);
				this.returnViewsAsTables = connection.getBooleanSetting("ReturnViewsAsTables", false);
				this.mapResultColumnsAsOutParameters = connection.getBooleanSetting("MapResultColumnsAsOutParameters", false);
				this.browsableCatalogs = connection.getConnectionProperty("BrowsableCatalogs");
				this.browsableSchemas = connection.getConnectionProperty("BrowsableSchemas");
				this.tables = connection.getConnectionProperty("Tables");
				this.views = connection.getConnectionProperty("Views");
				this.upperCaseIdentifiers = connection.getBooleanSetting("UpperCaseIdentifiers", false);
				this.convertDateTimeToGmt = connection.getBooleanSetting("convertdatetimetogmt", false);
				this.queryEngineMode = connection.getConnectionProperty("QueryEngineMode");
				// Case sensitivity is on only when QueryEngineMode equals "CaseSensitive",
				// ignoring case. Any other value, or none, turns it off.
				if(StringUtils.equalsIgnoreCase(this.queryEngineMode, "CaseSensitive"))
					this.caseSensitive = true;
				else
					this.caseSensitive = false;
				this.loaded = true;
			}
		}

		public void reset() {
			this.loaded = false;
		}

		private String readLogModules(JdbcConnection connection) {
			return connection.getConnectionProperty("Logmodules");
		}

		private String readLogFile(JdbcConnection connection) {
			// The CDATA_LOG_FILE variable takes precedence over the Logfile connection property.
			String filePath = CapabilityChecker.getVariable(LOG_FILE_KEY, (String)null, (ILogger)null);
			if (StringUtils.isNullOrEmpty(filePath))
				filePath = connection.getConnectionProperty("Logfile");

			// A relative path that is not a url (no "://") is resolved against the connection
			// location or the current directory. If combining fails, the relative path is kept as
			// is.
			if (filePath != null && filePath.length() > 0 && !StringUtils.isAbsolutePath(filePath) && filePath.indexOf("://") < 0) {
				try {
					filePath = StringUtils.combinePath(connection.getLocationOrCurrentDir(), filePath);
				}
				catch (Exception e) {
				}
			}

			return filePath;
		}

		private Integer readIntProperty(JdbcConnection connection, String propertyName) {
			// Returns null both when the property is missing and when it does not parse, so
			// callers cannot tell the two apart.
			String setting = connection.getConnectionProperty(propertyName);
			if (StringUtils.isNullOrEmpty(setting))
				return null;

			try {
				return StringUtils.parseInt(setting, 0);
			}
			catch (Exception e) {
				return null;
			}
		}

		private Boolean readBooleanProperty(JdbcConnection connection, String propertyName) {
			String setting = connection.getConnectionProperty(propertyName);
			if (StringUtils.isNullOrEmpty(setting))
				return null;

			try {
				return StringUtils.parseBoolean(setting, false);
			}
			catch (Exception e) {
				return null;
			}

		}

		private Boolean readDefaultBoolean(String propertyName) {
			String setting = StringUtils.getSystemSetting(propertyName, null);
			if (StringUtils.isNullOrEmpty(setting))
				return null;

			try {
				return StringUtils.parseBoolean(setting, false);
			}
			catch (Exception e) {
				return null;
			}

		}		
	}

	class Extensions {
		public IProviderOptionsExtension providerOptions;
		public IDataTypeExtension dataTypeExtension;
		public DataTypeMapper backend;
		public IFunctionResolver functionResolver;
		public BulkColumnInfo bulkInfoColumns;
		public StringSplitter2 customCapabilities;
		public ITableTypeExtension tableTypeExtension;
		public ColumnResolver connectionHandler;
		public DeleteKeyProvider connectionExtension;
	}

	/**
	 * The CompositeListener receives event (tables and columns) and broadcasts them to all
	 * of the listeners in this.listeners
	 */
	class CompositeListener implements MetadataListener {
		private final List<MetadataListener> listeners;
		public CompositeListener(List<MetadataListener> listeners) {
			this.listeners = listeners;
		}

		@Override
		public void onTableInfo(TableInfo tableInfo) throws Exception {
			// A null list makes every event a no-op. An exception from one listener stops delivery
			// to the listeners after it and propagates to the caller.
			if (listeners != null)
				for (MetadataListener listener : this.listeners)
					listener.onTableInfo(tableInfo);
		}

		@Override
		public void notifyColumns(SqlTable sqlTable, ColumnInfo[] columns) throws Exception {
			if (listeners != null)
				for (MetadataListener listener : this.listeners)
					listener.notifyColumns(sqlTable, columns);
		}

		@Override
		public void onStart() throws Exception {
			if (listeners != null)
				for (MetadataListener listener : this.listeners)
					listener.onStart();
		}

		@Override
		public void onEnd() throws Exception {
			if (listeners != null)
				for (MetadataListener listener : this.listeners)
					listener.onEnd();
		}

		@Override
		public void onTable(SqlTable table) throws Exception {
			if (listeners != null)
				for (MetadataListener listener : this.listeners)
					listener.onTable(table);
		}
	}

	final class ConnectionStringBuilder {
		public static final int SORT_KEYS = 0x1;

		public static final int MASK_INTERNAL = 0x10;

		public static final int MASK_RESERVED = 0x20;

		public static final int EXCLUDE_UNDERSCORE = 0x100;

		public static final int EXCLUDE_CACHE_KEY = 0x200;

		public static final int EXCLUDE_OEM_KEY = 0x400;

		public static final int EXCLUDE_PROVIDER = 0x800;

		public static final int EXCLUDE_HIDDEN = 0x1000;

		public static final int SKIP_NON_STRING = 0x2000;

		public static final String MASK_VALUE = "*****";
		public static final String EXTERNAL_TOKEN_MASK = "externalToken://*****";
		private Hashtable<String, Object> properties;

		private int flags;

		private JdbcConnection connection;
		private List<String> keyFilters;

		public ConnectionStringBuilder(JdbcConnection connection) {
			this.connection = connection;
			this.properties = connection.properties;
		}

		public ConnectionStringBuilder(JdbcConnection connection, String csStr) {
			this.connection = connection;
			this.properties = parse(csStr);
		}

		private ConnectionStringBuilder(JdbcConnection connection, Hashtable<String, Object> properties, int flags) {
			this.connection = connection;
			this.properties = properties;
			this.flags = flags;
		}

		public void setFlags(int flags) {
			this.flags = flags;
		}

		public void addKeyFilter(String key) {
			if (keyFilters == null)
				keyFilters = new ArrayList<String>();
			keyFilters.add(key);
		}

		public String build() {
			ConnectionStringWriter connStr = new ConnectionStringWriter();
			Vector<String> keyList = new Vector<String>();
			for (Enumeration<String> e = properties.keys(); e.hasMoreElements();) {
				keyList.add(e.nextElement());
			}

			// Without SORT_KEYS, keys come out in Hashtable enumeration order, which is
			// unspecified.
			if((flags & SORT_KEYS) > 0)
				Collections.sort(keyList);

			for (int i = 0; i < keyList.size(); ++i) {
				String key = keyList.elementAt(i);

				// A key that matches a filter is written here, before the exclusion checks below,
				// so the exclusion flags do not keep it out. The key then still goes through those
				// checks and the append below.
				if (keyFilters != null) {
					for (String filter : keyFilters) {
						if (StringUtils.equalsIgnoreCase(filter, key))
							appendEntry(connStr, key);
					}
				}

				if ((flags & EXCLUDE_UNDERSCORE) > 0 && connection.isUnderscoreProperty(key))
					continue;

				if ((flags & EXCLUDE_CACHE_KEY) > 0 && connection.isCacheKeyProperty2(key))
					continue;

				if ((flags & EXCLUDE_OEM_KEY) > 0 && connection.isOemKeyProperty(key))
					continue;

				if ((flags & EXCLUDE_PROVIDER) > 0 && connection.isProviderProperty(key))
					continue;

				if ((flags & EXCLUDE_HIDDEN) > 0 && connection.isHiddenProperty(key))
					continue;

				appendEntry(connStr, key);
			}

			return connStr.toConnectionString();
		}

		private void appendEntry(ConnectionStringWriter connStr, String key) {
			// The live connection object is never written into the string.
			if (key.equals(CONNECTION_OBJECT_KEY))
				return;

			Object o = properties.get(key);
			String value;
			// Non-string values are written as their hash code unless SKIP_NON_STRING is set.
			// Hashtable holds no null values, so o is not null here.
			if (!(o instanceof String)) {
				if ((flags & SKIP_NON_STRING) > 0)
					return;
				else
					value = "" + o.hashCode();
			} else {
				value = (String) o;
			}

			// Masking applies only to non-empty string values. Empty strings and hash codes are
			// written as they are.
			if(o instanceof String && !StringUtils.isNullOrEmpty((String)o)) {
				if ((flags & MASK_INTERNAL) > 0) {
					if (connection.isInternalProperty(key)) {
						value = MASK_VALUE;
					} else if(connection.isExternalTokenProperty(key, value)) {
						value = EXTERNAL_TOKEN_MASK;
					}
				}

				if ((flags & MASK_RESERVED) > 0 && connection.isReservedProperty(key)) {
					value = MASK_VALUE;
				}
			}

			// These keys hold nested connection strings. They are parsed and rebuilt with the same
			// flags, so masking and exclusions also apply inside them, but key filters do not
			// carry over.
			if(StringUtils.equalsIgnoreCase("cacheconnection", key) || StringUtils.equalsIgnoreCase("other", key) || StringUtils.equalsIgnoreCase("profilesettings", key) || StringUtils.equalsIgnoreCase("ssoproperties", key)) {
				ConnectionStringBuilder subCsb = new ConnectionStringBuilder(connection, parse(value), this.flags);
				value = subCsb.build();
			}

			connStr.append(key, value);
		}

		private Hashtable<String, Object> parse(String csStr) {
			Hashtable<String, Object> properties = new Hashtable<String, Object>();
			// Parse errors are swallowed, and the entries read before the failure are returned.
			// Input that cannot be parsed at all gives an empty table.
			try {
				ConnectionStringParser parser = new ConnectionStringParser(csStr);
				ConnectionStringEntry entry = null;
				while ((entry = parser.next()) != null)
					properties.put(entry.key, entry.value);
			}
			catch (Exception e) {}
			return properties;
		}
	}
	/**
	 * The ColumnUidCollector walks a provided SqlColumn collecting
	 * uids of all the columns that are referenced
	 */
	class ColumnUidCollector extends SqlModifier {
		private final Hashtable<String, ColumnUidList> columnUids;
		private ColumnUidList collected = new ColumnUidList();

		/**
		 * Constructs collector that will seek columns from the tables with the given uids
		 */
		public ColumnUidCollector(Hashtable<String, ColumnUidList> tableUids) {
			this.columnUids = tableUids;
		}

		@Override
		protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
			if (column instanceof SqlGeneralColumn) {
				SqlGeneralColumn column2 = (SqlGeneralColumn) column;
				SqlTable table = column2.getTable();
				if (table != null && table.getValidName() != null) {
					// Table names are lowercased before lookup, so the keys of columnUids must be
					// lowercase for this direct match to hit.
					String name = table.getValidName().toLowerCase();

					if(columnUids.containsKey(name)) {
						ColumnUidList uid = columnUids.get(name);
						int ord = uid.findColumnIndex(column2.getColumnName(), column2.getAlias());
						// When the column's own table is found, only its uid is taken. Otherwise
						// the loop below adds a uid from every table that has a matching column,
						// so one column can yield several uids.
						if (ord > -1) {
							collected.addUid(uid.getUid(ord));
							return column;
						}
					}
				}

				for (Enumeration<String> keys = columnUids.keys(); keys.hasMoreElements();) {
					String key = keys.nextElement().toString();
					ColumnUidList uid = columnUids.get(key);
					int ord = uid.findColumnIndex(column2.getColumnName(), column2.getAlias());
					if (ord > -1)
						collected.addUid(uid.getUid(ord));
				}
				return column;
			}

			// A subquery column contributes the columns referenced inside its expression.
			if (column instanceof SqlSubQueryColumn) {
				modifyExpression(column.getExpr());
				return column;
			}

			return super.modifyColumn(column);
		}

		/**
		 * Collects the uids of the columns referenced in the given column
		 */
		public ColumnUidList collect(SqlColumn column) {
			try {
				// Each call starts from an empty list. An exception during the walk is swallowed
				// and the uids collected so far are returned.
				collected = new ColumnUidList();
				modifyColumn(column);
			}
			catch (Exception ex) {
			}

			return collected;
		}
	}
}
