package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.ErrorSource;
import cdata.sql.IDataAccess;
import cdata.sql.IDataTypeExtension;
import cdata.sql.IFunctionResolver;
import cdata.sql.ILogger;
import cdata.sql.IProviderOptionsExtension;
import cdata.sql.IRelationalDataAccess;
import cdata.sql.ITableTypeExtension;
import cdata.sql.ITransformEvents;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.RebuildOptions;
import cdata.sql.SchemaInfo;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class JdbcConnection implements ConnectionBase, MetadataProvider
{
	// Forwards every metadata notification to each listener in the list.
	class CompositeListener implements MetadataListener
	{
		/**
		 * Listeners are called in list order, and an exception from one skips the rest and
		 * propagates. A null list makes every callback a no-op.
		 */
		private final List<MetadataListener> listeners;

		public CompositeListener(List<MetadataListener> listeners)
		{
			this.listeners = listeners;
		}

		@Override
		public void onTableInfo(TableInfo info)
			throws Exception
		{
			if (this.listeners != null)
			{
				for (MetadataListener l : listeners)
				{
					l.onTableInfo(info);
				}
			}
		}

		@Override
		public void notifyColumns(SqlTable table, ColumnInfo[] columns)
			throws Exception
		{
			if (this.listeners != null)
			{
				for (MetadataListener l : listeners)
				{
					l.notifyColumns(table, columns);
				}
			}
		}

		@Override
		public void onStart()
			throws Exception
		{
			if (this.listeners != null)
			{
				for (MetadataListener l : listeners)
				{
					l.onStart();
				}
			}
		}

		@Override
		public void onEnd()
			throws Exception
		{
			if (this.listeners != null)
			{
				for (MetadataListener l : listeners)
				{
					l.onEnd();
				}
			}
		}

		@Override
		public void onTable(SqlTable table)
			throws Exception
		{
			if (this.listeners != null)
			{
				for (MetadataListener l : listeners)
				{
					l.onTable(table);
				}
			}
		}
	}

	class Extensions
	{
		public IProviderOptionsExtension providerOptions;
		public IDataTypeExtension dataTypeExtension;
		public DataTypeMapper backend;
		public IFunctionResolver functionResolver;
		public BulkColumnProvider bulkInfoColumns;
		public StringSplitter2 customCapabilities;
		public ITableTypeExtension tableTypeExtension;
		public ColumnResolver connectionHandler;
		public DeleteKeyProvider connectionExtension;
	}

	public static final Object LOCK = new Object();
	private static AtomicLong nextId = new AtomicLong(1L);
	public static final String PRODUCT_NAME = "CData";
	public static final String CONNECTION_OBJECT_KEY = "connectionobject";
	public static final String LOG_FILE_KEY = "CDATA_LOG_FILE";
	public static final String LOG_VERBOSITY_KEY = "CDATA_LOG_VERBOSITY";
	public static final int DEFAULT_FLAGS = 0;
	/**
	 * The FLAG_BIT constants are single bits: 16 is 1 << 4, 256 is 1 << 8, 4096 is 1 << 12, 65536
	 * is 1 << 16 and 16777216 is 1 << 24, so they can be OR-ed together.
	 */
	public static final int FLAG_BIT_1 = 1;
	public static final int NOT_FOUND = -1;
	public static final int FLAG_BIT_16 = 16;
	public static final int FLAG_BIT_256 = 256;
	public static final int FLAG_BIT_4096 = 4096;
	public static final int FLAG_BIT_65536 = 65536;
	/**
	 * 1048576 is 1024 * 1024.
	 */
	public static final int ONE_MEGABYTE = 1048576;
	public static final int FLAG_BIT_16777216 = 16777216;
	public static final String DEFAULT_TIMEOUT = "600";
	public static final int MAX_IDENTIFIER_LENGTH = 767;
	private static HashMap<String, Boolean> flagCache;
	private static String[] cachedNames;
	private static final Object BLOB_LOCK = new Object();
	private static final Object CERT_LOCK = new Object();
	private static boolean initialized = false;
	public int currentIndex = -1;
	protected QueryCacheConfig settings;
	protected Hashtable<String, Object> properties = new Hashtable<String, Object>();
	protected ConnectionConfig settings2 = new ConnectionConfig();
	protected MetadataSettings connectionSettings;
	private DataTypeMapper backend;
	private IDataAccess dataAccess;
	private Dialect dialect;
	private String instanceId = IdGenerator.next();
	private String queryId = "Q-Id";
	private ILogger logger;
	private String userConnection = null;
	private String connectionString;
	private String applicationName;
	private QueryContext metaCache;
	private SchemaSource connectionHandler;
	private BatchContext metadataHelper;
	private ITransformEvents transformEvents;
	private RebuildOptions rebuildOptions;
	private Hashtable rawProperties;
	private boolean connected = false;
	private Authorizer authorizer = null;
	private LoggerContext loggerContext = null;
	private ConnectionPool cacheAccess = null;
	private PoolMonitor poolMonitor = null;
	private int connectionId;
	private boolean inTransaction = false;
	MetadataScope primaryScope = MetadataScope.DEFAULT;
	MetadataScope secondaryScope = MetadataScope.FALLBACK;
	private MetadataResolver metadataResolver;
	private FunctionRegistry functionRegistry;
	private ValueConverter2 culture;
	private ValueConverter2 connectionOptions;
	private ValueConverter2 ddlProvider;
	private boolean readOnly = false;
	private CredentialProvider credentialStore;
	private Extensions extensions;
	private ColumnInfoCache columnInfoCache;
	private ITableTypeExtension tableTypeExtension;
	private SourceDataTimeFormats timeFormats;
	private String ownerId;
	private String currentSchema;
	private String cachedCatalog;
	private String schemaCacheKey;
	private String catalogCacheKey;
	private String auxiliaryName;
	private String[] hiddenProperties;
	private static ProfileSettings defaultSettings;
	private CredentialStore tokenStore;
	private static SharedResourceFactory globalFactory;
	private boolean loggingActive;
	private ClusterManager clusterManager;
	private SchemaProvider schemaProvider;
	private QueryContext3 viewStore;
	private ConnectionHelper connectionHelper;
	private MetaContext resultCache;
	private MetadataProvider metadataProvider;
	private CertificateHelper certHelper;
	private ConnectionStatistics statistics;
	// Validators applied to connection property values, keyed by property name.
	private static final HashMap<String, PropertyValidator[]> metadataCache = new HashMap<String, PropertyValidator[]>();

	static
	{
		metadataCache.put("PageSize", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("Timeout", new PropertyValidator[] { TypeValidator.instance() });
		// MaxThreads has a lower bound of 1 and no upper bound. The two port properties are
		// limited to 0 through 65535. Enum-valued properties get only EnumValidator.
		metadataCache.put("MaxThreads", new PropertyValidator[] { TypeValidator.instance(), new RangeValidator(Integer.valueOf(1), null) });
		metadataCache.put("FirewallPort", new PropertyValidator[] { TypeValidator.instance(), new RangeValidator(Integer.valueOf(0), Integer.valueOf(65535)) });
		metadataCache.put("ProxyPort", new PropertyValidator[] { TypeValidator.instance(), new RangeValidator(Integer.valueOf(0), Integer.valueOf(65535)) });
		metadataCache.put("ConnectionLifeTime", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("ConnectOnOpen", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("maxlogfilecount", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("MaxRows", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("offline", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("PoolIdleTimeout", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("PoolMaxSize", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("PoolMinSize", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("PoolWaitTime", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("UseConnectionPooling", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("TestPooledConnection", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("ProxyAutoDetect", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("readonly", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("QueryPassthrough", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("SupportEnhancedSQL", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("OAuthTokenLeaseTime", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("webservertimeout", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("FetchSize", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("RowScanDepth", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("ThrowsKeyNotFound", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("Verbosity", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("MaximumRequestRetries", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("RetryWaitTime", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("schemacacheduration", new PropertyValidator[] { TypeValidator.instance() });
		metadataCache.put("FirewallType", new PropertyValidator[] { EnumValidator.instance() });
		metadataCache.put("GenerateSchemaFiles", new PropertyValidator[] { EnumValidator.instance() });
		metadataCache.put("ProxyAuthScheme", new PropertyValidator[] { EnumValidator.instance() });
		metadataCache.put("ProxySSLType", new PropertyValidator[] { EnumValidator.instance() });
		metadataCache.put("ReportMetadataExceptions", new PropertyValidator[] { EnumValidator.instance() });
		metadataCache.put("SSLClientCertType", new PropertyValidator[] { EnumValidator.instance() });
	}

	public JdbcConnection()
	{
		this((String)null);
	}

	public JdbcConnection(String connectionString)
	{
		userConnection = nextUniqueId();
		settings = new QueryCacheConfig(this);
		functionRegistry = new FunctionRegistry(this);
		metadataResolver = null;
		this.settings2.load(connectionString);
		connectionSettings = new MetadataSettings();
		connectionId = -1;
		resultCache = null;
		logger = DefaultLogger.create();
		schemaProvider = new SchemaProvider();
	}

	@Override
	public String getCatalogName()
	{
		// A value stored by setCatalog wins. Otherwise the catalog is resolved, passing the
		// connected state along.
		return schemaCacheKey != null ? schemaCacheKey : resolveCatalog(connected);
	}

	public void setCatalog(String catalog)
		throws Exception
	{
		// When the provider reports a single catalog the call is ignored and nothing is stored.
		if (isOptionEnabled(DbOptions.SupportsMultipleCatalogs, false))
		{
			schemaCacheKey = catalog;
			setConnectionProperty("_catalog", catalog);
			// The live switch happens only on an open connection whose secondary access is
			// relational. Otherwise only the stored value and the _catalog property change.
			if (connected && getSecondaryDataAccess() instanceof IRelationalDataAccess)
			{
				((IRelationalDataAccess)getSecondaryDataAccess()).changeCatalog(schemaCacheKey);
			}
		}
	}

	@Override
	public String getSchemaName()
	{
		// Mirrors getCatalogName: a stored catalogCacheKey wins over the resolved schema.
		return catalogCacheKey != null ? catalogCacheKey : resolveSchema(connected);
	}

	public boolean isConnected()
	{
		return connected;
	}

	// Removes every property whose name starts with the prefix, or all properties when the prefix is empty.
	protected void removeProperties(String startWith)
	{
		// Hashtable.keys() returns an Enumeration rather than a fail-fast iterator, so entries are
		// removed during the walk without a ConcurrentModificationException.
		Enumeration iter = properties.keys();

		// The outer loop runs exactly once; the return follows the single pass.
		while(true)
		{
			while(iter.hasMoreElements())
			{
				String propertyName = (String)iter.nextElement();
				// A null or empty prefix matches every key. Otherwise the match is a
				// case-sensitive String.startsWith.
				if (!StringUtils.isNullOrEmpty(startWith) && !propertyName.startsWith(startWith))
				{
					continue;
				}

				properties.remove(propertyName);
			}

			return;
		}
	}

	public void open()
		throws CodedException
	{
		TelemetrySpan span = TelemetryRegistry.instance.createSpan(TelemetryNames.PREFIX + ".connect");
		Throwable throwable = null;

		try
		{
			span.start();
			String options = "";
			if (!StringUtils.isNullOrEmpty(settings2.getEdition()))
			{
				options = " " + MessageFormatter.format("Edition: [{0}].", new Object[]{settings2.getEdition()});
			}

			try
			{
				initialize(this.getConnectionSettings().getInitializeFlag());
			}
			catch (Exception e)
			{
				logMessage(0, LogCategory.GENERAL, "Failed to open {0} connection. Version: [{1}].{2}", "JDBCODBC", "25.0.9539.0", options);
				logMessage(0, LogCategory.GENERAL, "Connection String: {0}", new Object[] { this.getLogConnectionString() });
				logEnvironmentVariable("CDATA_LOG_FILE");
				logEnvironmentVariable("CDATA_LOG_VERBOSITY");
				// Anything partly set up is torn down before rethrowing. disconnect only releases
				// the session when connected is already true.
				disconnect();
				CodedException ce = ErrorFactory.wrap(e, ErrorSource.CORE);
				throw ce;
			}

			logMessage(1, LogCategory.GENERAL, MessageFormatter.format("Opened {0} connection. Version: {1}. Git: {2}.", "JDBCODBC", "25.0.9539.0", "5a45a13b73d08eb97750a8acd12daf1e77ccd44b") + options);
			logMessage(1, LogCategory.GENERAL, MessageFormatter.format("Connection String: {0}", new Object[] { this.getLogConnectionString() }));
			logEnvironmentVariable("CDATA_LOG_FILE");
			logEnvironmentVariable("CDATA_LOG_VERBOSITY");

			for (String info : StringUtils.getEnvironmentInfo(3))
			{
				logMessage(1, LogCategory.GENERAL, info);
			}
		}
		catch (Throwable t)
		{
			throwable = t;
			throw t;
		}
		finally
		{
			if (span != null)
			{
				// When an error is already propagating, a failure while closing the span is
				// attached as suppressed, so the original error reaches the caller.
				if (throwable != null)
				{
					try
					{
						span.close();
					}
					catch (Throwable closeError)
					{
						throwable.addSuppressed(closeError);
					}
				}
				else
				{
					span.close();
				}
			}
		}

		// This runs after the span has closed, so connection-info logging and the optional live
		// check are not timed by the connect span.
		logConnectionInfo();
		// ConnectOnOpen defaults to false. When set, open fails at once on an unreachable source
		// instead of at first use.
		if (getBooleanSetting("ConnectOnOpen", false))
		{
			checkConnection();
		}
	}

	public void disconnect()
		throws CodedException
	{
		TelemetrySpan span = TelemetryRegistry.instance.createSpan(TelemetryNames.PREFIX + ".disconnect");
		Throwable throwable = null;

		try
		{
			try
			{
				if (connected)
				{
					disconnectSession();
					this.releaseResources();
				}
			}
			catch (Exception e)
			{
				logMessage(1, LogCategory.GENERAL, "Failed to close {0} connection. {1}", "JDBCODBC", StringUtils.getMessage(e));
				throw ErrorFactory.wrap(e, ErrorSource.CORE);
			}

			// This is logged before the logger is shut down, so the close message lands in the
			// same log as the session's other messages.
			logMessage(1, LogCategory.GENERAL, MessageFormatter.format("Closed {0} connection", new Object[] { "JDBCODBC" }));
			if (logger != null)
			{
				if (logger instanceof ClosableLogger)
				{
					((ClosableLogger)logger).shutdown();
				}

				// The shut-down logger is replaced with a fresh default one so later log calls on
				// this object still have a target. Calling disconnect again while not connected
				// only logs and resets the logger.
				logger = DefaultLogger.create();
			}
		}
		catch (Throwable t)
		{
			throwable = t;
			throw t;
		}
		finally
		{
			if (span != null)
			{
				if (throwable != null)
				{
					try
					{
						span.close();
					}
					catch (Throwable closeError)
					{
						throwable.addSuppressed(closeError);
					}
				}
				else
				{
					span.close();
				}
			}
		}
	}

	public void checkConnection()
		throws CodedException
	{
		IDataAccess da = this.getSecondaryDataAccess();

		try
		{
			da.testConnection();
		}
		catch (Exception e)
		{
			logger.log(2, LogCategory.EXCEPTION, e);
			CodedException ce = ErrorFactory.wrap(e, ErrorSource.CORE);
			throw ce;
		}
	}

	@Override
	public void validate()
		throws CodedException
	{
		IDataAccess sb = getPrimaryDataAccess();

		try
		{
			// Only links that have a successor are examined, starting with the primary access
			// itself. The walk refreshes just the first CryptoUtil it meets and does nothing if
			// there is none.
			while (sb.getNext() != null)
			{
				if (sb instanceof CryptoUtil)
				{
					((CryptoUtil) sb).refresh();
					break;
				}
				else
				{
					sb = sb.getNext();
				}
			}
		}
		catch (Exception err)
		{
			CodedException ce = ErrorFactory.wrap(err, ErrorSource.CORE);
			throw ce;
		}
	}

	private boolean isExternalToken(String value)
	{
		// Null and empty values are never treated as tokens.
		return !StringUtils.isNullOrEmpty(value) && StringUtils.startsWith(value, "externalToken://", true);
	}

	// All properties that use an externalToken:// value must agree on it.
	private String resolveExternalTokenPath()
		throws Exception
	{
		String externalTokenProperty = null;
		String externalToken = null;
		String[] oauthProps = this.getStringArrayOption(DbOptions.CustomTokenStores);
		String[] arr = oauthProps;
		int idx;
		int i;
		String propertyName;
		String propertyValue;
		if (oauthProps != null)
		{
			// CustomTokenStores is read as pairs: the even entry is a store key and the odd entry
			// names the connection property holding its value. The array must have an even length
			// or the lookup at idx + 1 runs past the end.
			for (idx = 0; idx < arr.length; idx += 2)
			{
				i = idx + 1;
				propertyName = arr[i];
				propertyValue = this.getStringProperty(propertyName);
				if (isExternalToken(propertyValue))
				{
					if (StringUtils.isNullOrEmpty(externalToken))
					{
						externalTokenProperty = propertyName;
						externalToken = propertyValue;
					}
					else if (!externalToken.equals(propertyValue))
					{
						throw ErrorFactory.create(ErrorSource.CORE, 327683, "externalToken:// properties '{0}' and '{1}' have different values", new Object[] { externalTokenProperty, propertyName });
					}
				}
			}
		}

		propertyName = "credentialslocation";
		propertyValue = this.getConnectionProperty(propertyName);
		if (this.isExternalToken(propertyValue))
		{
			if (StringUtils.isNullOrEmpty(externalToken))
			{
				externalTokenProperty = propertyName;
				externalToken = propertyValue;
			}
			else if (!externalToken.equals(propertyValue))
			{
				throw ErrorFactory.create(ErrorSource.CORE, 327683, "externalToken:// properties '{0}' and '{1}' have different values", new Object[] { externalTokenProperty, propertyName });
			}
		}

		propertyName = "OAuthSettingsLocation";
		propertyValue = this.getConnectionProperty(propertyName);
		if (this.isExternalToken(propertyValue))
		{
			if (StringUtils.isNullOrEmpty(externalToken))
			{
				externalTokenProperty = propertyName;
				externalToken = propertyValue;
			}
			else if (!externalToken.equals(propertyValue))
			{
				throw ErrorFactory.create(ErrorSource.CORE, 327683, "externalToken:// properties '{0}' and '{1}' have different values", new Object[] { externalTokenProperty, propertyName });
			}
		}

		return StringUtils.valueOrDefault(externalToken, "");
	}

	private CredentialStore buildCredentialStore()
	{
		HashMap props = new HashMap();
		String[] storeProperties = this.getStringArrayOption(DbOptions.CustomTokenStores);
		String[] arr = storeProperties;
		int index;
		if (storeProperties != null)
		{
			// Same pairing as the token check: arr[index] becomes the map key and arr[index + 1]
			// names the connection property. Pairs whose property is empty are left out.
			for (index = 0; index < arr.length; index += 2)
			{
				String propertyValue = this.getConnectionProperty(arr[index + 1]);
				if (!StringUtils.isNullOrEmpty(propertyValue))
				{
					props.put(arr[index], propertyValue);
				}
			}
		}

		// These two entries go in after the store pairs, so a store key of "credentials" or
		// "oauth" is overwritten by them.
		String location = this.getConnectionProperty("credentialslocation");
		if (!StringUtils.isNullOrEmpty(location))
		{
			props.put("credentials", location);
		}

		String oauthLocation = this.getConnectionProperty("OAuthSettingsLocation");
		if (!StringUtils.isNullOrEmpty(oauthLocation))
		{
			props.put("oauth", oauthLocation);
		}

		return new DelegatingDataAccess2(this, props);
	}

	public CredentialStore getCredentialStore()
	{
		return tokenStore;
	}

	public ResourceFactory getFactoryIfActive()
	{
		// The shared factory is returned only while loggingActive is true, and callers get null
		// otherwise.
		return loggingActive ? globalFactory : null;
	}

	/**
	 * This is static, so the value applies to every connection in the process.
	 */
	public static void setDefaultSettings(ProfileSettings settings)
	{
		JdbcConnection.defaultSettings = settings;
	}

	/**
	 * This is static, so the factory is shared by every connection.
	 */
	public static void setGlobalFactory(SharedResourceFactory factory)
	{
		JdbcConnection.globalFactory = factory;
	}

	public static List<PropertyDefinition> listDrivers()
	{
		String driver = ConnectorRegistry.getDefaultDriver();
		// With no default driver the result is an empty list.
		return StringUtils.isNullOrEmpty(driver) ? new ArrayList<PropertyDefinition>() : listConnectors(driver);
	}

	public static List<PropertyDefinition> listConnectors(String driver)
	{
		if (StringUtils.isNullOrEmpty(driver))
		{
			// A null or empty driver name falls back to "jdbc". A driver whose config does not
			// load yields an empty list, not null.
			driver = "jdbc";
		}

		ArrayList connectorInfos = new ArrayList();
		ResolvedConnector connector = DriverConfig.load(driver);
		if (connector == null)
		{
			return connectorInfos;
		}
		else
		{
			while (connector.next())
			{
				String name = connector.get(6);
				String min = connector.get(11);
				String max = connector.get(10);
				// Rows whose column 8 does not parse as true are skipped.
				if (!StringUtils.parseBoolean(connector.get(8), false))
				{
					continue;
				}

				// Column 6 is read as a boolean, and an empty or unparsable value leaves internal
				// false.
				boolean internal = false;
				if (!StringUtils.isNullOrEmpty(name))
				{
					try
					{
						internal = StringUtils.toBoolean(name, false);
					}
					catch (Exception ignored)
					{
					}
				}

				// Column 11 gives the minimum length, 255 when empty. Column 10 gives the maximum,
				// 65535 when empty.
				int minLength = 255;
				if (!StringUtils.isNullOrEmpty(min))
				{
					try
					{
						minLength = StringUtils.parseInt(min, 255);
					}
					catch (Exception ignored)
					{
					}
				}

				int maxLength = 65535;
				if (!StringUtils.isNullOrEmpty(max))
				{
					try
					{
						maxLength = StringUtils.parseInt(max, 255);
					}
					catch (Exception ignored)
					{
					}
				}

				connectorInfos.add(new PropertyDefinition(connector.get(0), connector.get(7), connector.get(1), connector.get(2), connector.get(3), connector.get(5), connector.get(4), connector.get(15), connector.get(16), connector.get(17), internal, Integer.valueOf(minLength), Integer.valueOf(maxLength)));
			}

			return connectorInfos;
		}
	}

	public static PropertyDefinition[] getConnectorArray(String driver)
	{
		List result = listConnectors(driver);
		// This always returns an array, empty when nothing is listed. Sorting uses the natural
		// order of PropertyDefinition.
		if (result != null && result.size() != 0)
		{
			Collections.sort(result);
			return (PropertyDefinition[]) result.toArray(new PropertyDefinition[0]);
		}
		else
		{
			return new PropertyDefinition[0];
		}
	}

	@Override
	public CatalogInfo[] getCatalogs()
		throws Exception
	{
		// Single-catalog providers get one synthetic catalog built from getCatalogName, or none
		// when showCatalog is off. Raw metadata always goes to the data access instead.
		if (!isOptionEnabled(DbOptions.SupportsMultipleCatalogs, false) && !this.settings2.isRawMetadata())
		{
			this.connectionSettings.load(this);
			if (connectionSettings.showCatalog)
			{
				CatalogInfo[] catalogs = {new CatalogInfo(getCatalogName(), null)};

				CatalogInfo[] userDefined = null;

				if (!this.settings2.isRawMetadata() && !StringUtils.isNullOrEmpty(this.getUserDefinedViewsPath()))
				{
					UserViewCatalog info = new UserViewCatalog(this, null);
					// The view store source is added before the view files.
					if (this.getPropertyValue("UserDefinedViewsStore") != null)
					{
						Object viewStore = this.getPropertyValue("UserDefinedViewsStore");
						info.addSource(new ViewStoreSource(this, viewStore));
					}

					info.addSource(UserViewFiles.open(this, this.getUserDefinedViewsPath()));
					if (info.hasEntries())
					{
						userDefined = info.getCatalogs();
					}
				}

				if (userDefined != null)
				{
					CatalogList providerCatalogs = new CatalogList(catalogs);

					for (CatalogInfo catalogInfo : userDefined)
					{
						// A user-defined view catalog is appended only when its name is not
						// already listed, so the provider's own catalog stays first.
						if (providerCatalogs.indexOf(catalogInfo.getCatalogName()) == -1)
						{
							providerCatalogs.add(catalogInfo);
						}
					}

					return providerCatalogs.toArray();
				}
				else
				{
					return catalogs;
				}
			}
			else
			{
				return new CatalogInfo[0];
			}
		}
		else
		{
			CatalogInfo[] catalogs1 = this.getDataAccess2().getCatalogs();
			if (!StringUtils.isNullOrEmpty(this.connectionSettings.catalogFilter))
			{
				// catalogFilter is a comma-separated list of patterns, and a catalog is kept when
				// it matches one of them.
				String[] pattern = StringUtils.split(this.connectionSettings.catalogFilter, ",");
				CatalogList catalogCollection = new CatalogList();

				for (int i = 0; i < catalogs1.length; ++i)
				{
					CatalogInfo inf = catalogs1[i];
					for (int j = 0; j < pattern.length; ++j)
					{
						if (StringUtils.matchesPattern(pattern[j], inf.getCatalogName()))
						{
							catalogCollection.add(inf);
						}
					}
				}
				return catalogCollection.toArray();
			}
			else
			{
				return catalogs1;
			}
		}
	}

	@Override
	public SchemaInfo[] getSchemas(String catalog)
		throws Exception
	{
		return listSchemas(catalog, false);
	}

	public SchemaInfo[] listSchemas(String catalog, boolean caseSensitive)
		throws Exception
	{
		// Without meta query filter support, an empty catalog argument is narrowed to the current
		// catalog.
		if (!this.getBooleanOption(DbOptions.SupportMetaQueryFilter) && StringUtils.isNullOrEmpty(catalog) && !StringUtils.isNullOrEmpty(this.getCatalogName()))
		{
			catalog = this.getCatalogName();
		}

		if (!isOptionEnabled(DbOptions.SupportsMultipleSchemas, false) && !this.settings2.isRawMetadata())
		{
			this.connectionSettings.load(this);
			String defaultSchema = this.getSchemaName();
			if (this.connectionSettings.normalizeSchema)
			{
				defaultSchema = StringUtils.normalize(defaultSchema);
			}

			// This is one synthetic entry. Its catalog and schema are null when showCatalog or
			// showSchema is off.
			SchemaInfo[] defaultSchemas = {
					new SchemaInfo(this.connectionSettings.showCatalog ? catalog : null, this.connectionSettings.showSchema ? defaultSchema : null, null)};

			SchemaInfo[] userSchemas = null;

			if (!this.settings2.isRawMetadata() && !StringUtils.isNullOrEmpty(this.getUserDefinedViewsPath()))
			{
				UserViewCatalog infoProvider = new UserViewCatalog(this, null);
				if (this.getPropertyValue("UserDefinedViewsStore") != null)
				{
					Object viewStore = this.getPropertyValue("UserDefinedViewsStore");
					infoProvider.addSource(new ViewStoreSource(this, viewStore));
				}

				infoProvider.addSource(UserViewFiles.open(this, this.getUserDefinedViewsPath()));
				if (infoProvider.hasEntries())
				{
					userSchemas = infoProvider.getSchemas();
				}
			}

			if (userSchemas != null)
			{
				SchemaList mergedCollection = new SchemaList(defaultSchemas);

				for (SchemaInfo userSchema : userSchemas)
				{
					// Duplicates are judged on the catalog and schema pair, so a view schema with
					// the same name under another catalog is still added.
					if (mergedCollection.indexOf(userSchema.getCatalogName(), userSchema.getSchemaName()) == -1)
					{
						mergedCollection.add(userSchema);
					}
				}

				return mergedCollection.toArray();
			}
			else
			{
				return defaultSchemas;
			}
		}
		else
		{
			SchemaInfo[] schemaCollection;

			// With a catalog filter, schemas are gathered one matching catalog at a time instead
			// of with a single call.
			if (StringUtils.isNullOrEmpty(this.connectionSettings.catalogFilter))
			{
				schemaCollection = this.getDataAccess2().getSchemas(catalog);
			}
			else
			{
				CatalogInfo[] catalogCollection = this.loadCatalogs(catalog, caseSensitive);

				SchemaList schemas = new SchemaList();

				for (CatalogInfo c : catalogCollection)
				{
					schemas.addAll(this.getDataAccess2().getSchemas(c.getCatalogName()));
				}

				schemaCollection = schemas.toArray();
			}

			if (!StringUtils.isNullOrEmpty(this.connectionSettings.schemaFilter))
			{
				// The same comma-separated pattern rule as catalogFilter applies, tested on the
				// schema name.
				String[] pattern = StringUtils.split(this.connectionSettings.schemaFilter, ",");
				SchemaList schemas = new SchemaList();

				for (int i = 0; i < schemaCollection.length; ++i)
				{
					SchemaInfo inf = schemaCollection[i];

					for (int j = 0; j < pattern.length; ++j)
					{
						if (StringUtils.matchesPattern(pattern[j], inf.getSchemaName()))
						{
							schemas.add(inf);
						}
					}
				}

				return schemas.toArray();
			}

			return schemaCollection;
		}
	}

	@Override
	public TableInfo[] getTables(String catalog, String schema, String tableName)
		throws Exception
	{
		TableListOptions options = new TableListOptions();
		options.forceRefresh = false;
		options.applyTypeFilter = true;
		options.includeHidden = false;
		options.caseSensitive = false;
		return queryTables(catalog, schema, tableName, this.getTableTypeExtension().getTableTypes(), options);
	}

	@Override
	public TableInfo[] getViews(String catalog, String schema, String tableName)
		throws Exception
	{
		TableListOptions options = new TableListOptions();
		options.forceRefresh = false;
		options.applyTypeFilter = true;
		options.includeHidden = false;
		options.caseSensitive = false;
		return queryTables(catalog, schema, tableName, this.getTableTypeExtension().getViewTypes(), options);
	}

	public TableInfo[] getAllTables(String catalog, String schema, String tableName)
		throws Exception
	{
		TableListOptions options = new TableListOptions();
		options.forceRefresh = false;
		options.applyTypeFilter = false;
		options.includeHidden = false;
		options.caseSensitive = false;
		// Tables and views differ only in the type list. Passing null here, with applyTypeFilter
		// false, returns every type.
		return queryTables(catalog, schema, tableName, (String[])null, options);
	}

	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table)
		throws Exception
	{
		ColumnListOptions options = new ColumnListOptions();
		options.forceRefresh = false;
		options.useCache = true;
		options.includeAll = true;
		options.caseSensitive = false;
		return this.getColumnInfos(catalog, schema, table, options);
	}

	public void notifyTable(String catalog, String schema, String table)
		throws Exception
	{
		// The connection setting overrides the provider's CacheMetadataTableColumns option, which
		// defaults to true. With caching off, no listener hears about the table.
		if (!this.getBooleanSetting("cachemetadatatablecolumns", isOptionEnabled(DbOptions.CacheMetadataTableColumns, true)))
		{
			return;
		}
		try
		{
			MetadataListener listener = this.getMetadataListener();
			if (listener != null)
			{
				listener.onTable(SqlTable.createBuilder(catalog, schema, table).build());
			}
		}
		catch (Exception e)
		{
			// The error is logged here and the original exception is rethrown unchanged.
			logMessage(1, LogCategory.GENERAL, MessageFormatter.format("Error: {0}", new Object[] { StringUtils.getMessage(e) }));
			throw e;
		}
	}

	public IndexInfo[] getIndexes(String catalog, String schema, String table)
		throws Exception
	{
		IndexListOptions options = new IndexListOptions();
		options.forceRefresh = false;
		options.uniqueOnly = false;
		options.approximate = false;
		options.caseSensitive = false;
		return this.listIndexes(catalog, schema, table, options);
	}

	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table)
		throws Exception
	{
		PrimaryKeyListOptions options = new PrimaryKeyListOptions();
		return listPrimaryKeys(catalog, schema, table, options);
	}

	@Override
	public SpInfo[] getProcedures(String catalog, String schema, String spName)
		throws Exception
	{
		ProcedureListOptions options = new ProcedureListOptions();
		options.forceRefresh = false;
		options.useCache = true;
		options.includeHidden = false;
		options.caseSensitive = false;
		return listProcedures(catalog, schema, spName, options);
	}

	public SpParameterInfo[] getProcedureParams(String catalog, String schema, String spName)
		throws Exception
	{
		ParameterListOptions options = new ParameterListOptions();
		options.forceRefresh = false;
		options.useCache = true;
		options.extended = true;
		options.caseSensitive = false;
		return this.listProcedureParameters(catalog, schema, spName, options);
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String spName)
		throws Exception
	{
		ParameterListOptions options = new ParameterListOptions();
		options.forceRefresh = false;
		options.useCache = true;
		// This differs from getProcedureParams only in extended being false.
		options.extended = false;
		options.caseSensitive = false;
		return listProcedureParameters(catalog, schema, spName, options);
	}
}
