/*
 * Implements a driver connection that keeps the connection properties, opens and closes a provider
 * data access, and answers metadata queries for catalogs, schemas, tables, columns, keys,
 * procedures, functions and indexes. Properties enter through setProperty under lower-cased,
 * whitespace-free keys. open() then runs initialize(), which loads settings, extensions, logging,
 * credentials and the data access, connects it, and sets connected only as its very last step.
 * Metadata calls build SearchFilters, query a layered IDataAccess stack taken from AccessCache,
 * and then filter, hide and sort the rows locally. ConnectionSettings caches values derived from
 * properties until setProperty resets it, and disconnect() tears the state down through
 * releaseResources().
 */
package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DataAccessOptions;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.DriverException;
import cdata.sql.ErrorSource;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataTypeExtension;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.ILogModule;
import cdata.sql.ILogger;
import cdata.sql.IProviderOptionsExtension;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IRealDbDataAccess;
import cdata.sql.IRelationalDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.ISupportClose;
import cdata.sql.ISupportConnection;
import cdata.sql.ITableTypeExtension;
import cdata.sql.ITransformEvents;
import cdata.sql.IndexInfo;
import cdata.sql.InfoUtilities;
import cdata.sql.MySQLDialect;
import cdata.sql.NormalizationOption;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.QueryParameter;
import cdata.sql.RebuildOptions;
import cdata.sql.ResultDataType;
import cdata.sql.SchemaInfo;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlJoin;
import cdata.sql.SqlMergeStatement;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUpsertStatement;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValue;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.TableInfo;
import cdata.sql.UnsignedDataTypes;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

public class JdbcConnection implements ConnectionBase, ConnectionEventListener
{
	// Forwards every metadata notification to each listener in the list.
	class CompositeListener implements MetadataCacheListener
	{
		/**
		 * The list is kept by reference and is not copied. A null list turns every callback into a
		 * no-op. Listeners are called in list order, so an exception from one of them stops the
		 * listeners after it from being notified.
		 */
		private final List<MetadataCacheListener> listeners;

		public CompositeListener(List<MetadataCacheListener> listeners)
		{
			this.listeners = listeners;
		}

		@Override
		public void onTableInfo(TableInfo info)
			throws Exception
		{
			if (this.listeners != null)
			{
				for (MetadataCacheListener l : listeners)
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
				for (MetadataCacheListener l : listeners)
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
				for (MetadataCacheListener l : listeners)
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
				for (MetadataCacheListener l : listeners)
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
				for (MetadataCacheListener l : listeners)
				{
					l.onTable(table);
				}
			}
		}
	}

	/**
	 * Holds the optional extension objects that loadProviderOptionsExtension and loadExtensions
	 * create during initialize. getService and the getXxx accessors read these fields, and a field
	 * left null means that extension is absent. The object itself is created only inside
	 * initialize, so before open() every accessor returns null.
	 */
	class Extensions
	{
		public IProviderOptionsExtension providerOptions;
		public IDataTypeExtension dataTypeExtension;
		public DataTypeMapper backend;
		public IFunctionResolver functionResolver;
		public BulkColumnProvider bulkInfoColumns;
		public BulkOperationProvider customCapabilities;
		public ITableTypeExtension tableTypeExtension;
		public ColumnResolver updateKeyProvider;
		public DeleteKeyProvider deleteKeyProvider;
	}

	public static final Object LOCK = new Object();
	/**
	 * Shared counter behind nextUniqueId. It starts at 1 and is incremented before each use, so
	 * the first connection in the JVM gets id "2", the next "3", and so on.
	 */
	private static AtomicLong nextId = new AtomicLong(1L);
	public static final String PRODUCT_NAME = "CData";
	public static final String CONNECTION_OBJECT_KEY = "connectionobject";
	public static final String LOG_FILE_KEY = "CDATA_LOG_FILE";
	public static final String LOG_VERBOSITY_KEY = "CDATA_LOG_VERBOSITY";
	public static final int DEFAULT_FLAGS = 0;
	public static final int FLAG_BIT_1 = 1;
	public static final int NOT_FOUND = -1;
	public static final int FLAG_BIT_16 = 16;
	public static final int FLAG_BIT_256 = 256;
	public static final int FLAG_BIT_4096 = 4096;
	public static final int FLAG_BIT_65536 = 65536;
	public static final int ONE_MEGABYTE = 1048576;
	public static final int FLAG_BIT_16777216 = 16777216;
	public static final String DEFAULT_TIMEOUT = "600";
	public static final int MAX_IDENTIFIER_LENGTH = 767;
	/**
	 * Capability names read from DriverConfig, built once by isSupported and shared by every
	 * connection. The field is volatile so that a map published by one thread is seen complete by
	 * other threads.
	 */
	private static volatile HashMap<String, Boolean> supportedCapabilities;
	/**
	 * Filled lazily by initKnownProperties with four fixed names. isCacheKeyProperty treats any
	 * name outside this list as a cache key when no CacheKeyProperties option is set.
	 */
	private static String[] knownProperties;
	/**
	 * Guards the one-time build of supportedCapabilities in isSupported, not any blob handling.
	 */
	private static final Object BLOB_LOCK = new Object();
	/**
	 * Guards enableFipsMode so that the security providers are installed once per JVM. The static
	 * initialized flag records that this step succeeded.
	 */
	private static final Object CERT_LOCK = new Object();
	private static boolean initialized = false;
	public int currentIndex = -1;
	protected QueryCacheConfig queryCacheConfig;
	/**
	 * Connection properties, keyed mostly by lower-cased, whitespace-free names; user and password
	 * names are the exception, see setProperty. Values are usually Strings, but objects such as a
	 * view store can also be held. releaseResources replaces the table with an empty one.
	 */
	protected Hashtable<String, Object> properties = new Hashtable<String, Object>();
	/**
	 * Parsed from the constructor's connection string. It supplies the edition, raw-metadata mode,
	 * locale, type mappings, and the data access and dialect classes.
	 */
	protected ConnectionConfig connectionConfig = new ConnectionConfig();
	/**
	 * Cache of settings derived from properties. It is loaded lazily and reset by setProperty, see
	 * the ConnectionSettings class.
	 */
	protected ConnectionSettings connectionSettings;
	private DataTypeMapper dataTypeMapper;
	/**
	 * Provider data access at the bottom of every layered stack. It is created on demand by
	 * getPrimaryDataAccess, ensureDataAccess or connectDataAccess, and cleared by
	 * releaseResources.
	 */
	private IDataAccess dataAccess;
	private Dialect dialect;
	/**
	 * Per-object id returned by getConnectionId. initLogging uses it to name a SINKEVENT log
	 * target when only a session handler is present.
	 */
	private String instanceId = StringUtil.generateId();
	/**
	 * Query id added to every log entry by logMessage. getName and setName read and write it.
	 */
	private String queryId = "Q-Id";
	private ILogger logger;
	/**
	 * Assigned once in the constructor from nextUniqueId. It is returned for the virtual
	 * "_userconnection" property and attached to log entries and cache access properties.
	 */
	private String userConnectionId = null;
	private String connectionString;
	private String applicationName;
	private QueryContext queryContext;
	private ConnectionHandler connectionHandler;
	private BatchContext batchContext;
	private ITransformEvents transformEvents;
	private RebuildOptions rebuildOptions;
	private Hashtable rawProperties;
	private String cachedSchema;
	/**
	 * Becomes true only at the end of a full initialize. getDialect, getCatalogName,
	 * getSchemaName, setConnectionProperty and disconnect all behave differently before and after
	 * that point.
	 */
	private boolean connected = false;
	private SessionHandler sessionHandler = null;
	private ConnectionSource profile = null;
	private LoggerContext loggerContext = null;
	private ConnectionPool cacheConnectionPool = null;
	/**
	 * Permission bit mask computed by parseProviderPermissions, where -1 means every bit is set.
	 * getConnectionMode returns it, and releaseResources sets it back to -1.
	 */
	private int connectionId;
	/**
	 * Set by applyLocation when Location equals the driver's default location. getStatFilePath
	 * then steps out of a trailing "schema" folder.
	 */
	private boolean inTransaction = false;
	ValueMode emptyValueMode = ValueMode.DEFAULT_EMPTY_VALUE_MODE;
	ValueMode accessMode = ValueMode.DEFAULT_NULL_VALUE_MODE;
	private StatementEvaluationContext evaluationContext;
	private FunctionRegistry functionRegistry;
	private LocaleTypeConverter typeConverter;
	private LocaleTypeConverter typeMapper;
	private LocaleTypeConverter valueConverter;
	private boolean readOnly = false;
	private ConnectionServices services;
	private Extensions extensions;
	private ColumnInfoList apiCallColumn;
	/**
	 * Cached by isUserViewsSchema from CustomizedDefaultCatalogName, with a fixed fallback name
	 * when that property is empty.
	 */
	private String defaultCatalogName;
	private String userViewsSchemaName;
	private ITableTypeExtension tableTypeExtension;
	private SourceDataTimeFormats timeFormats;
	private String ownerId;
	/**
	 * Cached result of getUserDefinedViewsPath. releaseResources clears it.
	 */
	private String userDefinedViewsPath;
	private String cachedCatalog;
	/**
	 * Once set by setCatalog or loadDefaultCatalogAndSchema, this value overrides the resolved
	 * catalog in getCatalogName. selectedSchema below plays the same role for getSchemaName.
	 */
	private String selectedCatalog;
	private String selectedSchema;
	private String auxiliaryName;
	/**
	 * Names from HideProperties, split on first use by isHiddenProperty and cleared by
	 * releaseResources.
	 */
	private String[] hiddenProperties;
	/**
	 * Static, so it applies to every connection. When set, initOAuthContexts asks it for the
	 * credential store instead of building a RoutingCredentialStore.
	 */
	private static TokenStoreProvider tokenStoreProvider;
	private CredentialStore tokenStore;
	/**
	 * Static shared refresher. A connection uses it only when externalRefresherActive was set
	 * during initOAuthContexts.
	 */
	private static OAuthRefresher externalRefresher;
	private boolean externalRefresherActive;
	private ClusterManager clusterManager;
	private SchemaProvider schemaProvider;
	private ScriptStore scriptStore;
	/**
	 * Cache of layered data access stacks keyed by layer flags. It is created in initialize or on
	 * first metadata use, and all its stacks are closed by releaseResources.
	 */
	private AccessCache accessCache;
	/**
	 * Parsed lazily from PseudoColumns by getPseudoColumns.
	 */
	private PseudoColumnList pseudoColumns;
	private ConnectionEventListener eventListener;
	private S3ClientSession s3Session;
	private ConnectionStatistics statistics;
	// Validators applied to connection property values, keyed by property name.
	private static final HashMap<String, PropertyRule[]> propertyRules = new HashMap<String, PropertyRule[]>();

	/**
	 * Registers the validators that validateProperties runs. Every entry checks the value's type,
	 * or its enum membership for the last six. MaxThreads must be at least 1 and has no upper
	 * bound (the null maximum). Both port properties must lie in 0..65535, so ProxyPort=70000
	 * fails validation.
	 */
	static
	{
		propertyRules.put("PageSize", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("Timeout", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("MaxThreads", new PropertyRule[] { TypeValidator.instance(), new RangeValidator(Integer.valueOf(1), null) });
		propertyRules.put("FirewallPort", new PropertyRule[] { TypeValidator.instance(), new RangeValidator(Integer.valueOf(0), Integer.valueOf(65535)) });
		propertyRules.put("ProxyPort", new PropertyRule[] { TypeValidator.instance(), new RangeValidator(Integer.valueOf(0), Integer.valueOf(65535)) });
		propertyRules.put("ConnectionLifeTime", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("ConnectOnOpen", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("maxlogfilecount", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("MaxRows", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("offline", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("PoolIdleTimeout", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("PoolMaxSize", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("PoolMinSize", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("PoolWaitTime", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("UseConnectionPooling", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("TestPooledConnection", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("ProxyAutoDetect", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("readonly", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("QueryPassthrough", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("SupportEnhancedSQL", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("OAuthTokenLeaseTime", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("webservertimeout", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("FetchSize", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("RowScanDepth", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("ThrowsKeyNotFound", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("Verbosity", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("MaximumRequestRetries", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("RetryWaitTime", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("schemacacheduration", new PropertyRule[] { TypeValidator.instance() });
		propertyRules.put("FirewallType", new PropertyRule[] { EnumValidator.instance() });
		propertyRules.put("GenerateSchemaFiles", new PropertyRule[] { EnumValidator.instance() });
		propertyRules.put("ProxyAuthScheme", new PropertyRule[] { EnumValidator.instance() });
		propertyRules.put("ProxySSLType", new PropertyRule[] { EnumValidator.instance() });
		propertyRules.put("ReportMetadataExceptions", new PropertyRule[] { EnumValidator.instance() });
		propertyRules.put("SSLClientCertType", new PropertyRule[] { EnumValidator.instance() });
	}

	/**
	 * Delegates with a null connection string, so properties come only from later setProperty
	 * calls.
	 */
	public JdbcConnection()
	{
		this((String)null);
	}

	/**
	 * Builds the pieces needed before open(): a fresh user connection id, the query cache config,
	 * function registry, settings holder and schema provider. The logger starts as the global
	 * logger. connectionId -1 and null pseudoColumns mark those values as not yet computed.
	 */
	public JdbcConnection(String connectionString)
	{
		userConnectionId = nextUniqueId();
		queryCacheConfig = new QueryCacheConfig(this);
		functionRegistry = new FunctionRegistry(this);
		evaluationContext = null;
		// Only connectionConfig reads the connection string here. The properties table stays empty
		// until setProperty or loadSettings fills it.
		this.connectionConfig.load(connectionString);
		connectionSettings = new ConnectionSettings();
		connectionId = -1;
		pseudoColumns = null;
		logger = GlobalLogger.get();
		schemaProvider = new SchemaProvider(this);
	}

	/**
	 * Before connect, resolveCatalog(false) may fall back to option and built-in defaults. After
	 * connect it is called with skipDefault true, but by then loadDefaultCatalogAndSchema has
	 * normally pinned selectedCatalog.
	 */
	@Override
	public String getCatalogName()
	{
		return selectedCatalog != null ? selectedCatalog : resolveCatalog(connected);
	}

	/**
	 * Has no effect unless the driver supports multiple catalogs. The value is stored both as
	 * selectedCatalog and as the internal "_catalog" property; the underscore prefix lets
	 * setConnectionProperty accept it while connected. When connected, a relational secondary data
	 * access also switches catalog.
	 */
	public void setCatalog(String catalog)
		throws Exception
	{
		if (getBooleanOption(DbOptions.SupportsMultipleCatalogs, false))
		{
			selectedCatalog = catalog;
			setConnectionProperty("_catalog", catalog);
			if (connected && getSecondaryDataAccess() instanceof IRelationalDataAccess)
			{
				((IRelationalDataAccess)getSecondaryDataAccess()).changeCatalog(selectedCatalog);
			}
		}
	}

	@Override
	public String getSchemaName()
	{
		// Mirrors getCatalogName: a stored selectedSchema wins over the resolved schema.
		return selectedSchema != null ? selectedSchema : resolveSchema(connected);
	}

	public boolean isConnected()
	{
		return connected;
	}

	// Removes every property whose name starts with the prefix, or all properties when the prefix is empty.
	protected void removeProperties(String startWith)
	{
		// The prefix match is a case-sensitive startsWith on the stored keys. Example: prefix
		// "proxy" removes "proxyserver" and "proxyport" but keeps "timeout", and a null or empty
		// prefix clears the whole table.
		Enumeration iter = properties.keys();

		while(true)
		{
			while(iter.hasMoreElements())
			{
				String propertyName = (String)iter.nextElement();
				if (!StringUtils.isNullOrEmpty(startWith) && !propertyName.startsWith(startWith))
				{
					continue;
				}

				properties.remove(propertyName);
			}

			return;
		}
	}

	/**
	 * Opens the connection inside a telemetry span. initialize() runs in minimal mode when
	 * isDebugEnabled reports the offline setting as true. On failure, the error context is logged,
	 * partial state is torn down with disconnect() and a CORE CodedException is thrown. On
	 * success, the open is logged with environment details, tracking tags are reported, and with
	 * ConnectOnOpen the provider is tested at once.
	 */
	public void open()
		throws CodedException
	{
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(TelemetryNames.prefix + ".connect");
		Throwable throwable = null;

		try
		{
			span.start();
			String options = "";
			if (!StringUtils.isNullOrEmpty(connectionConfig.getEdition()))
			{
				options = " " + MessageFormatter.format("Edition: [{0}].", new Object[]{connectionConfig.getEdition()});
			}

			try
			{
				// In minimal mode, initialize loads only settings and extensions and returns
				// before connected is set, so the connection stays unconnected.
				initialize(this.isDebugEnabled());
			}
			catch (Exception e)
			{
				logMessage(0, LogCategory.GENERAL, "Failed to open {0} connection. Version: [{1}].{2}", "JDBCODBC", "25.0.9539.0", options);
				logMessage(0, LogCategory.GENERAL, "Connection String: {0}", new Object[] { this.getLogConnectionString() });
				logEnvironmentVariable("CDATA_LOG_FILE");
				logEnvironmentVariable("CDATA_LOG_VERBOSITY");
				// connected is still false here, so disconnect() skips the provider and the
				// resource release; it only logs the close and resets the logger before the error
				// is rethrown.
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
			// Records the failure so that the finally block can attach a span close error to it as
			// suppressed instead of replacing it.
			throwable = t;
			throw t;
		}
		finally
		{
			// Mirrors try-with-resources. When an error is already pending, a close failure is
			// added to it as suppressed; after success, a close failure propagates.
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

		// Runs after the span is closed, so the tracking tags and the ConnectOnOpen test fall
		// outside the timed connect span. A failing connection test throws from open() even though
		// initialize succeeded.
		logConnectionInfo();
		if (getBooleanSetting("ConnectOnOpen", false))
		{
			checkConnection();
		}
	}

	/**
	 * Closes the provider session and releases all per-connection state, but only when connected.
	 * In every other case it just logs and resets logging. A FileLogger is shut down and replaced
	 * by the global logger, so later messages from this object still have a target.
	 */
	public void disconnect()
		throws CodedException
	{
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(TelemetryNames.prefix + ".disconnect");
		Throwable throwable = null;

		try
		{
			try
			{
				if (connected)
				{
					// disconnectSession logs and swallows provider errors, so releaseResources
					// still runs after a failed provider disconnect. Only errors from
					// releaseResources reach the catch below.
					disconnectSession();
					this.releaseResources();
				}
			}
			catch (Exception e)
			{
				logMessage(1, LogCategory.GENERAL, "Failed to close {0} connection. {1}", "JDBCODBC", StringUtils.getMessage(e));
				throw ErrorFactory.wrap(e, ErrorSource.CORE);
			}

			logMessage(1, LogCategory.GENERAL, MessageFormatter.format("Closed {0} connection", new Object[] { "JDBCODBC" }));
			if (logger != null)
			{
				if (logger instanceof FileLogger)
				{
					((FileLogger)logger).shutdown();
				}

				logger = GlobalLogger.get();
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

	/**
	 * Tests the provider through the secondary data access, which adds the user defined views
	 * layer when one is configured. A failure is logged with its exception at verbosity 2 and
	 * rethrown wrapped with the CORE source.
	 */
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

	/**
	 * Walks the data access stack from the primary object through getNext. onEnd is sent to the
	 * first element that is a MetadataCacheListener, and the walk stops there. Only elements that
	 * still have a next element are examined.
	 */
	@Override
	public void validate()
		throws CodedException
	{
		IDataAccess sb = getPrimaryDataAccess();

		try
		{
			while (sb.getNext() != null)
			{
				if (sb instanceof MetadataCacheListener)
				{
					((MetadataCacheListener) sb).onEnd();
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
		return !StringUtils.isNullOrEmpty(value) && StringUtils.startsWith(value, "externalToken://", true);
	}

	// All properties that use an externalToken:// value must agree on it.
	private String resolveExternalTokenPath()
		throws Exception
	{
		String externalTokenProperty = null;
		String externalToken = null;
		// CustomTokenStores is read as a flat array of pairs; only the second entry of each pair,
		// a connection property name, is looked up here. Example: {"k1", "PropA", "k2", "PropB"}
		// checks PropA and PropB.
		String[] oauthProps = this.getStringArrayOption(DbOptions.CustomTokenStores);
		int idx;
		int i;
		String propertyName;
		String propertyValue;
		if (oauthProps != null)
		{
			for (idx = 0; idx < oauthProps.length; idx += 2)
			{
				i = idx + 1;
				propertyName = oauthProps[i];
				propertyValue = this.getStringProperty(propertyName);
				if (isExternalToken(propertyValue))
				{
					// The first external token seen fixes the expected value and remembers its
					// property name for the error message. A later, different value throws code
					// 327683 naming both properties, while a repeat of the same value passes.
					if (StringUtils.isNullOrEmpty(externalToken))
					{
						externalTokenProperty = propertyName;
						externalToken = propertyValue;
					}
					else if (!externalToken.equals(propertyValue))
					{
						throw ErrorFactory.createErrorWithCode(ErrorSource.CORE, 327683, "externalToken:// properties '{0}' and '{1}' have different values", new Object[] { externalTokenProperty, propertyName });
					}
				}
			}
		}

		// The two fixed location properties join the same agreement check after the configured
		// pairs. For these two, getConnectionProperty is used rather than getStringProperty, so
		// "_defaultlocation"-style virtual keys play no part.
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
				throw ErrorFactory.createErrorWithCode(ErrorSource.CORE, 327683, "externalToken:// properties '{0}' and '{1}' have different values", new Object[] { externalTokenProperty, propertyName });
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
				throw ErrorFactory.createErrorWithCode(ErrorSource.CORE, 327683, "externalToken:// properties '{0}' and '{1}' have different values", new Object[] { externalTokenProperty, propertyName });
			}
		}

		// With no external token anywhere, the result is an empty string rather than null, so
		// getStore always receives a non-null context.
		return StringUtils.valueOrDefault(externalToken, "");
	}

	/**
	 * Builds the routing credential store used when no global TokenStoreProvider is set. The map
	 * pairs store keys with property values, and the two location properties become the
	 * "credentials" and "oauth" entries. Empty values are never added, so the map may be empty.
	 */
	private CredentialStore buildCredentialStore()
	{
		HashMap props = new HashMap();
		String[] storeProperties = this.getStringArrayOption(DbOptions.CustomTokenStores);
		int index;
		if (storeProperties != null)
		{
			// Same pairing as the token check: the entry at index becomes the map key and the one at
			// index + 1 names the connection property. Pairs whose property is empty are left out.
			for (index = 0; index < storeProperties.length; index += 2)
			{
				String propertyValue = this.getConnectionProperty(storeProperties[index + 1]);
				if (!StringUtils.isNullOrEmpty(propertyValue))
				{
					props.put(storeProperties[index], propertyValue);
				}
			}
		}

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

		return new RoutingCredentialStore(this, props);
	}

	/**
	 * Null until initOAuthContexts runs during a full initialize, and null again after
	 * releaseResources.
	 */
	public CredentialStore getCredentialStore()
	{
		return tokenStore;
	}

	public OAuthRefresher getFactoryIfActive()
	{
		// The shared factory is returned only while externalRefresherActive is true, and callers get null
		// otherwise.
		return externalRefresherActive ? externalRefresher : null;
	}

	/**
	 * Static, so the provider applies to every connection opened afterwards in this JVM. It is
	 * read only in initOAuthContexts.
	 */
	public static void setDefaultSettings(TokenStoreProvider settings)
	{
		JdbcConnection.tokenStoreProvider = settings;
	}

	/**
	 * Static like setDefaultSettings. A connection uses the refresher only when its
	 * OAuthRefreshContext property is also set; see initOAuthContexts.
	 */
	public static void setGlobalFactory(OAuthRefresher factory)
	{
		JdbcConnection.externalRefresher = factory;
	}

	/**
	 * Returns an empty list when no default driver is registered; otherwise returns the connector
	 * property definitions for that driver. validateProperties skips all validation when this list
	 * is empty.
	 */
	public static List<PropertyDefinition> listDrivers()
	{
		String driver = ConnectorRegistry.getDefaultDriver();
		return StringUtils.isNullOrEmpty(driver) ? new ArrayList<PropertyDefinition>() : listConnectors(driver);
	}

	/**
	 * Reads the driver's property table row by row and turns each enabled row into a
	 * PropertyDefinition. A null or empty driver name means "jdbc", and a missing table gives an
	 * empty list.
	 */
	public static List<PropertyDefinition> listConnectors(String driver)
	{
		if (StringUtils.isNullOrEmpty(driver))
		{
			driver = "jdbc";
		}

		ArrayList connectorInfos = new ArrayList();
		PropertyTableCursor connector = DriverConfig.load(driver);
		if (connector == null)
		{
			return connectorInfos;
		}
		else
		{
			while (connector.next())
			{
				// Cell positions are fixed. The value at 6 is parsed as the internal flag, 11 and
				// 10 give the minimum and maximum lengths, and 8 decides whether the row is used
				// at all.
				String name = connector.get(6);
				String min = connector.get(11);
				String max = connector.get(10);
				// Rows whose cell 8 does not parse as true are skipped entirely and produce no
				// definition.
				if (!StringUtils.parseBoolean(connector.get(8), false))
				{
					continue;
				}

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

				// Length defaults are 255 for the minimum and 65535 for the maximum. A cell that
				// is empty, or whose parse throws, keeps its default, and parse errors are
				// ignored.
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

	/**
	 * Sorts the definitions by their natural order before converting them. Null or empty input
	 * gives an empty array, never null.
	 */
	public static PropertyDefinition[] getConnectorArray(String driver)
	{
		List result = listConnectors(driver);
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

	/**
	 * Has two paths. Without multiple-catalog support (and outside raw metadata), it reports the
	 * single current catalog, or nothing when ReturnCatalog is false, plus user defined view
	 * catalogs whose names are new. Otherwise the read-only data access supplies the list,
	 * narrowed by BrowsableCatalogs patterns when that setting is set.
	 */
	@Override
	public CatalogInfo[] getCatalogs()
		throws Exception
	{
		if (!getBooleanOption(DbOptions.SupportsMultipleCatalogs, false) && !this.connectionConfig.isRawMetadata())
		{
			// load is a no-op after its first call until setProperty resets the settings. The call
			// still matters because this path can run before any other reader has loaded them.
			this.connectionSettings.load(this);
			if (connectionSettings.returnCatalog)
			{
				CatalogInfo[] catalogs = {new CatalogInfo(getCatalogName(), null)};

				CatalogInfo[] userDefined = null;

				if (!this.connectionConfig.isRawMetadata() && !StringUtils.isNullOrEmpty(this.getUserDefinedViewsPath()))
				{
					UserViewCatalog info = new UserViewCatalog(this, null);
					// A view store object in UserDefinedViewsStore is added as a source ahead of
					// the views file, so both sources feed the same catalog lookup.
					if (this.getPropertyValue("UserDefinedViewsStore") != null)
					{
						Object viewStore = this.getPropertyValue("UserDefinedViewsStore");
						info.addSource(new ViewStoreSource(this, viewStore));
					}

					info.addSource(ViewFileSource.create(this, this.getUserDefinedViewsPath()));
					if (info.hasEntries())
					{
						userDefined = info.getCatalogs();
					}
				}

				if (userDefined != null)
				{
					CatalogList providerCatalogs = new CatalogList(catalogs);

					// Duplicates are judged by catalog name only, so a view catalog named like the
					// current catalog is dropped and the provider entry stays.
					for (CatalogInfo catalogInfo : userDefined)
					{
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
			CatalogInfo[] catalogs = this.getReadOnlyDataAccess().getCatalogs();
			if (!StringUtils.isNullOrEmpty(this.connectionSettings.browsableCatalogs))
			{
				// The list is split on commas, and each catalog is kept when matchesLike accepts
				// it for any pattern. The break stops at the first matching pattern, so a catalog
				// matching "a%,%b" is added once, not twice.
				String[] pattern = StringUtils.split(this.connectionSettings.browsableCatalogs, ",");
				CatalogList catalogCollection = new CatalogList();

				for (int i = 0; i < catalogs.length; ++i)
				{
					CatalogInfo inf = catalogs[i];
					for (int j = 0; j < pattern.length; ++j)
					{
						if (StringUtils.matchesLike(pattern[j], inf.getCatalogName()))
						{
							catalogCollection.add(inf);
							break;
						}
					}
				}
				return catalogCollection.toArray();
			}
			else
			{
				return catalogs;
			}
		}
	}

	/**
	 * Delegates with false. In loadCatalogs that value means only errors that isFatalException
	 * classes as fatal are rethrown.
	 */
	@Override
	public SchemaInfo[] getSchemas(String catalog)
		throws Exception
	{
		return listSchemas(catalog, false);
	}

	/**
	 * Mirrors getCatalogs for schemas. Unless the data access filters metadata itself, an empty
	 * catalog becomes the connection catalog. Without multiple-schema support, a single synthetic
	 * row is returned plus new user view schemas. Otherwise rows come from the data access, per
	 * browsable catalog when BrowsableCatalogs is set, and are narrowed by BrowsableSchemas
	 * patterns.
	 */
	public SchemaInfo[] listSchemas(String catalog, boolean caseSensitive)
		throws Exception
	{
		if (!this.getBooleanOption(DbOptions.SupportMetaQueryFilter) && StringUtils.isNullOrEmpty(catalog) && !StringUtils.isNullOrEmpty(this.getCatalogName()))
		{
			catalog = this.getCatalogName();
		}

		if (!getBooleanOption(DbOptions.SupportsMultipleSchemas, false) && !this.connectionConfig.isRawMetadata())
		{
			this.connectionSettings.load(this);
			String defaultSchema = this.getSchemaName();
			// The synthetic row's catalog and schema are each nulled when ReturnCatalog or
			// ReturnSchema is false. Upper-case identifiers additionally pass the schema through
			// StringUtils.normalize here.
			if (this.connectionSettings.upperCaseIdentifiers)
			{
				defaultSchema = StringUtils.normalize(defaultSchema);
			}

			SchemaInfo[] defaultSchemas = {
					new SchemaInfo(this.connectionSettings.returnCatalog ? catalog : null, this.connectionSettings.returnSchema ? defaultSchema : null, null)};

			SchemaInfo[] userSchemas = null;

			if (!this.connectionConfig.isRawMetadata() && !StringUtils.isNullOrEmpty(this.getUserDefinedViewsPath()))
			{
				UserViewCatalog infoProvider = new UserViewCatalog(this, null);
				if (this.getPropertyValue("UserDefinedViewsStore") != null)
				{
					Object viewStore = this.getPropertyValue("UserDefinedViewsStore");
					infoProvider.addSource(new ViewStoreSource(this, viewStore));
				}

				infoProvider.addSource(ViewFileSource.create(this, this.getUserDefinedViewsPath()));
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

			if (StringUtils.isNullOrEmpty(this.connectionSettings.browsableCatalogs))
			{
				schemaCollection = this.getReadOnlyDataAccess().getSchemas(catalog);
			}
			else
			{
				// caseSensitive is forwarded as loadCatalogs' second argument, which decides
				// whether errors marked metadata-fatal are rethrown or swallowed. Each surviving
				// catalog then gets its own schema query.
				CatalogInfo[] catalogCollection = this.loadCatalogs(catalog, caseSensitive);

				SchemaList schemas = new SchemaList();

				for (CatalogInfo c : catalogCollection)
				{
					schemas.add(this.getReadOnlyDataAccess().getSchemas(c.getCatalogName()));
				}

				schemaCollection = schemas.toArray();
			}

			if (!StringUtils.isNullOrEmpty(this.connectionSettings.browsableSchemas))
			{
				String[] pattern = StringUtils.split(this.connectionSettings.browsableSchemas, ",");
				SchemaList schemas = new SchemaList();

				for (int i = 0; i < schemaCollection.length; ++i)
				{
					SchemaInfo inf = schemaCollection[i];

					for (int j = 0; j < pattern.length; ++j)
					{
						if (StringUtils.matchesLike(pattern[j], inf.getSchemaName()))
						{
							schemas.add(inf);
							break;
						}
					}
				}

				return schemas.toArray();
			}

			return schemaCollection;
		}
	}

	/**
	 * Fixed options: no forced refresh, type filter on, hidden tables dropped and pattern rather
	 * than exact matching. The type list is the extension's table types.
	 */
	@Override
	public TableInfo[] getTables(String catalog, String schema, String tableName)
		throws Exception
	{
		TableListOptions options = new TableListOptions();
		options.forceRefresh = false;
		options.applyTypeFilter = true;
		options.includeHiddenTables = false;
		options.exactMatch = false;
		return queryTables(catalog, schema, tableName, this.getTableTypeExtension().getTableTypes(), options);
	}

	/**
	 * Same options as getTables, but the type list is the extension's view types, so views are
	 * routed through the same queryTables logic.
	 */
	@Override
	public TableInfo[] getViews(String catalog, String schema, String tableName)
		throws Exception
	{
		TableListOptions options = new TableListOptions();
		options.forceRefresh = false;
		options.applyTypeFilter = true;
		options.includeHiddenTables = false;
		options.exactMatch = false;
		return queryTables(catalog, schema, tableName, this.getTableTypeExtension().getViewTypes(), options);
	}

	/**
	 * Passes null types, which queryTables expands to both the table and the view types of the
	 * extension.
	 */
	public TableInfo[] getAllTables(String catalog, String schema, String tableName)
		throws Exception
	{
		TableListOptions options = new TableListOptions();
		options.forceRefresh = false;
		options.applyTypeFilter = false;
		options.includeHiddenTables = false;
		options.exactMatch = false;
		return queryTables(catalog, schema, tableName, (String[])null, options);
	}

	/**
	 * Unlike getColumnInfoList, this variant includes hidden columns and allows the column cache.
	 * A named table with no columns still throws from getFilteredColumnInfos.
	 */
	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table)
		throws Exception
	{
		ColumnListOptions options = new ColumnListOptions();
		options.forceRefresh = false;
		options.useCache = true;
		options.includeHiddenColumns = true;
		options.exactMatch = false;
		return this.getColumnInfos(catalog, schema, table, options);
	}

	/**
	 * Announces one table to every MetadataCacheListener found in the read-only stack, through
	 * onTable. The cachemetadatatablecolumns property wins; the CacheMetadataTableColumns option
	 * supplies only its default, true. Errors are logged and rethrown unchanged.
	 */
	public void notifyTable(String catalog, String schema, String table)
		throws Exception
	{
		if (!this.getBooleanSetting("cachemetadatatablecolumns", getBooleanOption(DbOptions.CacheMetadataTableColumns, true)))
		{
			return;
		}
		try
		{
			MetadataCacheListener listener = this.getListener();
			if (listener != null)
			{
				listener.onTable(SqlTable.createBuilder(catalog, schema, table).build());
			}
		}
		catch (Exception e)
		{
			logMessage(1, LogCategory.GENERAL, MessageFormatter.format("Error: {0}", new Object[] { StringUtils.getMessage(e) }));
			throw e;
		}
	}

	/**
	 * Pattern lookup with no unique-only or approximate restriction. listIndexes falls back to
	 * IndexFallback for any table the data access cannot answer.
	 */
	public IndexInfo[] getIndexes(String catalog, String schema, String table)
		throws Exception
	{
		IndexListOptions options = new IndexListOptions();
		options.forceRefresh = false;
		options.uniqueOnly = false;
		options.approximate = false;
		options.exactMatch = false;
		return this.listIndexes(catalog, schema, table, options);
	}

	/**
	 * Uses the PrimaryKeyListOptions defaults as they stand, so expansion and filtering follow
	 * those defaults in listPrimaryKeys.
	 */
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
		options.addNameFilter = false;
		options.exactMatch = false;
		return listProcedures(catalog, schema, spName, options);
	}

	/**
	 * Identical to getProcedureParameters except for excludeDirection true, which stops
	 * listProcedureParameters from adding its Direction filter.
	 */
	public SpParameterInfo[] getProcedureParams(String catalog, String schema, String spName)
		throws Exception
	{
		ParameterListOptions options = new ParameterListOptions();
		options.forceRefresh = false;
		options.useCache = true;
		options.excludeDirection = true;
		options.exactMatch = false;
		return this.listProcedureParameters(catalog, schema, spName, options);
	}

	/**
	 * With excludeDirection false, listProcedureParameters adds the Direction "3" filter when
	 * isSpecialStatus accepts it, narrowing the parameters returned.
	 */
	@Override
	public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String spName)
		throws Exception
	{
		ParameterListOptions options = new ParameterListOptions();
		options.forceRefresh = false;
		options.useCache = true;
		options.excludeDirection = false;
		options.exactMatch = false;
		return listProcedureParameters(catalog, schema, spName, options);
	}

	/**
	 * addNameFilter false makes listFunctions add its 1001 filter on FunctionName, the same filter
	 * code queryTables uses when hidden tables are excluded.
	 */
	public SpInfo[] getFunctionList(String catalog, String schema, String function) throws Exception {
		FunctionListOptions options = new FunctionListOptions();
		options.includeMetadata = false;
		options.includeSystem = true;
		options.addNameFilter = false;
		return listFunctions(catalog, schema, function, options);
	}

	/**
	 * Pattern lookup over function parameters. listFunctionParameters always appends its
	 * ColumnType "3" filter regardless of these options.
	 */
	public SpParameterInfo[] getFunctionParameterList(String catalog, String schema, String function) throws Exception {
		FunctionParameterListOptions options = new FunctionParameterListOptions();
		options.includeMetadata = false;
		options.includeSystem = true;
		options.exactMatch = false;
		return listFunctionParameters(catalog, schema, function, options);
	}

	/**
	 * Wraps getTablesFiltered without virtual tables. Every failure comes back as a METADATA
	 * CodedException.
	 */
	public TableInfoList getTableList(String catalog, String schema, String table) throws CodedException {
		return getTablesFiltered(catalog, schema, table, false);
	}

	/**
	 * Unlike getTables, this expands across all schemas when ExpandCatalogSchemas allows it, and
	 * sorts according to the global SortTables option. The other options keep their
	 * TableListOptions defaults.
	 */
	public TableInfoList getTablesFiltered(String catalog, String schema, String table, boolean includeVirtual) throws CodedException {
		TableListOptions options = new TableListOptions();
		options.allSchemas = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
		options.includeVirtual = includeVirtual;
		options.sort = ConfigHolder.config.getConfigAsBoolean(DbOptions.SortTables, true);

		try {
			ITableTypeExtension extension = getTableTypeExtension();
			return new TableInfoList(queryTables(catalog, schema, table, extension.getTableTypes(), options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public TableInfoList getViewList(String catalog, String schema, String view) throws CodedException {
		return getViewsFiltered(catalog, schema, view, false);
	}

	public TableInfoList getViewsFiltered(String catalog, String schema, String view, boolean includeVirtual) throws CodedException {
		TableListOptions options = new TableListOptions();
		options.allSchemas = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
		options.includeVirtual = includeVirtual;
		options.sort = ConfigHolder.config.getConfigAsBoolean(DbOptions.SortTables, true);
		try {
			ITableTypeExtension extension = getTableTypeExtension();
			return new TableInfoList(queryTables(catalog, schema, view, extension.getViewTypes(), options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	/**
	 * Delegates to the overload with reset false, which bypasses the cache and follows the global
	 * SortProcedures option.
	 */
	public ProcedureList getProcedureList(String catalog, String schema, String procedure) throws CodedException {
		return getProcedureList(catalog, schema, procedure, false);
	}

	/**
	 * Includes metadata and system procedures with pattern matching, and wraps every failure as a
	 * METADATA CodedException.
	 */
	public ProcedureList getProcedureListWithMetadata(String catalog, String schema, String procedure) throws CodedException {
		ProcedureListOptions options = new ProcedureListOptions();
		options.includeMetadata = true;
		options.includeSystem = true;
		options.exactMatch = false;
		options.addNameFilter = false;
		try {
			return new ProcedureList(listProcedures(catalog, schema, procedure, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public ProcedureList getFunctionListWithMetadata(String catalog, String schema, String function) throws CodedException {
		FunctionListOptions options = new FunctionListOptions();
		options.includeMetadata = true;
		options.includeSystem = true;
		options.addNameFilter = false;
		try {
			return new ProcedureList(listFunctions(catalog, schema, function, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public IndexList getIndexInfo(String catalog, String schema, String table) throws CodedException {
		// The table name is normalized before lookup. A null name stays null.
		String normalizedTable = table == null ? null : StringUtils.normalizeName(table);
		IndexListOptions options = new IndexListOptions();
		options.includeMetadata = true;
		options.includeSystem = false;
		options.exactMatch = true;
		try {
			return new IndexList(listIndexes(catalog, schema, normalizedTable, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public ProcedureParameterList getProcedureParameterListExact(String catalog, String schema, String procedure) throws CodedException {
		ParameterListOptions options = new ParameterListOptions();
		options.includeMetadata = true;
		options.includeSystem = false;
		options.exactMatch = true;

		try {
			return new ProcedureParameterList(listProcedureParameters(catalog, schema, procedure, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public ProcedureParameterList getProcedureParameterListByPattern(String catalog, String schema, String procedure) throws CodedException {
		ParameterListOptions options = new ParameterListOptions();
		options.includeMetadata = true;
		options.includeSystem = false;
		options.exactMatch = false;
		try {
			return new ProcedureParameterList(listProcedureParameters(catalog, schema, procedure, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public ProcedureParameterList getFunctionParameterListWithMetadata(String catalog, String schema, String function) throws CodedException {
		FunctionParameterListOptions options = new FunctionParameterListOptions();
		options.includeMetadata = true;
		options.includeSystem = false;
		try {
			return new ProcedureParameterList(listFunctionParameters(catalog, schema, function, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	/**
	 * qualified true is the default for this shortcut, and the table name is normalized before
	 * lookup.
	 */
	public ColumnInfoList getColumnInfoList(String catalog, String schema, String table) throws CodedException {
		return getColumnInfoListFiltered(catalog, schema, table, true);
	}

	/**
	 * Normalizes only the table name, as getIndexInfo does. Catalog and schema pass through
	 * unchanged, and a null table stays null.
	 */
	public ColumnInfoList getColumnInfoListFiltered(String catalog, String schema, String table, boolean qualified) throws CodedException {
		String normalizedTable = table != null ? StringUtils.normalizeName(table) : table;

		ColumnListOptions options = new ColumnListOptions();
		options.includeMetadata = true;
		options.includeSystem = false;
		options.qualified = qualified;
		try {
			return new ColumnInfoList(getColumnInfos(catalog, schema, normalizedTable, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	/**
	 * Same as getIndexInfo but with includeMetadata false. The table name is normalized and
	 * matched exactly.
	 */
	public IndexList getIndexInfoAll(String catalog, String schema, String table) throws CodedException {
		String normalizedTable = table == null ? null : StringUtils.normalizeName(table);
		IndexListOptions options = new IndexListOptions();
		options.includeMetadata = false;
		options.includeSystem = false;
		options.exactMatch = true;
		try {
			return new IndexList(listIndexes(catalog, schema, normalizedTable, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	/**
	 * Keeps columns that are keys or that carry a reference, in source order. A reference must
	 * contain a dot, as in "Orders.Id". A value such as "OrdersId" throws a METADATA error and
	 * aborts the whole call, even when found on a non-key column.
	 */
	public ColumnInfoList getKeyColumns(String catalog, String schema, String table) throws CodedException {
		ColumnInfoList source = getColumnInfoList(catalog, schema, table);
		List<ColumnInfo> targetList = new ArrayList<ColumnInfo>();
		for (int i = 0; i < source.size(); i++) {
			ColumnInfo sourceColumn = source.get(i);

			boolean key = sourceColumn.getIsKey();
			String reference = sourceColumn.getReference();
			boolean hasReference = !StringUtil.isNullOrEmpty(reference);
			// a reference must be written as table.column
			if (hasReference && reference.indexOf('.') == NOT_FOUND) {
				throw ErrorFactory.create(ErrorSource.METADATA, "Reference [{0}] does not contain table name and column name.", new Object[] {reference});
			}

			if (key || hasReference) {
				targetList.add(sourceColumn);
			}
		}

		ColumnInfo[] all = targetList.toArray(new ColumnInfo[targetList.size()]);

		return new ColumnInfoList(all);
	}

	/**
	 * Returns the stored context when one is set. Otherwise a new BatchContext is created on each
	 * call and is not kept in the field.
	 */
	@Override
	public BatchContext getBatchContext() {
		if (batchContext == null) {
			return new BatchContext(this);
		}
		return this.batchContext;
	}

	/**
	 * Opens an IRealDbDataAccess on the cache database. CacheDriver and CacheConnection must both
	 * be set, or code 327683 is thrown. Provider properties are built from a CacheConfig parsed
	 * out of getVersionString and from selected connection properties, all under lower-case keys.
	 * shared true reuses a pooled access, while false creates a new one.
	 */
	@Override
	public IRealDbDataAccess getRealDataAccess(boolean shared) throws Exception {
		if (cacheConnectionPool == null) {
			cacheConnectionPool = new ConnectionPool(this);
		}

		String cacheDriver = getQueryCacheConfig().getCacheDriver();
		if (StringUtil.isNullOrEmpty(cacheDriver)) {
			throw ErrorFactory.createErrorWithCode(ErrorSource.CORE, 327683, "No driver for the cache database was configured. Set this with the CacheDriver property.", new Object[0]);
		}

		String cacheConnection = getQueryCacheConfig().getCacheConnectionString();
		if (StringUtil.isNullOrEmpty(cacheConnection)) {
			throw ErrorFactory.createErrorWithCode(ErrorSource.CORE, 327683, "The connection string to the cache was not configured. Set this with the CacheConnection property.", new Object[0]);
		}

		Hashtable hashtable = new Hashtable();
		CacheConfig cacheConfig = getDatabaseInfo();

		// setPropertyIgnoreCase drops a key when its value is null, so connection properties that
		// are unset never appear as entries. Numbers and booleans from cacheConfig are turned into
		// text by concatenation.
		setPropertyIgnoreCase(hashtable, "storegmtdatetime", cacheConfig.storeGmtDateTime + "");
		setPropertyIgnoreCase(hashtable, "datetimestringformat", getConnectionProperty("DateTimeStringFormat"));
		setPropertyIgnoreCase(hashtable, "booleanasbit", getConnectionProperty("BooleanAsBit"));
		setPropertyIgnoreCase(hashtable, "ignoretypeerrors", getConnectionProperty("ignoretypeerrors"));
		setPropertyIgnoreCase(hashtable, "verbosity", getConnectionProperty("Verbosity"));
		setPropertyIgnoreCase(hashtable, "providername", cacheDriver);
		setPropertyIgnoreCase(hashtable, "providerpath", getConnectionProperty("providerpath"));
		setPropertyIgnoreCase(hashtable, "connectionstring", cacheConnection);
		setPropertyIgnoreCase(hashtable, "commandtimeout", cacheConfig.commandTimeout + "");
		setPropertyIgnoreCase(hashtable, "tablenamemaxsize", cacheConfig.tableNameMaxSize + "");
		setPropertyIgnoreCase(hashtable, "replaceinvaliddateswithnull", cacheConfig.replaceInvalidDatesWithNull + "");
		setPropertyIgnoreCase(hashtable, "bytespercharacter", cacheConfig.bytesPerCharacter + "");
		setPropertyIgnoreCase(hashtable, "userconnectionid", getUserConnectionId());
		setPropertyIgnoreCase(hashtable, "storevalueascaesensitive", getBooleanOption(DbOptions.CaseSensitive, false) + "");
		// The identifier-case keys are sent only when the parsed cache config marked them as
		// explicitly set; otherwise the provider keeps its own default.
		if (cacheConfig.storesLowerCaseIdentifiersSet) {
			setPropertyIgnoreCase(hashtable, "storeslowercaseidentifiers", cacheConfig.storesLowerCaseIdentifiers + "");
		}
		if (cacheConfig.storesUpperCaseIdentifiersSet) {
			setPropertyIgnoreCase(hashtable, "storesuppercaseidentifiers", cacheConfig.storesUpperCaseIdentifiers + "");
		}

		setPropertyIgnoreCase(hashtable, "schema", getCacheSchema());

		IRealDbDataAccess access = null;
		// The pool itself was created lazily above and is closed and dropped in releaseResources.
		if (shared) {
			access = cacheConnectionPool.getSharedAccess(cacheDriver, hashtable);
		} else {
			access = cacheConnectionPool.createAccess(cacheDriver, hashtable);
		}

		return access;
	}

	@Override
	public Hashtable<String, ColumnInfoList> getTableMap(SqlStatement stmt) throws Exception {
		return getStatementMetadataWith(stmt, getPseudoColumns());
	}

	/**
	 * Collects a column list for every table the statement touches, keyed by lower-cased valid
	 * name, CTE name or derived-table name. A null statement gives an empty table.
	 */
	public Hashtable<String, ColumnInfoList> getStatementMetadataWith(SqlStatement statement, PseudoColumnList context) throws Exception {
		if (statement != null) {
			Hashtable hashtable = new Hashtable();
			registerStatementTables(statement, hashtable, null, context);
			return hashtable;
		} else {
			return new Hashtable();
		}
	}

	@Override
	public QueryContext getQueryContext() {
		// Created lazily and kept. resetMetaCache drops it so that the next call builds a fresh
		// one, and releaseResources closes it.
		if (queryContext == null) {
			queryContext = new QueryContext(this);
		}
		return queryContext;
	}

	/**
	 * Drops the reference without closing it, so any cleanup the old context needs is left to its
	 * own lifetime.
	 */
	public void resetMetaCache() {
		queryContext = null;
	}

	@Override
	public List<String> listConnectionPropertyNames() {
		return getColumnNames((String) null);
	}

	/**
	 * Lists stored property keys. A null filter returns every key; otherwise a key is kept when it
	 * starts with the filter, ignoring case. The order follows Hashtable enumeration and is not
	 * sorted.
	 */
	@Override
	public List<String> getColumnNames(String namefilter) {
		List<String> result = new ArrayList<String>();
		Enumeration<String> keys = properties.keys();
		for ( ; keys.hasMoreElements() ; ) {
			String key = keys.nextElement();
			if (namefilter == null || key == null || StringUtil.startsWith(key, namefilter, true)) {
				result.add(key);
			}
		}
		return result;
	}

	@Override
	public void setConnectionProperty(String key, String value) {
		// once locked, only internal ("_") properties may still be changed
		if (this.isConnected() && key != null && !key.startsWith("_")) {
			// A rejected change is dropped silently, without an error or log entry.
			return;
		}
		setProperty(key, (Object)value);
	}

	/**
	 * Non-string values, such as a stored view store object, return null here. getPropertyValue
	 * returns them as objects.
	 */
	@Override
	public String getConnectionProperty(String key) {
		Object value = getPropertyValue(key);
		if (value instanceof String) {
			return (String)value;
		} else {
			return null;
		}
	}

	/**
	 * Differs from getConnectionProperty only in the lookup used: getRawProperty answers the
	 * virtual "_userconnection" key but not "_defaultlocation".
	 */
	public String getStringProperty(String name) {
		Object obj = getRawProperty(name);
		if (obj instanceof String) {
			return (String)obj;
		} else {
			return null;
		}
	}

	/**
	 * The name goes through normalizeKey before the lookup. When no stored key matches, only
	 * "_userconnection" is answered, with this connection's id.
	 */
	public Object getRawProperty(String name) {
		String key = StringUtil.normalizeKey(name);
		if (this.properties.containsKey(key)) {
			return properties.get(key);
		} else if (StringUtil.equalsIgnoreCase("_userconnection", name)) {
			return this.userConnectionId;
		} else {
			return null;
		}
	}

	public Object getPropertyValue(String key) {
		String fixedName = StringUtil.normalizeKey(key);
		if (this.properties.containsKey(fixedName)) {
			return this.properties.get(fixedName);
		} else if (StringUtil.equalsIgnoreCase("_userconnection", key)) {
			return userConnectionId;
		} else if (StringUtil.equalsIgnoreCase("_defaultlocation", key)) {
			String location = getConnectionProperty("Location");
			if (location != null && location.length() > 0) {
				if (location.startsWith("file://")) {
					location = StringUtil.fileUrlToPath(location);
				}
			} else {
				try {
					File parentFile = new File(this.getLocation());
					location = parentFile.getParent();
				} catch (Exception ex) {
				}
			}
			return location;
		}

		return null;
	}

	/**
	 * Uses the default both when the property is missing (as toBoolean decides) and when the
	 * conversion throws a RuntimeException.
	 */
	@Override
	public boolean getBooleanSetting(String name, boolean defaultValue) {
		boolean settingValue = defaultValue;
		try {
			settingValue = StringUtil.toBoolean(getConnectionProperty(name), defaultValue);
		} catch (RuntimeException ex) {
			return defaultValue;
		}
		return settingValue;
	}

	@Override
	public int getIntSetting(String name, int defaultValue) {
		int settingValue = defaultValue;
		try {
			settingValue = StringUtil.toInt(getConnectionProperty(name), defaultValue);
		} catch (RuntimeException ex) {
			return defaultValue;
		}
		return settingValue;
	}

	/**
	 * Same fallback rule as getIntSetting, with long conversion.
	 */
	public long getLongProperty(String name, long defaultValue) {
		long settingValue = defaultValue;
		try {
			settingValue = StringUtil.toLong(getConnectionProperty(name), defaultValue);
		} catch (RuntimeException ex) {
			return defaultValue;
		}
		return settingValue;
	}

	public void setReadOnly(boolean isReadonly) {
		this.readOnly = isReadonly;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	public void setLoggerContext(LoggerContext loggerContext) {
		this.loggerContext = loggerContext;
	}

	/**
	 * A FileLogger receives the handler directly. Otherwise, if already connected, logging is
	 * rebuilt so that initLogging can route entries to a SINKEVENT target. Before connect nothing
	 * else happens, because initialize calls initLogging itself.
	 */
	public void setSessionHandler(SessionHandler handler) throws Exception {
		this.sessionHandler = handler;

		if (logger instanceof FileLogger) {
			((FileLogger)logger).setSessionHandler(handler);
		} else if (connected) {
			initLogging();
		}
	}

	/**
	 * Adds the connection id, thread id and query id to the module before logging, and logs only
	 * when the logger accepts this verbosity for the module. Every exception is swallowed, so
	 * logging can never break a caller.
	 */
	@Override
	public void logMessage(int verbosity, ILogModule module, String message, Object... params) {
		try {
			ILogger logger = getLogger();
			if (logger != null) {
				if (logger.isEnabled(verbosity, module)) {
					if (module != null) {
						module = module.withConnId(userConnectionId).withThreadId(StringUtil.currentThreadId()).withQryId(queryId);
					}
					logger.log(verbosity, module, message, params);
				}
			}
		} catch (Exception exx) {
		}
	}

	@Override
	public String getName() {
		return this.queryId;
	}

	@Override
	public void setName(String name) {
		this.queryId = name;
	}

	/**
	 * Forwards to the primary data access and rethrows any failure as a CORE CodedException. The
	 * transaction and isolation methods below follow the same pattern.
	 */
	public boolean getAutoCommit() throws CodedException {
		IDataAccess access = getPrimaryDataAccess();

		try {
			return access.getAutoCommit();
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	public void setAutoCommit(boolean enabled) throws CodedException {
		IDataAccess conn = getPrimaryDataAccess();

		try {
			conn.setAutoCommit(enabled);
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	/**
	 * No transaction state is tracked here; the primary data access alone decides how begin,
	 * commit and rollback behave.
	 */
	public void beginTransaction() throws CodedException {
		IDataAccess conn = getPrimaryDataAccess();

		try {
			conn.beginTransaction();
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	public void commitTransaction() throws CodedException {
		IDataAccess conn = getPrimaryDataAccess();

		try {
			conn.commitTransaction();
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	public void rollbackTransaction() throws CodedException {
		IDataAccess conn = getPrimaryDataAccess();

		try {
			conn.rollbackTransaction();
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	public int getIsolationLevel() throws CodedException {
		IDataAccess conn = getPrimaryDataAccess();

		try {
			return conn.getIsolationLevel();
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	public void setIsolationLevel(int level) throws CodedException {
		IDataAccess conn = getPrimaryDataAccess();

		try {
			conn.setIsolationLevel(level);
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	public ConnectionConfig getOptions() {
		return this.connectionConfig;
	}

	/**
	 * Before connect, the dialect is resolved afresh on every call. After connect, the value
	 * stored by initialize is returned.
	 */
	public Dialect getDialect() {
		if (connected) {
			return this.dialect;
		}
		return this.resolveDialect();
	}

	/**
	 * Created on first use. A creation failure is only logged, so this method can return null and
	 * tries again on the next call.
	 */
	@Override
	public IDataAccess getPrimaryDataAccess() {
		if (dataAccess == null) {
			try {
				dataAccess = createDefaultDataAccess();
			} catch (Exception ex) {
				logMessage(1, LogCategory.infoConnect, StringUtil.getMessage(ex));
			}
		}
		return this.dataAccess;
	}

	/**
	 * The SupportEnhancedSQL property wins. The SupportEnhancedSql option supplies only its
	 * default, which is true when the option is unset.
	 */
	public IDataAccess createDefaultDataAccess() throws Exception {
		DataAccessOptions dataOptions;
		if (this.getBooleanSetting("supportenhancedsql", getBooleanOption(DbOptions.SupportEnhancedSql, true))) {
			dataOptions = DataAccessOptions.EnhancedQuery;
		} else {
			dataOptions = DataAccessOptions.Default;
		}

		return instantiateDataAccess(dataOptions);
	}

	/**
	 * Wraps the primary access in a new ViewsDataAccess on every call when user defined views
	 * apply. Unlike the AccessCache stacks, the wrapper is not cached.
	 */
	@Override
	public IDataAccess getSecondaryDataAccess() {
		IDataAccess dataAccess = getPrimaryDataAccess();
		if (!connectionConfig.isRawMetadata() && !StringUtil.isNullOrEmpty(getUserDefinedViewsPath())) {
			dataAccess = new ViewsDataAccess(this, dataAccess);
			if (this.getPropertyValue("UserDefinedViewsStore") != null) {
				Object source = getPropertyValue("UserDefinedViewsStore");
				((ViewsDataAccess)dataAccess).addViewSource(new ViewStoreSource(this, source));
			}

			((ViewsDataAccess)dataAccess).addViewSource(ViewFileSource.create(this, getUserDefinedViewsPath()));
		}
		return dataAccess;
	}

	/**
	 * A configured class is built reflectively. The first public one-argument constructor whose
	 * parameter is IDataConnection, or a type that directly implements IDataConnection or
	 * ConnectionBase, receives this connection; failing that, the no-argument constructor is used.
	 * With no configured class, the provider registry builds the access for the given options.
	 */
	public IDataAccess instantiateDataAccess(DataAccessOptions option) throws Exception {
		Class<?> implementation = getOptions().getDataAccessClass();
		if (implementation != null) {
			// prefer a constructor that takes this connection
			Constructor<?>[] constructors = implementation.getConstructors();
			for (Constructor<?> constructor : constructors) {
				Class<?>[] classes = constructor.getParameterTypes();
				if (classes.length == 1) {
					if (classes[0] == IDataConnection.class) {
						return (IDataAccess) constructor.newInstance(new Object [] {this});
					} else {
						// getInterfaces returns only the interfaces declared directly on the
						// parameter type, so a type that inherits IDataConnection through a
						// superclass is not matched.
						Class<?>[] interfaces = classes[0].getInterfaces();
						for (Class<?> toTest : interfaces) {
							if (toTest == IDataConnection.class) {
								return (IDataAccess) constructor.newInstance(new Object [] {this});
							} else if (toTest == ConnectionBase.class) {
								return (IDataAccess) constructor.newInstance(new Object [] {this});
							}
						}
					}
				}
			}

			return (IDataAccess) implementation.newInstance();
		}
		return ProviderRegistry.createDataAccess(this, option);
	}

	public String getUserConnectionId() {
		return this.userConnectionId;
	}

	/**
	 * Returns a child registry layered on this connection's registry, so functions registered on
	 * the connection stay visible to it.
	 */
	public FunctionRegistry newFunctionResolver() {
		return new FunctionRegistry(this, this.functionRegistry);
	}

	/**
	 * A null statement gets the shared registry. Otherwise forStatement returns a statement-scoped
	 * resolver.
	 */
	@Override
	public IFunctionResolver getFunctionResolver(SqlStatement stmt) {
		if (stmt == null) {
			return functionRegistry;
		} else {
			return functionRegistry.forStatement(stmt);
		}
	}

	/**
	 * Prefers the extension's backend mapper, which loadExtensions normally always sets. If that
	 * is null, a default descriptor bound to this connection is created. The result is cached
	 * until releaseResources.
	 */
	public DataTypeMapper getDataTypeMapper() {
		if (dataTypeMapper == null) {
			dataTypeMapper = (DataTypeMapper) getService(DataTypeMapper.class);
			if (dataTypeMapper == null) {
				dataTypeMapper = new DataTypeDescriptor();
				((DataTypeDescriptor)dataTypeMapper).setConnection(this);
			}
		}
		return dataTypeMapper;
	}

	/**
	 * Uses the configured table type extension, else a default one. The cached value is not
	 * cleared by releaseResources.
	 */
	public ITableTypeExtension getTableTypeExtension() {
		if (tableTypeExtension == null) {
			tableTypeExtension = (ITableTypeExtension) getService(ITableTypeExtension.class);
			if (tableTypeExtension == null) {
				tableTypeExtension = new DefaultTableTypeExtension();
			}
		}

		return tableTypeExtension;
	}

	/**
	 * When no real logger is set, a ConnectionLogger is built from the logger context if one was
	 * supplied, with its enabled flag taken from isLoggingEnabled. Without a context, the current
	 * value is returned as it is, possibly null.
	 */
	@Override
	public ILogger getLogger() {
		if (logger == null || logger == NullLogger.instance()) {
			if (loggerContext != null) {
				logger = new ConnectionLogger(loggerContext, isLoggingEnabled(), this.getUserConnectionId() == null ? "NO_ID" : this.getUserConnectionId());
			}
		}
		return logger;
	}

	public ConnectionStatistics getStatistics() {
		return this.statistics;
	}

	public void setLogger(ILogger logger) {
		this.logger = logger;
	}

	@Override
	public LocaleTypeConverter getTypeMapper() {
		// Built once, with the logger that is current at that moment. A logger set later does not
		// reach it. The same holds for the type converter and the services below.
		if (typeMapper == null) {
			typeMapper = LocaleTypeConverter.createTypeMapper(this);
			typeMapper.setOptions(this.connectionConfig.getTypeMappings());
			typeMapper.setLogger(getLogger());
		}
		return typeMapper;
	}

	@Override
	public LocaleTypeConverter getTypeConverter() {
		if (typeConverter == null) {
			typeConverter = LocaleTypeConverter.createTypeConverter(this);
			typeConverter.setOptions(connectionConfig.getTypeConversions());
			typeConverter.setLogger(getLogger());
		}
		return typeConverter;
	}

	/**
	 * A copy of LocaleTypeConverter.DEFAULT is made on first use and kept for this connection.
	 */
	@Override
	public LocaleTypeConverter getValueConverter() {
		if (valueConverter == null) {
			valueConverter = LocaleTypeConverter.DEFAULT.copy();
		}
		return valueConverter;
	}

	public ConnectionSource getHfcState() {
		return profile;
	}

	@Override
	public void registerFunction(IFunction func) {
		functionRegistry.register(func);
	}

	/**
	 * Creates a new evaluator on every call: the configured class when set, else
	 * PushdownEvaluator. QueryEngineMode=CaseSensitive wraps it in OdbcQueryEvaluation. The result
	 * is bound to this connection last.
	 */
	@Override
	public IQueryEvaluation getQueryEvaluation() throws Exception {
		Class impl = (Class) getDbOption(DbOptions.QueryEvaluation);
		IQueryEvaluation evaluation = impl == null ? null : (IQueryEvaluation) impl.newInstance();
		if (evaluation == null) {
			evaluation = new PushdownEvaluator();
		}

		if (getConnectionSettings().caseSensitive) {
			evaluation = new OdbcQueryEvaluation(evaluation);
		}

		evaluation.setConnection(this);
		return evaluation;
	}

	public ITransformEvents getTransformEvents() {
		return transformEvents;
	}

	public void setTransformEvents(ITransformEvents events) {
		this.transformEvents = events;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * Builds a "key=value;" string from string properties, skipping empty keys and values as well
	 * as underscore, provider, cache-key, URL and URI properties. The CacheKeyBuilder text over
	 * the same keys and values is appended at the end. Once the string is non-empty it is reused,
	 * and later property changes do not alter it.
	 */
	public String getConnectionString() throws CodedException {
		if (StringUtil.isNullOrEmpty(connectionString)) {
			CacheKeyBuilder additionalInfoBuilder = new CacheKeyBuilder();
			StringBuilder builder = new StringBuilder();
			Enumeration<String> keys = properties.keys();
			try {
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					if (StringUtil.isNullOrEmpty(key) || isUnderscoreProperty(key) || isProviderProperty(key) || isCacheKeyProperty2(key) || StringUtil.matchesKey(key, "URL") || StringUtil.matchesKey(key, "URI")) {
						continue;
					}

					Object property = this.properties.get(key);
					if (!(property instanceof String)) {
						continue;
					}
					if (StringUtil.isNullOrEmpty((String) property)) {
						continue;
					}
					// Example: properties user=a and timeout=30 give "user=a;timeout=30;" followed
					// by the builder text. The order follows Hashtable enumeration.
					builder.append(key).append("=").append((String)property).append(";");
					additionalInfoBuilder.append(key);
					additionalInfoBuilder.append((String)property);
				}
				connectionString = builder.append(additionalInfoBuilder.build()).toString();
			} catch (Exception ex) {
				throw ErrorFactory.wrap(ex, ErrorSource.CORE);
			}
		}
		return connectionString;
	}

	public void setConnectionHandler(ConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
	}

	public ConnectionHandler getConnectionHandler() {
		return connectionHandler;
	}

	/**
	 * Created lazily with the logger current at that time. releaseResources disposes it but keeps
	 * the reference.
	 */
	public ConnectionServices getServices() {
		if (services == null) {
			services = new ConnectionServices(getLogger());
		}
		return services;
	}

	public void setServices(ConnectionServices services) {
		this.services = services;
	}

	@Override
	public SourceDataTimeFormats getTimeFormats() {
		// Both date-time formats read the same SourceDatetimeStringFormat option and differ only
		// in their defaults. The date and time formats default to null. The object is built once
		// and cached.
		if (timeFormats == null) {
			String dateTimeFormat         = getStringOption(DbOptions.SourceDatetimeStringFormat, QueryParameter.DEFAULTDATETIMEFORMATS.DateTimeFormat);
			String dateTimeFormatForQuery = getStringOption(DbOptions.SourceDatetimeStringFormat, QueryParameter.DEFAULTDATETIMEFORMATS.DateTimeFormatForQueryParameter);
			String dateFormat             = getStringOption(DbOptions.SourceDateStringFormat, (String)null);
			String timeFormat             = getStringOption(DbOptions.SourceTimeStringFormat, (String)null);

			timeFormats = new SourceDataTimeFormats(dateTimeFormat, dateTimeFormatForQuery, dateFormat, timeFormat);
		}
		return timeFormats;
	}

	/*
	 * Created once and reused for all later calls.
	 */
	@Override
	public FormulaEvaluationContext getEvaluationContext() {
		if(evaluationContext == null) {
			evaluationContext = new StatementEvaluationContext(this, null, null);
		}
		return evaluationContext;
	}

	/**
	 * Builds a new NormalizationOption from the option's string array on every call.
	 */
	@Override
	public NormalizationOption getNormalizationOption() {
		return NormalizationOption.buildNormalizationOption((String[])getDbOption(DbOptions.NormalizationOptions));
	}

	@Override
	public FormulaConverter getFormulaConverter() {
		return ExpressionConverter.instance;
	}

	/**
	 * Fire off the call to force load the settings, and return a reference
	 * to the settings bundle.
	 *
	 * @return the connection settings
	 */
	ConnectionSettings getConnectionSettings()
	{
		connectionSettings.load(this);
		return connectionSettings;
	}

	@Override
	public QueryCacheConfig getQueryCacheConfig() {
		return queryCacheConfig;
	}

	/**
	 * Starts from a clone of the SQLite options, so the shared template is never altered. When
	 * both quote options are set, for example "[" and "]", the identifier pattern becomes "[%s]".
	 * When only one of them is set, the SQLite pattern is kept.
	 */
	public RebuildOptions getRebuildOptions() {
		if (rebuildOptions == null) {
			rebuildOptions = RebuildOptions.SQLite.clone(); //start from sqlite, but allow the others to override

			String openQuote = getStringOption(DbOptions.IdentifierOpenQuote, (String)null);
			String closeQuote = getStringOption(DbOptions.IdentifierCloseQuote, (String)null);
			if(openQuote != null && closeQuote != null) {
				rebuildOptions.setIdentifierQuotePattern(openQuote + "%s" + closeQuote);
			}
		}
		return rebuildOptions;
	}

	/**
	 * Parses the Timeout property as an int. A missing or non-numeric value keeps 15, and no range
	 * check is applied.
	 */
	public int getTimeout()
	{
		int timeout = 15;
		try {
			timeout = Integer.parseInt(getStringProperty("Timeout"));
		} catch (Exception e) {
			// ignore
		}
		return timeout;
	}

	/**
	 * An empty Location gives "". A value that isUrl accepts is returned as it is. Otherwise a
	 * file-scheme value is turned into a path and normalized, and a null normalized path becomes
	 * "".
	 */
	public String getLocation()
	{
		String connectionProperty = this.getConnectionProperty("Location");
		if (StringUtils.isNullOrEmpty(connectionProperty))
			return "";
		else {
			if (StringUtils.isUrl(connectionProperty))
				return connectionProperty;
		}

		if (StringUtils.equalsIgnoreCase("file", StringUtils.getScheme(connectionProperty)))
			connectionProperty = StringUtils.fileUrlToPath(connectionProperty);

		String path = StringUtils.normalizePath(connectionProperty);
		if (path == null) {
			path = "";
		}

		return path;
	}

	/**
	 * Returns the path of the user defined views file.
	 *
	 * @return the path of the user defined views file, or null if none is known
	 */
	public String getUserDefinedViewsPath()
	{
		// A non-null path is cached in userDefinedViewsPath. A null result is recomputed on every call.
		if (userDefinedViewsPath == null) {
			userDefinedViewsPath = getConnectionProperty("UserDefinedViews");
			if (StringUtils.isNullOrEmpty(userDefinedViewsPath)) {
				String location = getLocation();
				if (StringUtils.isNullOrEmpty(location)) {
					userDefinedViewsPath = null;
				} else {
					userDefinedViewsPath = StringUtils.combine(location, "UserDefinedViews.json");
				}
			}
		}
		return userDefinedViewsPath;
	}

	/**
	 * Returns the parsed QueryPassthrough setting, whose property name the
	 * QueryPassthroughAlternativeName option may change; false when unset or unparsable.
	 * getLogger, getSqlKeywords and validatePassthroughSettings depend on it.
	 */
	public boolean isLoggingEnabled() {
		connectionSettings.load(this);
		boolean logging;
		if (connectionSettings.queryPassthrough != null) {
			logging = connectionSettings.queryPassthrough;
		} else{
			logging = false;
		}

		return logging;
	}

	/**
	 * Returns the verbosity level.
	 *
	 * @return the verbosity level.
	 */
	public int getVerbosity() {
		// Any exception while resolving falls back to 1, the lowest level in the clamped range.
		try {
			return this.resolveVerbosity(false);
		}
		catch (Exception ce) {
			return 1;
		}
	}

	/**
	 * The result is cached in connectionSettings.columnSizeOverride. load and reset do not touch
	 * that field, so the value is computed once per connection. The LOG_VERBOSITY_KEY environment
	 * variable wins over the Verbosity property. With validate true, a non-numeric value throws
	 * 327683. Otherwise the value is clamped to 1..5: "9" becomes 5, "0" becomes 1, and empty
	 * becomes 1.
	 */
	private int resolveVerbosity(boolean validate) throws Exception
	{
		if (connectionSettings.columnSizeOverride == null) {
			String verbosityString = StatementSupport.getVariable(LOG_VERBOSITY_KEY, (String)null, (ILogger)null);
			if(StringUtils.isNullOrEmpty(verbosityString)) {
				verbosityString = getConnectionProperty("Verbosity");
			}
			if (validate && !((StringUtils.isNullOrEmpty(verbosityString) || StringUtils.isNumeric(verbosityString)))) {
				throw DriverExceptionFactory.createErrorWithCode(ErrorSource.CORE, 327683, "Invalid Verbosity value: {0}, acceptable values for Verbosity are 1,2,3,4,5", new Object[] {verbosityString});
			} else {
				connectionSettings.columnSizeOverride = Math.min(Math.max(StringUtils.toInt(verbosityString, 1), 1), 5);
			}
		}
		return connectionSettings.columnSizeOverride;
	}

	/**
	 * Returns the parsed offline setting, false when unset. open() passes it to initialize as the
	 * minimal flag.
	 */
	public boolean isDebugEnabled()
	{
		connectionSettings.load(this);
		boolean debugEnabled;
		if (connectionSettings.offline != null)
			debugEnabled = connectionSettings.offline;
		else {
			debugEnabled = false;
		}
		return debugEnabled;
	}

	@Override
	public ConnectionCapabilities getCapabilities() {
		return new ConnectionCapabilities(this);
	}

	/**
	 * Maps a requested interface to the matching Extensions field. Returns null when extensions
	 * are not loaded yet or the type is not one of the eight handled here. The customized
	 * capabilities provider is not served through this method.
	 */
	@Override
	public Object getService(Class serviceType) {
		if(extensions == null) {
			return null;
		}
		if(serviceType == IDataTypeExtension.class) {
			return this.extensions.dataTypeExtension;
		}
		if(serviceType == IProviderOptionsExtension.class) {
			return this.extensions.providerOptions;
		}
		if(serviceType == IFunctionResolver.class) {
			return this.extensions.functionResolver;
		}
		if(serviceType == BulkColumnProvider.class) {
			return this.extensions.bulkInfoColumns;
		}
		if(serviceType == ITableTypeExtension.class) {
			return this.extensions.tableTypeExtension;
		}
		if(serviceType == ColumnResolver.class) {
			return this.extensions.updateKeyProvider;
		}
		if(serviceType == DeleteKeyProvider.class) {
			return this.extensions.deleteKeyProvider;
		}
		if(serviceType == DataTypeMapper.class) {
			return this.extensions.backend;
		}
		return null;
	}

	//----------------------------------------------------------------------------------------------
	// Interfaces
	//----------------------------------------------------------------------------------------------

	@Override
	public void connect() throws Exception {
		// Only announces the start to the metadata listeners. The provider connection itself is
		// opened by connectDataAccess during initialize.
		MetadataCacheListener metadataListener = getListener();
		if (metadataListener != null) {
			metadataListener.onStart();
		}
	}

	/**
	 * An empty catalog or schema falls back to the connection's current one before the table is
	 * announced through onTable. Without listeners nothing happens.
	 */
	@Override
	public void sendRequest(String catalog, String schema, String table) throws Exception {
		if(StringUtils.isNullOrEmpty(catalog))
			catalog = getCatalogName();
		if(StringUtils.isNullOrEmpty(schema))
			schema = getSchemaName();

		MetadataCacheListener metadataListener = getListener();
		if (metadataListener != null) {
			metadataListener.onTable(SqlTable.createBuilder(catalog, schema, table).build());
		}
	}

	/**
	 *
	 * Searches for any MetadataListeners that should receive the column information
	 * and wraps them in a composite if there is at least one.
	 */
	public MetadataCacheListener getListener() throws Exception {
		// The chain is walked through getNext until null. An object that is a ListenerSource
		// contributes the listener it supplies rather than itself, even if it is also a
		// MetadataCacheListener.
		IDataAccess cursor = getReadOnlyDataAccess();
		List<MetadataCacheListener> listeners = new ArrayList<>();
		while(cursor != null) {
			if(cursor instanceof ListenerSource) {
				listeners.add(((ListenerSource)cursor).getMetadataListener());
			} else if (cursor instanceof MetadataCacheListener) {
				listeners.add((MetadataCacheListener)cursor);
			}
			cursor = cursor.getNext();
		}
		if(listeners.size() == 0) {
			return null;
		}
		return new CompositeListener(listeners);
	}

	/**
	 * These accessors return null both when extensions are not loaded and when the particular
	 * extension is absent.
	 */
	public IDataTypeExtension getDataTypeExtension() {
		return this.extensions == null ? null : this.extensions.dataTypeExtension;
	}

	public IProviderOptionsExtension getProviderOptionsExtension() {
		return this.extensions == null ? null : this.extensions.providerOptions;
	}

	public IFunctionResolver getFunctionResolverExtension() {
		return this.extensions == null ? null : this.extensions.functionResolver;
	}

	public BulkColumnProvider getBulkColumnProvider() {
		return this.extensions == null ? null : this.extensions.bulkInfoColumns;
	}

	/**
	 * The customized capabilities are reachable only through this accessor. getBulkOperationTypes
	 * uses them to decide bulk support per table.
	 */
	public BulkOperationProvider getCustomCapabilities() {
		return this.extensions == null ? null : this.extensions.customCapabilities;
	}


	/**
	 * Returns a filesystem path. With multiple schemas, or when the schema is null, the fixed
	 * default name or CustomizedDefaultSchemaName (ignoring case), the result is the Location path
	 * itself. Otherwise it is Location joined with the schema name through joinPath.
	 */
	public String getDefaultSchema()
	{
		if (this.getBooleanOption(DbOptions.SupportsMultipleSchemas)) {
			return this.getLocation();
		} else {
			String schemaName = this.getSchemaName();
			if (schemaName == null || StringUtils.equalsIgnoreCase(schemaName, "JDBCODBC") || StringUtils.equalsIgnoreCase(schemaName, this.getConnectionProperty("CustomizedDefaultSchemaName"))) {
				return this.getLocation();
			} else {
				return StringUtils.joinPath(this.getLocation(), schemaName);
			}
		}
	}

	/**
	 * Empty unless AllowMultipleSchemas. Uses the schema property, else the profile property. A
	 * profile value ending in ".apip" (any case) is cut to its file name without that extension,
	 * so "/p/Sales.apip" gives "Sales".
	 */
	String getSchemaSetting()
	{
		if (!this.getBooleanOption(DbOptions.AllowMultipleSchemas)) {
			return "";
		} else {
			String schemaSetting = this.getConnectionProperty("schema");
			if (schemaSetting == null || schemaSetting.length() <= 0) {
				schemaSetting = this.getConnectionProperty("profile");
				if (StringUtils.endsWith(schemaSetting, ".apip", true)) {
					try {
						schemaSetting = StringUtils.replace(StringUtils.getFileName(schemaSetting), ".apip", "");
					}
					catch (Exception ce) {
						// keep the profile value as it is
					}
				}
			}
			return schemaSetting;
		}
	}

	/**
	 * Returns the server schema name.
	 *
	 * @return the server schema name.
	 */
	String getServerSchema()
	{
		// Returns the resolved log file path from the settings, or "" when none is set.
		// initLogging and parseProviderPermissions use it as the log target.
		connectionSettings.load(this);
		if (connectionSettings.logFile != null)
			return connectionSettings.logFile;
		else {
			return "";
		}
	}

	/**
	 * Returns the server's version string.
	 *
	 * @return the server's version string.
	 */
	public String getServerVersion()
	{
		// Returns the Logmodules property captured by the settings, or "" when it is empty.
		// initLogging hands it to the logger as its module list.
		connectionSettings.load(this);
		if (!StringUtils.isNullOrEmpty(connectionSettings.logModules))
			return connectionSettings.logModules;
		else {
			return "";
		}
	}

	/**
	 * Returns a value indicating whether identifiers should be upper-cased.
	 *
	 * @return true if identifiers should be upper-cased; otherwise false.
	 */
	public boolean isUpperCaseIdentifiers()
	{
		// Reads the property directly on each call rather than through ConnectionSettings, so it
		// works before the settings are loaded.
		return this.getBooleanSetting("UpperCaseIdentifiers", false);
	}

	/**
	 * Loads user settings from the properties.
	 */
	void loadSettingsFromProperties() throws Exception {
		// Expands three nested settings strings into top-level properties in the order other,
		// applicationsettings, profilesettings, so a later string overwrites keys set by an
		// earlier one. Each stored value must be a String, or the cast throws.
		if (properties.containsKey("other")) {
			loadSettings((String)properties.get("other"));
		}

		if (properties.containsKey("applicationsettings")) {
			loadSettings((String)properties.get("applicationsettings"));
		}

		if (properties.containsKey("profilesettings")) {
			loadSettings((String)properties.get("profilesettings"));
		}
	}

	/**
	 * Loads user settings from the settings string.
	 *
	 * @param settingsString Connection property settings.
	 */
	void loadSettings(String settingsString) throws Exception {
		// Each parsed setting goes through setProperty, so its key is normalized and the settings
		// cache reset like any other property.
		for (Setting e : StatementSupport.parseSettings(settingsString)) {
			this.setProperty(e.name, (Object) e.getValue());
		}
	}

	/**
	 * Returns the connection instance ID.
	 *
	 * @return The connection instance ID.
	 */
	String getConnectionId() {
		return instanceId;
	}

	public void logEnvironmentVariable(String name)
	{
		// Logs "name=value" at verbosity 1 only when the environment variable or system setting is
		// set.
		String v = StatementSupport.getVariable(name, (String)null, (ILogger)null);
		if (!StringUtils.isNullOrEmpty(v)) {
			this.logMessage(1, LogCategory.infoConnect, MessageFormatter.format("Environment Variable: {0}={1}", name, v));
		}

	}

	/**
	 * Flags 8193 are SORT_KEYS | SKIP_NON_STRING: every string property, sorted by key, with
	 * nothing masked or excluded. getDatabaseInfo parses this text into a CacheConfig.
	 */
	@Override
	public String getVersionString() {
		ConnectionStringBuilder builder = new ConnectionStringBuilder(this);
		builder.setFlags(8193);
		return builder.build();
	}

	public String getLogConnectionString()
	{
		return buildLogString((String)null);
	}

	/**
	 * HideConnectionStringInLog replaces everything with a fixed marker. Otherwise the base flags
	 * 8449 are SORT_KEYS | EXCLUDE_UNDERSCORE | SKIP_NON_STRING.
	 * MaskSensitiveConnectionProperties, true by default, adds masking of internal and reserved
	 * values and drops OEM-key and hidden properties. A given connStr is parsed and rendered in
	 * place of this connection's properties.
	 */
	public String buildLogString(String connStr)
	{
		if (this.getBooleanSetting("HideConnectionStringInLog", false)) {
			return "***connection string masked***";
		} else {
			boolean maskSensitive = this.getBooleanSetting("MaskSensitiveConnectionProperties", true);
			int options = 8449;
			if (maskSensitive) {
				options |= 0x20 | 0x10 | 0x400 | 0x1000;
			}

			ConnectionStringBuilder builder;
			if (connStr == null) {
				builder = new ConnectionStringBuilder(this);
			} else {
				builder = new ConnectionStringBuilder(this, connStr);
			}

			builder.setFlags(options);
			return builder.build();
		}
	}

	/**
	 * Flags 2817 are SORT_KEYS | EXCLUDE_UNDERSCORE | EXCLUDE_CACHE_KEY | EXCLUDE_PROVIDER, with
	 * no masking. Without SKIP_NON_STRING, object values appear as their hash code. When
	 * initiateoauth is OFF, each provider property is added as a key filter, so those excluded
	 * properties are still written once through the filter path in build().
	 */
	public String getOAuthLogString()
	{
		ConnectionStringBuilder builder = new ConnectionStringBuilder(this);
		builder.setFlags(2817);
		if (StringUtils.equalsIgnoreCase("OFF", this.getConnectionProperty("initiateoauth"))) {
			String[] appProperties = DriverConfig.getExtraProperties();
			for (String appProperty : appProperties) {
				builder.addKeyFilter(appProperty);
			}
		}
		return builder.build();
	}
	//----------------------------------------------------------------------------------------------
	// Internal
	//----------------------------------------------------------------------------------------------

	public String getSessionId() throws CodedException {
		return getUserConnectionId();
	}

	/**
	 * Adds no filtering of its own; the caller's options and types go straight to queryTables.
	 */
	TableInfoList buildTableList(String owner, String schema, String table, String[] tableTypes, TableListOptions options) throws CodedException {
		try {
			TableInfoList tableInfos = new TableInfoList();
			// Any failure, including from queryTables, is rethrown as a metadata-source
			// CodedException.
			tableInfos.add(queryTables(owner, schema, table, tableTypes, options));
			return tableInfos;
		} catch (Exception e) {
			throw ErrorFactory.wrap(e, ErrorSource.METADATA);
		}
	}

	/**
	 * Concatenates tables and then views for the same pattern, with updatable and
	 * includeDescriptions set in the options. A failure in either call fails the whole result.
	 */
	public TableInfoList getTablesAndViews(String owner, String schema, String table, boolean updatable) throws CodedException {
		TableListOptions options = new TableListOptions();
		options.allSchemas = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
		options.updatable = updatable;
		options.includeHiddenTables = false;
		options.includeDescriptions = true;
		try {
			TableInfoList tableInfos = new TableInfoList();
			tableInfos.add(getTableInfos(owner, schema, table, options));
			tableInfos.add(getViewInfos(owner, schema, table, options));
			return tableInfos;
		} catch (Exception e) {
			throw ErrorFactory.wrap(e, ErrorSource.METADATA);
		}
	}

	/**
	 * A null type array means tables only. Otherwise the presence of "TABLE" and "VIEW" in the
	 * array decides which of the two lists is fetched, and other type names select nothing.
	 */
	TableInfoList buildTableListByType(String owner, String schema, String table, String[] tableTypes, TableListOptions options) throws CodedException {
		boolean includeTables = true;
		boolean includeViews = false;
		if (tableTypes != null) {
			includeTables = (StringUtils.indexOf(tableTypes, "TABLE") > -1);
			includeViews = (StringUtils.indexOf(tableTypes, "VIEW") > -1);
		}

		try {
			TableInfoList tableInfos = new TableInfoList();
			if (includeTables) {
				tableInfos.add(getTableInfos(owner, schema, table, options));
			}
			if (includeViews) {
				tableInfos.add(getViewInfos(owner, schema, table, options));
			}
			return tableInfos;
		} catch (Exception e) {
			throw ErrorFactory.wrap(e, ErrorSource.METADATA);
		}
	}

	// Options
	@Override
	public Object getDbOption(DbOptions key){

		// A loaded provider options extension answers every option, even with null. Only when no
		// such extension is loaded is the global ConfigHolder consulted.
		if(this.extensions != null && this.extensions.providerOptions != null){
			return this.extensions.providerOptions.getConfig(key);
		}
		return ConfigHolder.instance.getConfigAsObject(key);
	}

	public String getStringOption(DbOptions key) {
		return getStringOption(key, "");
	}

	/**
	 * A String[] option is joined with commas, so {"a","b"} gives "a,b". Any other type, including
	 * null, gives the default.
	 */
	@Override
	public String getStringOption(DbOptions key, String defaultValue){
		Object retorno = getDbOption(key);

		if( retorno instanceof String){
			return (String)retorno;
		}
		if(retorno instanceof String[]){
			return StringUtils.join(",", (String[])retorno, true);
		}
		return defaultValue;
	}

	public String[] getStringArrayOption(DbOptions key) {
		return getStringArrayOption(key, new String[0]);
	}

	/**
	 * Only a String[] counts. A plain String option, such as "a,b", returns the default rather
	 * than being split.
	 */
	@Override
	public String[] getStringArrayOption(DbOptions key, String[] defaultValue) {
		Object retorno = getDbOption(key);
		if(retorno instanceof String[]) {
			return (String[])retorno;
		}
		return defaultValue;
	}

	public boolean getBooleanOption(DbOptions key){
		return getBooleanOption(key, false);
	}

	/**
	 * Only a Boolean counts. A String option "true" returns the default.
	 */
	@Override
	public boolean getBooleanOption(DbOptions key, boolean defaultValue){
		Object retorno = getDbOption(key);

		if( retorno instanceof Boolean){
			return (boolean)retorno;
		}
		return defaultValue;
	}


	public int getIntOption(DbOptions key) {
		return getIntOption(key, -1);
	}

	@Override
	public int getIntOption(DbOptions key, int defaultValue){
		Object retorno = getDbOption(key);

		if( retorno instanceof Integer){
			return (int)retorno;
		}
		return defaultValue;
	}

	@Override
	public Object getOptionValue(DbOptions db){
		return getDbOption(db);
	}

	/**
	 * Unlike the typed getters, any non-null value of any type is returned as it is.
	 */
	public Object getOptionOrDefault(DbOptions key, Object defaultValue){
		Object retorno = getDbOption(key);
		if( retorno == null){
			return defaultValue;
		}
		return retorno;
	}

	/**
	 * These three methods delegate to the connection handler when one is set and return null
	 * without one.
	 */
	public java.util.Hashtable<String, String> getTableNames() throws Exception
	{
		if (connectionHandler != null) {
			return connectionHandler.getTableNames();
		}
		return null;
	}

	public List<String> getTableTypes() throws Exception {
		if (connectionHandler != null) {
			return connectionHandler.getTableTypes();
		}
		return null;
	}

	public String getConnectionString(boolean includePassword) throws Exception
	{
		if (connectionHandler != null) {
			return connectionHandler.getConnectionString(includePassword);
		}
		return null;
	}

	@Override
	public boolean isSupported(String OP){
		// The map is filled in a local variable and assigned to supportedCapabilities only once complete, so a
		// reader never sees a partly built map. The second null check inside the lock stops two
		// threads that both saw null from building it twice. The cache is static, so every
		// connection shares the capability list read on first use.
		if(supportedCapabilities == null) {
			synchronized (BLOB_LOCK) {
				if(supportedCapabilities == null) {
					HashMap<String, Boolean> cache = new HashMap<String, Boolean>();
					String[] split = StringUtils.tokenize(DriverConfig.getCapabilities(), ",");
					if(split != null){
						for(String op : split){
							cache.put(op, true);
						}
					}
					supportedCapabilities = cache;
				}
			}
		}
		return supportedCapabilities.containsKey(OP);
	}

	/**
	 * Looks the operator up in the driver's operator list on every call, with no caching, unlike
	 * isSupported.
	 */
	public boolean isFeatureEnabled(String OP){
		return StringUtils.indexOf(DriverConfig.getOperators(), OP) > -1;
	}

	@Override
	public JdbcConnection getSession()
	{
		return this;
	}


	/************************************************************
	 * BatchFactory
	 *************************************************************/
	public IBatchOperationMgr createBatchManager(SqlStatement statement) throws CodedException
	{

		// Logs the operation kind first. logEvent goes through StatementSupport and can throw,
		// which aborts before any manager is created.
		if (statement instanceof SqlInsertStatement)
			logEvent(2, "INSERT");
		else if (statement instanceof SqlUpdateStatement)
			logEvent(4, "UPDATE");
		else if (statement instanceof SqlDeleteStatement)
			logEvent(16, "DELETE");
		else if (statement instanceof SqlUpsertStatement)
			logEvent(8, "UPSERT");

		IBatchOperationMgr batchOperation;
		// BatchOperationMode General always selects the general manager. Otherwise a bulk manager
		// is chosen only when the statement's own kind has its BULK_ entry: an insert with
		// {"BULK_INSERT"} gets BulkBatchManager, but an update with the same list gets
		// DefaultBatchManager.
		if(StringUtils.equalsIgnoreCase("General", this.getStringOption(DbOptions.BatchOperationMode))) {
			batchOperation =  new GeneralBatchManager(this);
		} else {

			int bulkImplementationFlags = 0;

			String[] splits = this.getBulkOperationTypes(statement);

			if (splits != null && splits.length > 0) {
				if (statement instanceof SqlInsertStatement) {
					if (StringUtils.contains(splits, "BULK_INSERT")) {
						bulkImplementationFlags = 1;
					}
				} else if (statement instanceof SqlUpdateStatement) {
					if (StringUtils.contains(splits, "BULK_UPDATE")) {
						bulkImplementationFlags = 1;
					}
				} else if (statement instanceof SqlDeleteStatement) {
					if (StringUtils.contains(splits, "BULK_DELETE")) {
						bulkImplementationFlags = 1;
					}
				} else if (statement instanceof SqlUpsertStatement) {
					if (StringUtils.contains(splits, "BULK_UPSERT")) {
						bulkImplementationFlags = 1;
					}
				}
			}
			if (bulkImplementationFlags != 0) {
				batchOperation = new BulkBatchManager(this);
			} else {
				batchOperation = new DefaultBatchManager(this);
			}
		}

		// Configurable managers receive null-handling flags for option keys 1 and 2 from
		// BatchUpdateGuard, whichever manager type was chosen.
		if (batchOperation instanceof ConfigurableBatchManager) {
			((ConfigurableBatchManager)batchOperation).setOption(1, BatchUpdateGuard.getNullHandlingFlags(this, 1));
			((ConfigurableBatchManager)batchOperation).setOption(2, BatchUpdateGuard.getNullHandlingFlags(this, 2));
		}
		return batchOperation;
	}

	public String[] getBulkOperationTypes(SqlStatement statement) {
		String[] bulkOperations = null;
		BulkOperationProvider capabilities = this.getCustomCapabilities();
		if (capabilities != null) {
			// With customized capabilities, a statement or table that is missing gives null, which leads to the
			// default manager.
			if (statement == null || statement.getTable() == null) {
				return null;
			}

			// A missing catalog or schema on the table is filled from the connection property
			// named by the CatalogProperty or SchemaProperty option, when that option is set.
			SqlTable table = statement.getTable();
			String catalog = table.getCatalog();
			if (StringUtils.isNullOrEmpty(catalog)) {
				String catalogProperty = getStringOption(DbOptions.CatalogProperty, (String) null);
				if (!StringUtils.isNullOrEmpty(catalogProperty)) {
					catalog = this.getConnectionProperty(catalogProperty);
				}
			}

			String schema = table.getSchema();
			if (StringUtils.isNullOrEmpty(schema)) {
				String schemaProperty = this.getStringOption(DbOptions.SchemaProperty, (String)null);
				if (!StringUtils.isNullOrEmpty(schemaProperty)) {
					schema = this.getConnectionProperty(schemaProperty);
				}
			}

			// A StatementBulkCapabilities provider also sees the statement and the connection;
			// plain providers see only the table identity.
			if(capabilities instanceof StatementBulkCapabilities) {
				bulkOperations = ((StatementBulkCapabilities)capabilities).getBulkOperationsForStatement(this, statement, catalog, schema, table.getName());
			} else {
				bulkOperations = capabilities.getBulkOperations(catalog, schema, table.getName());
			}
		} else {
			// Without them, bulk operations come from the driver capability list. The result
			// is then the same for every table.
			ArrayList<String> list = new ArrayList<>();
			if (this.isSupported("bulkinsert")) {
				list.add("BULK_INSERT");
			}

			if (this.isSupported("bulkupdate")) {
				list.add("BULK_UPDATE");
			}

			if (this.isSupported("bulkdelete")) {
				list.add("BULK_DELETE");
			}

			if (this.isSupported("bulkupsert")) {
				list.add("BULK_UPSERT");
			}
			bulkOperations = list.toArray(new String[list.size()]);
		}
		return bulkOperations;
	}

	/**
	 * Returns the permission mask from parseProviderPermissions. It is -1 before initialize and
	 * after releaseResources.
	 */
	public int getConnectionMode() {
		return connectionId;
	}

	public boolean isOperationAllowed(int operation) {
		return StatementSupport.isOperationAllowed(this, operation);
	}

	public void checkPermission(String key, String value) throws CodedException {
		StatementSupport.checkPermission((ConnectionBase) this, key, value);
	}

	public void logEvent(int operation, String name) throws DriverException {
		StatementSupport.logEvent(this, operation, name);
	}

	/**
	 * Parsed once from PseudoColumns. releaseResources clears it, so a reopened connection parses
	 * again.
	 */
	public PseudoColumnList getPseudoColumns() throws Exception {
		if (pseudoColumns == null) {
			pseudoColumns = PseudoColumnList.parse(getConnectionProperty("PseudoColumns"));
		}
		return pseudoColumns;
	}

	/**
	 * The listener receives every fireEvent call; null turns forwarding off.
	 */
	public void setMetadataProvider(ConnectionEventListener eventListener) {
		this.eventListener = eventListener;
	}

	@Override
	public void fireEvent(String name, int code, String detail, boolean flag) {
		if (eventListener != null) {
			eventListener.fireEvent(name, code, detail, flag);
		}
	}

	public ValueMode getEmptyValueMode() {
		return emptyValueMode;
	}

	public ValueMode getAccessMode() {
		return accessMode;
	}

	/**
	 * True when the schema equals the user views schema name (UserViewsSchemaName or a fixed
	 * default) ignoring case, and the catalog is null or equals the default catalog name. Both
	 * names are cached after the first call. queryTables and getFilteredColumnInfos use the answer
	 * to decide whether the views layer is included.
	 */
	boolean isUserViewsSchema(String catalog, String schema) {
		if (StringUtils.isNullOrEmpty(defaultCatalogName)) {
			defaultCatalogName = getConnectionProperty("CustomizedDefaultCatalogName");
			if (StringUtils.isNullOrEmpty(defaultCatalogName)) {
				defaultCatalogName = "Acme";
			}
		}
		if (StringUtils.isNullOrEmpty(userViewsSchemaName)) {
			userViewsSchemaName = getConnectionProperty("UserViewsSchemaName");
			if (StringUtils.isNullOrEmpty(userViewsSchemaName)) {
				userViewsSchemaName = "UserViews";
			}
		}
		return (catalog == null || StringUtils.equalsIgnoreCase(catalog, defaultCatalogName)) && StringUtils.equalsIgnoreCase(schema, userViewsSchemaName);
	}

	/**
	 * The built-in list is used unless isLoggingEnabled is true; in that case the SQLKeywords
	 * option is read with the built-in list as its default.
	 */
	String getSqlKeywords() {
		String keywords = "ALTER, AND, ANY, ASC, AUTO_INCREMENT, AUTOINCREMENT, BETWEEN, BY, CACHE, CALL, CASE, CHECKCACHE, CREATE, COLLATE, COMMIT, CONSTRAINT, CROSS, CURRENT, CURRENT_DATE, CURRENT_TIMESTAMP, CURRENT_TIME, DEFAULT, DELETE, DESC, DISTINCT, DROP, EACH, ELSE, END, EXCEPT, EXISTS, FIRST, FOLLOWING, FROM, FALSE, GETDELETED, GROUP, HAVING, IF, INNER, INSERT, INTERSECT, IS, IN, INNER, INTERSECT, INTERVAL, INTO, JOIN, KILL, LAST, LIMIT, LIKE, LOADMEMORYQUERY, MERGE, METAQUERY, MINUS, NOT, NATURAL, NULL, NULLS, ON, OFFSET, OR, ORDER, OUTER, OUTPUT, OVER, PARTITION, PRECEDING, PRIMARY, RANGE, REPLICATE, RESET, ROWS, SELECT, SOME, THEN, TRUE, UNBOUNDED, UNION, UNIQUE, UPSERT, VALUES, WHEN, WHERE, WITH";
		if (isLoggingEnabled()) {
			keywords = ConfigHolder.instance.getConfigAsString(DbOptions.SQLKeywords, keywords);
		}
		return keywords;
	}

	/**
	 * Works only with ShowAPICallColumn. The columns come from the sys_extensionColumns.rsd script
	 * and are cached after the first non-empty read. A missing script or an empty column list
	 * leaves null, so the lookup repeats on each call.
	 */
	public ColumnInfoList getApiCallColumns() throws Exception {
		if (getBooleanSetting("ShowAPICallColumn", false) && apiCallColumn == null) {
			ScriptStore planner = getScriptStore();
			ScriptFile script = planner.findScript("sys_extensionColumns.rsd");
			if (script != null) {
				List columns = planner.readColumns(script);
				if (columns.size() > 0) {
					apiCallColumn = ColumnSetFactory.create(columns, this);
				}
			}
		}
		return apiCallColumn;
	}

  /**
   * Requests columns with fromCache false and passes reset and tableValuedOnly through to
   * getColumnInfos. Errors come back as METADATA CodedExceptions built by ErrorBuilder.
   */
  public ColumnInfoList getTableMetadata(
      String catalog, String schema, String tableName, boolean reset, boolean tableValuedOnly)
      throws CodedException {
    ColumnListOptions options = new ColumnListOptions();
    options.fromCache = false;
    options.reset = reset;
    options.tableValuedOnly = tableValuedOnly;
    try {
      return new ColumnInfoList(getColumnInfos(catalog, schema, tableName, options));
    } catch (Exception e) {
      throw ErrorBuilder.wrap(e, ErrorSource.METADATA);
    }
  }

  /**
   * Requests procedures with fromCache false, the given reset flag, and sorting according to the
   * global SortProcedures option, true by default.
   */
  public ProcedureList getProcedureList(
      String catalog, String schema, String procedureName, boolean reset) throws CodedException {
    ProcedureListOptions options = new ProcedureListOptions();
    options.fromCache = false;
    options.reset = reset;
    options.sortResults = ConfigHolder.instance.getConfigAsBoolean(DbOptions.SortProcedures, true);
    try {
      return new ProcedureList(listProcedures(catalog, schema, procedureName, options));
    } catch (Exception e) {
      throw ErrorBuilder.wrap(e, ErrorSource.METADATA);
    }
  }

  /**
   * Fetches through getProcedureParameters, so the Direction filter applies. Failures are wrapped
   * as METADATA before the list is built.
   */
  public ProcedureParameterList getProcedureParameterInfo(
      String catalog, String schema, String procedure, boolean includeColumnInfo) throws Exception {
    SpParameterInfo[] parameters;
    try {
      parameters = getProcedureParameters(catalog, schema, procedure);
    } catch (Exception e) {
      throw ErrorBuilder.wrap(e, ErrorSource.METADATA);
    }

    return new ProcedureParameterList(parameters);
  }

  /** Returns the cachecatalog, null if empty */
  public String getCacheCatalog() {
    String value = getConnectionProperty("cachecatalog");
    return StringUtils.isNullOrEmpty(value) ? null : value;
  }

  /** Returns the cacheschema, null if empty */
  public String getCacheSchema() {
    String value = getConnectionProperty("cacheschema");
    return StringUtils.isNullOrEmpty(value) ? null : value;
  }

  /**
   * Reports closing telemetry unless it is disabled, then closes the query context, cache config,
   * services, cache pool, profile, data access stacks and a closable token store, and unregisters
   * the connection. An exception from any close step ends the method before the fields below are
   * reset.
   */
  void releaseResources() throws Exception {
    if (!getCapabilities().isTelemetryDisabled()) {
      Telemetry tr = DriverConfig.getTelemetry();
      if (tr != null) {
        tr.report(this, 3);
      }
    }
    getQueryContext().close();
    queryCacheConfig.close();
    if (services != null) {
      services.dispose();
    }
    if (cacheConnectionPool != null) {
      cacheConnectionPool.close();
    }
    if (profile != null) {
      profile.close();
    }
    if (accessCache != null) {
      accessCache.closeAll();
    }
    if (tokenStore instanceof ISupportClose) {
      ISupportClose closeable = (ISupportClose) tokenStore;
      closeable.close();
    }
    // The properties are replaced with an empty table, so they must be set again before a new
    // open. connected, dataAccess and the lazily built converters are cleared so that the next use
    // rebuilds them.
    ConnectionRegistry.unregister(this);
    properties = new Hashtable<String, Object>();
    pseudoColumns = null;
    connected = false;
    dataAccess = null;
    accessCache = null;
    typeMapper = null;
    typeConverter = null;
    valueConverter = null;
    cacheConnectionPool = null;
    connectionId = -1;
    inTransaction = false;
    dataTypeMapper = null;
    selectedCatalog = null;
    selectedSchema = null;
    userDefinedViewsPath = null;
    hiddenProperties = null;
    rawProperties = null;
    cachedCatalog = null;
    cachedSchema = null;
    tokenStore = null;
  }

  /**
   * Returns a new StatementFactory on every call; nothing is shared between callers.
   */
  @Override
  public StatementFactory getStatementFactory() {
    return new StatementFactory();
  }

  /**
   * Leaves http locations alone. When Location equals the driver's expanded DefaultLocation,
   * inTransaction is set and that directory is created if missing; a creation failure clears the
   * location to "". The location is stored back, and in the default-location case the schema or
   * location directory is also created, best effort.
   */
  void applyLocation() throws CodedException {
    String location = getLocation();

    if (StringUtils.equalsIgnoreCase("http", StringUtils.getScheme(location))) {
      return;
    }

    boolean setTransaction = false;
    String defaultLocation = StringUtils.expandPath(DriverConfig.getMetadataValue("DefaultLocation"));

    if (!StringUtils.isNullOrEmpty(location) && location.equals(defaultLocation)) {
      inTransaction = true;
      setTransaction = true;
    }

    if (setTransaction && !StringUtils.exists(location)) {
      try {
        StringUtils.createDirectory(defaultLocation);
      } catch (Exception e) {
        location = "";
      }
    }

    setProperty("Location", location);

    String defaultSchema = getDefaultSchema();
    // Multiple schema directories are used only when AllowMultipleSchemas is on and isSubPath
    // reports that the default schema path is not already under the location.
    boolean allowMultiple =
        getBooleanOption(DbOptions.AllowMultipleSchemas) && !StringUtils.isSubPath(defaultSchema, location);
    if (!StringUtils.isNullOrEmpty(location)) {
      String value = StringUtils.getDirectory(allowMultiple ? defaultSchema : location);
      if (!StringUtils.exists(value) && setTransaction) {
        try {
          StringUtils.createDirectory(value);
        } catch (Exception e) {
          // creating the directory is best effort
        }
      }
    }
  }

  /** Throws if QueryPassthrough is set while the User Defined Views file exists. */
  void validatePassthroughSettings() throws CodedException {
    String udvFilePath = getUserDefinedViewsPath();
    if (udvFilePath != null && StringUtils.exists(udvFilePath) && isLoggingEnabled()) {
      throw ErrorBuilder.createFormatted(
          ErrorSource.CORE, "QueryPassthrough cannot be set when the User Defined Views file exists: {0}",
          new Object[] {udvFilePath});
    }
  }

  /**
   * Order matters. Settings strings are expanded before anything reads properties, and the
   * provider options extension is loaded first because getDbOption consults it for every later
   * option. Validation, extensions, locale and location come before logging and data access.
   * connected is set last, so any exception leaves it false.
   */
  private void initialize(boolean minimal) throws Exception {
    loadSettingsFromProperties();
    extensions = new Extensions();
    loadProviderOptionsExtension();
    // Minimal mode skips validation, logging, credentials, permissions and the provider
    // connection, and connected stays false.
    if (minimal) {
      loadExtensions();
      return;
    }
    validateProperties();
    loadExtensions();

    if (getBooleanSetting("EnableFIPSMode", false)) {
      enableFipsMode();
      DriverConfig.useFipsCompliantApi();
    }

    connectionConfig.setClientLocale(getClientLocale());
    connectionConfig.setLocale(getLocale());
    applyLocation();
    validatePassthroughSettings();
    loadRuntimeSettings();
    applyDynamicProperties();
    normalizeCertificateProperties();
    accessCache = new AccessCache(this);
    queryCacheConfig.validate();
    functionRegistry.initialize();
    // The dialect is stored here, and getDialect returns this stored value once connected is true.
    dialect = resolveDialect();
    loadValueModes();
    parseProviderPermissions();

    initLogging();
    initTempFileSettings();
    initOAuthContexts();
    // ensureDataAccess only logs a creation failure. connectDataAccess below then retries the
    // creation and throws if it fails again.
    ensureDataAccess();

    logConnectionProperties();
    initStatistics();
    boolean transportOpened = false;
    try {
      // TransportConnectOnOpen false defers the provider connection. The default catalog and
      // schema are then not loaded, and selectedCatalog and selectedSchema stay null.
      if (getBooleanSetting("TransportConnectOnOpen", true)) {
        connectDataAccess();
        transportOpened = true;
        loadDefaultCatalogAndSchema();
      }
      configureCustomFunctions();
      initProfile();
    } catch (Exception e) {
      // A provider connection opened above is closed again before the error propagates.
      if (transportOpened) {
        disconnectSession();
      }
      throw e;
    }

    connected = true;
  }

  /** Log connection for tracking */
  private void logConnectionInfo() {
    // Sets telemetry tags only and changes nothing about the connection. With
    // AllowMultipleSchemas, the schema is reported only when the schema property's row in the jdbc
    // property table has a non-empty cell 4.
    if (getCapabilities().isTelemetryDisabled()) {
      return;
    }
    Telemetry reporter = DriverConfig.getTelemetry();
    if (reporter == null) {
      return;
    }

    if (getBooleanOption(DbOptions.AllowMultipleSchemas)) {
      String schemaProp = getStringOption(DbOptions.SchemaProperty);
      if (StringUtils.isNullOrEmpty(schemaProp)) {
        schemaProp = "Schema";
      }

      boolean reportSchema = false;
      PropertyTableCursor connector = DriverConfig.load("jdbc");
      while (connector != null && connector.next()) {
        if (StringUtils.equalsIgnoreCase(schemaProp, connector.get(0))) {
          reportSchema = !StringUtils.isNullOrEmpty(connector.get(4));
          break;
        }
      }

      if (reportSchema) {
        reporter.setTag(5, getSchemaName());
      }
    }

    if (!StringUtils.isNullOrEmpty(getConnectionProperty("authscheme"))) {
      reporter.setTag(4, getConnectionProperty("authscheme"));
    }

    if (profile != null) {
      reporter.setTag(2, "PROFILE=" + profile.getName());
    }

    String clientId = getConnectionProperty("_embedded_clientid");
    if (StringUtils.isNullOrEmpty(clientId)) {
      return;
    }
    // The embedded client id is cut to its first 10 characters, so a 16-character id keeps 10 and
    // a 6-character id is sent whole.
    reporter.setTag(6, clientId.substring(0, Math.min(clientId.length(), 10)));
  }

  /**
   * Installs the BouncyCastle FIPS providers once per JVM, guarded by CERT_LOCK with checks before
   * and after locking. The approved-only system property is set, and BouncyCastle must confirm
   * approved-only mode, or an error is thrown. A missing BCFIPS goes to position 1, and a missing
   * JSSE provider is placed just after BCFIPS.
   */
  private void enableFipsMode() throws Exception {
    if (initialized) {
      return;
    }

    synchronized (CERT_LOCK) {

      if (initialized) {
        return;
      }

      System.setProperty("org.bouncycastle.fips.approved_only", "true");

      final String cryptoServicesRegistrar = "org.bouncycastle.crypto.CryptoServicesRegistrar";
      boolean inApprovedMode;
      try {
        // Looked up by reflection, so a missing bc-fips jar turns into the CORE error below
        // instead of a linkage error.
        inApprovedMode = (Boolean) Class.forName(cryptoServicesRegistrar)
                .getMethod("isInApprovedOnlyMode")
                .invoke(null);
      } catch (Exception e) {
        throw ErrorBuilder.create(ErrorSource.CORE, "Could not find BouncyCastle CryptoServicesRegistrar. Check that bc-fips is on your classpath.");
      }

      if (!inApprovedMode) {
        throw ErrorBuilder.create(ErrorSource.CORE, "BouncyCastle is not enforcing FIPS approved-only mode. Set org.bouncycastle.fips.approved_only=true using VM arguments.");
      }

      int insertPosition = -1;
      Provider bcFipsProvider = Security.getProvider("BCFIPS");
      Provider bcJsseProvider = Security.getProvider("BCJSSE");

      if (bcFipsProvider == null) {
        insertPosition = 1;
        Security.insertProviderAt((Provider) Class.forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider").getConstructor().newInstance(), insertPosition);
      } else if (bcJsseProvider == null) {
        Provider[] installedProviders = Security.getProviders();
        for (int i = 0; i < installedProviders.length; i++) {
          if (installedProviders[i] == bcFipsProvider) {
            insertPosition = i + 1;
            break;
          }
        }
      }

      // Security positions are 1-based. If BCFIPS sits at array index 2, that is position 3,
      // insertPosition becomes 3, and the JSSE provider goes to position 4.
      if (bcJsseProvider == null) {
        try {
          Security.insertProviderAt((Provider) Class.forName("org.bouncycastle.jsse.provider.BouncyCastleJsseProvider").getConstructor(String.class).newInstance("fips:BCFIPS"), insertPosition + 1);
        } catch (ClassNotFoundException e) {
          throw ErrorBuilder.create(ErrorSource.CORE, "Could not find BouncyCastleJsseProvider. Check that bctls-fips is on your classpath.");
        }
      }

      // Set only after both providers are in place, so any earlier throw lets the next connection
      // try again.
      initialized = true;
    }
  }

  /**
   * Only logConnectionProperties reads these, to log the properties the caller originally passed.
   * releaseResources clears them.
   */
  public void setRawProperties(Hashtable props) {
    this.rawProperties = props;
  }

  /**
   * Keys are lower-cased and stripped of whitespace, so "Proxy Server" becomes "proxyserver". A
   * value for the driver's catalog or schema property is also copied to "catalog" or "schema". A
   * null value stores nothing, but a non-underscore key still resets the cached settings.
   */
  public void setProperty(String key, Object value) {
    String normalizedKey = StringUtils.replaceAll(StringUtils.toLower(key), "\\s+", "");

    if (value != null) {
      String catalogPropName = getStringOption(DbOptions.CatalogProperty);
      String schemaPropName = getStringOption(DbOptions.SchemaProperty);

      if (!StringUtils.isNullOrEmpty(catalogPropName) && StringUtils.equalsIgnoreCase(normalizedKey, catalogPropName)) {
        properties.put("catalog", value);
      } else if (!StringUtils.isNullOrEmpty(schemaPropName) && StringUtils.equalsIgnoreCase(normalizedKey, schemaPropName)) {
        properties.put("schema", value);
      }

      // The raw key is compared exactly, so only lower-case "uid", "user", "pwd" and "password"
      // take these branches. Such a value is stored under both the canonical name and the given
      // key, and an empty value is ignored. "UID" takes the normal path.
      if (key.equals("uid") || key.equals("user")) {
        if (!"".equals(value)) {
          properties.put("user", value);
          properties.put(key, value);
        }
      } else if (key.equals("pwd") || key.equals("password")) {
        if (!"".equals(value)) {
          properties.put("password", value);
          properties.put(key, value);
        }
      } else {
        properties.put(normalizedKey, value);
      }
    }

    if (!normalizedKey.startsWith("_")) {
      connectionSettings.reset();
    }
  }

  /**
   * True for the driver's password properties, ignoring case, or for any setting the loaded
   * profile package holds. ConnectionStringBuilder masks these under MASK_INTERNAL.
   */
  public boolean isInternalProperty(String name) {
    String[] lookup = DriverConfig.getPasswordProperties();
    for (int i = 0; i < lookup.length; i++) {
      if (StringUtils.equalsIgnoreCase(name, lookup[i])) {
        return true;
      }
    }
    if (profile != null) {
      return profile.hasSetting(name);
    }
    return false;
  }

  /**
   * Only OAuthSettingsLocation and CredentialsLocation can count as external tokens here. Other
   * properties with the same prefix return false.
   */
  public boolean isExternalTokenProperty(String propName, String value) {
    if (StringUtils.isNullOrEmpty(value)) {
      return false;
    }
    if (StringUtils.equalsIgnoreCase("OAuthSettingsLocation", propName) || StringUtils.equalsIgnoreCase("CredentialsLocation", propName)) {
      return StringUtils.startsWith(value, "externalToken://", true);
    }
    return false;
  }

  /**
   * The driver's OEM property list, compared ignoring case. These values are masked under
   * MASK_RESERVED.
   */
  public boolean isReservedProperty(String name) {
    String[] lookup = DriverConfig.getOemProperties();
    for (int i = 0; i < lookup.length; i++) {
      if (StringUtils.equalsIgnoreCase(name, lookup[i])) {
        return true;
      }
    }
    return false;
  }

  public boolean isProviderProperty(String name) {
    String[] lookup = DriverConfig.getExtraProperties();
    for (int i = 0; i < lookup.length; i++) {
      if (StringUtils.equalsIgnoreCase(name, lookup[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * HideProperties itself is always hidden. The list is split once from HideProperties and cached
   * until releaseResources. With "User,Password", exactly those entries are hidden, as
   * StringUtils.indexOf matches them.
   */
  public boolean isHiddenProperty(String name) {
    if (StringUtils.equalsIgnoreCase("HideProperties", name)) {
      return true;
    }
    if (hiddenProperties == null) {
      String entry = getConnectionProperty("HideProperties");
      if (!StringUtils.isNullOrEmpty(entry)) {
        hiddenProperties = StringUtils.split(entry, ",");
      } else {
        hiddenProperties = new String[0];
      }
    }
    return StringUtils.indexOf(hiddenProperties, name) > -1;
  }

  public boolean isIgnoredProperty(String name) {
    String[] lookup = DriverConfig.getIgnoredProperties();
    for (int i = 0; i < lookup.length; i++) {
      if (StringUtils.equalsIgnoreCase(name, lookup[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Seven fixed names plus the driver's CacheKeyProperties list, all compared ignoring case.
   * getConnectionString and the EXCLUDE_CACHE_KEY flag skip these.
   */
  public boolean isCacheKeyProperty2(String name) {
    if (StringUtils.equalsIgnoreCase("Logfile", name) ||
        StringUtils.equalsIgnoreCase("LogPrefix", name) ||
        StringUtils.equalsIgnoreCase("Verbosity", name) ||
        StringUtils.equalsIgnoreCase("schemacacheduration", name) ||
        StringUtils.equalsIgnoreCase("HideProperties", name) ||
        StringUtils.equalsIgnoreCase("CustomizedLog", name) ||
        StringUtils.equalsIgnoreCase("Other", name)) {
      return true;
    }
    String[] cacheKeyProperties = getStringArrayOption(DbOptions.CacheKeyProperties);
    for (int i = 0; cacheKeyProperties != null && i < cacheKeyProperties.length; i++) {
      if (StringUtils.equalsIgnoreCase(name, cacheKeyProperties[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the two license key names count, compared ignoring case. EXCLUDE_OEM_KEY drops them from
   * rendered strings.
   */
  public boolean isOemKeyProperty(String name) {
    if (StringUtils.equalsIgnoreCase("rtk", name) || StringUtils.equalsIgnoreCase("oemkey", name)) {
      return true;
    }
    return false;
  }

  /**
   * Only a leading underscore counts. Null and empty names are not underscore properties.
   */
  public boolean isUnderscoreProperty(String name) {
    if (name == null || name.length() < 1) {
      return false;
    }
    if (name.charAt(0) == '_') {
      return true;
    } else {
      return false;
    }
  }

  /** Checks if the connection is OEM licensed. */
  public boolean isOemLicensed() {
    // Requires both a non-empty OEMKey and an application-name property equal, ignoring case, to
    // one of four fixed values.
    String oemKey = getConnectionProperty("OEMKey");
    boolean licensed = false;
    if (!StringUtils.isNullOrEmpty(oemKey)) {
      String cdataApp = getConnectionProperty("CDataApp");
      licensed =
          StringUtils.equalsIgnoreCase("CloudHub", cdataApp)
              || StringUtils.equalsIgnoreCase("DataSync", cdataApp)
              || StringUtils.equalsIgnoreCase("ArcESB", cdataApp)
              || StringUtils.equalsIgnoreCase("APIServer", cdataApp);
    }
    return licensed;
  }

  /**
   * Returns 0 when the type is one of the extension's table types, ignoring case, and 1 for
   * everything else, including view types and unknown names. queryTables uses the answer to sort
   * the requested types into its two groups.
   */
  public int getTableTypeIndex(String tableType) {
    String[] types = getTableTypeExtension().getTableTypes();
    for (int i = 0; i < types.length; i++) {
      if (StringUtils.equalsIgnoreCase(types[i], tableType)) return 0;
    }
    return 1;
  }

  /**
   * Built once from the ClusterManager option. A factory creates the manager, a ClusterManager
   * instance supplies only its class for a fresh instance, and a Class is instantiated directly. A
   * reflective failure returns null without caching, so the next call tries again. Once cached,
   * the access passed on later calls is ignored.
   */
  public ClusterManager getClusterManager(IDataAccess access) {
    if (clusterManager == null) {
      Object value = getDbOption(DbOptions.ClusterManager);
      Class clClass = null;
      if (value instanceof ClusterManagerFactory) {
        ClusterManagerFactory creator = (ClusterManagerFactory) value;
        clusterManager = (ClusterManager) creator.create(this);
        clusterManager.setConnection(this);
        clusterManager.setOwner(this);
        clusterManager.setDataAccess(access);
      } else {
        if (value instanceof ClusterManager) {
          clClass = value.getClass();
        } else if (value instanceof Class) {
          clClass = (Class) value;
        }
        if (clClass != null) {
          try {
            clusterManager = (ClusterManager) clClass.newInstance();
            clusterManager.setConnection(this);
            clusterManager.setOwner(this);
            clusterManager.setDataAccess(access);
          } catch (Exception e) {
            return null;
          }
        }
      }
    }
    return clusterManager;
  }

  public SchemaProvider getSchemaProvider() {
    return this.schemaProvider;
  }

  /**
   * Logs each raw property at verbosity 2, except hidden ones. Nested settings (other,
   * ssoproperties) are rendered again with buildLogString so that their inner values are masked.
   * profilesettings is looked up in the profile with "*****" as the fallback, and other values are
   * masked by the driver's hidden-property list.
   */
  private void logConnectionProperties() {
    if (rawProperties != null && logger != null) {
      Enumeration keys = rawProperties.keys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        if (isHiddenProperty(key)) {
          continue;
        }

        Object value = rawProperties.get(key);
        String valueString = value == null ? "" : StringUtils.stringOf(value);

        if (key != null
            && (key.equalsIgnoreCase("other")
                || key.equalsIgnoreCase("ssoproperties"))) {
          valueString = buildLogString(valueString);
        }

        // initProfile returns at once after a profile exists, so calling it in every iteration
        // mostly costs a null check.
        initProfile();
        String val;
        if (StringUtils.equalsIgnoreCase(key, "profilesettings") && profile != null) {
          val = profile.getSettingOrDefault(valueString, "*****");
        } else {
          val = StringUtils.maskValue(key, valueString, DriverConfig.getHiddenProperties());
        }
        logMessage(2, LogTag.GENERAL, "Connection Property: {0} = {1}", key, val);
        warnDeprecatedProperty(key, val);
      }
    }
  }

  /**
   * Without multiple-catalog support and with no catalog property set, the first catalog from
   * getCatalogs becomes the catalog property; schemas are handled the same way through getSchemas.
   * Finally the resolved values, without built-in defaults, are pinned in selectedCatalog and
   * selectedSchema, which getCatalogName and getSchemaName prefer from then on.
   */
  private void loadDefaultCatalogAndSchema() throws Exception {
    // Load the default Catalog
    if (getConnectionProperty("catalog") == null
        && !getBooleanOption(DbOptions.SupportsMultipleCatalogs, false)) {
      CatalogInfo[] catalogs = getCatalogs();
      if (catalogs != null && catalogs.length > 0) {
        setProperty("catalog", catalogs[0].getCatalogName());
      }
    }

    // Load the default Schema
    if (getConnectionProperty("schema") == null
        && !getBooleanOption(DbOptions.SupportsMultipleSchemas, false)) {
      SchemaInfo[] schemas = getSchemas(getCatalogName());
      if (schemas != null && schemas.length > 0) {
        setProperty("schema", schemas[0].getSchemaName());
      }
    }
    selectedCatalog = resolveCatalog(true);
    selectedSchema = resolveSchema(true);
  }

  /** Enables logging data to a log file. */
  private void initLogging() throws Exception {
    // Verbosity is validated outside the try block, so an invalid value fails initialize. Any
    // later error while choosing the logger is swallowed.
    int verbosity = resolveVerbosity(true);
    try {
      // A logger other than the global one is dropped first. If no target is configured afterwards
      // the field stays null, and getLogger falls back to the logger context.
      if (logger != GlobalLogger.get()) {
        this.logger = null;
      }
      String logFile = getServerSchema();
      String modules = getServerVersion();
      String prefix = getConnectionProperty("LogPrefix");
      Object customLog = getPropertyValue("CustomizedLog");
      if (StringUtils.isNullOrEmpty(logFile) && sessionHandler != null) {
        logFile = "SINKEVENT://" + getConnectionId();
      }
      LogListener listener;
      if (customLog != null && !(customLog instanceof String)) {
        if (!StringUtils.startsWith(logFile, "CUSTOM://", true)) {
          logFile = "CUSTOM://";
        }
        listener = new LogListener(customLog);
      } else {
        listener = null;
      }
      if (!StringUtils.isNullOrEmpty(logFile)) {
        if (sessionHandler != null) {
          // With a session handler, logfile and verbosity are written back to the properties, and
          // verbosity defaults to 3 when it is missing or does not parse.
          setProperty("logfile", logFile);
          setProperty("verbosity", StringUtils.fromInt(StringUtils.parseInt(getConnectionProperty("Verbosity"), 3)));
        }
        if (StringUtils.startsWith(logFile, "JAVASYNCLOG://", true)) {
          AsyncFileLogger writer =
              new AsyncFileLogger(
                  logFile,
                  verbosity,
                  getUserConnectionId() == null ? "NO_ID" : getUserConnectionId());
          writer.setName(DriverConfig.productPackage);
          writer.setModules(modules);
          writer.setPrefix(StringUtils.isNullOrEmpty(prefix) ? null : prefix);
          logger = writer;
        } else {
          FileLogger writer =
              new FileLogger(
                  LogTargets.build(prefix, logFile, verbosity, getMaxLogFileSize(), getMaxLogFileCount()),
                  getUserConnectionId() == null ? "NO_ID" : getUserConnectionId());
          writer.setName(
              StringUtils.startsWith(logFile, "JAVALOG://", true) ? DriverConfig.productPackage : "JDBCODBC");
          writer.setSessionHandler(this.sessionHandler);
          writer.setListener(listener);
          writer.setModules(modules);
          writer.setPrefix(StringUtils.isNullOrEmpty(prefix) ? null : prefix);
          logger = writer;
        }
      }
      if (logFile != null && !logFile.equals(getConnectionProperty("Logfile"))) {
        setProperty("Logfile", logFile);
      }
    } catch (Exception e) {
      // A failure to set up logging must not stop the connection from opening.
    }
  }

  /**
   * Registers the temp-file settings under "fileutil" in the connection services, creating the
   * services with the current logger if needed.
   */
  private void initTempFileSettings() throws Exception {
    boolean encryptTempFiles = getBooleanSetting("EncryptTempFiles", false);
    String key = getConnectionProperty("OAuthEncryptKey");
    getServices().register("fileutil", new TempFileSettings(key, encryptTempFiles));
  }

  /**
   * Returns the resolved location. If location is null, attempts to resolve to the current
   * directory, throwing an exception if this resolution fails.
   *
   * @return The resolved location
   */
  private String getLocationOrCurrentDir() throws Exception {
    String location = getLocation();
    if (!StringUtils.isNullOrEmpty(location)) {
      return location;
    }
    return new File(".").getCanonicalPath();
  }

  private Locale getClientLocale() throws CodedException {
    // Default ClientCulture to Current
    String clientCultureName = getConnectionProperty("ClientCulture");
    if (StringUtils.isNullOrEmpty(clientCultureName)) {
      String invariantCulture = "Invariant";
      clientCultureName = "Current";
    }

    return LocaleTypeConverter.toClientLocale(clientCultureName);
  }

  /**
   * Uses the culture property first, else the CultureName option, which is an empty string when
   * unset.
   */
  public Locale getLocale() throws CodedException {
    String cultureName = getConnectionProperty("culture");
    if (StringUtils.isNullOrEmpty(cultureName)) {
      cultureName = getStringOption(DbOptions.CultureName);
    }

    return LocaleTypeConverter.toLocale(cultureName);
  }

  private String getMaxLogFileSize() {
    return getConnectionProperty("maxlogfilesize");
  }

  /**
   * -1 when maxlogfilecount is missing or not a number; LogTargets.build receives it unchanged.
   */
  private int getMaxLogFileCount() {
    return getIntSetting("maxlogfilecount", -1);
  }

  /**
   * Reads the settings file named by runtimesettings and applies each entry through setProperty. A
   * missing file throws.
   */
  private void loadRuntimeSettings() throws Exception {
    String fileName = (String) properties.get("runtimesettings");
    if (fileName != null && fileName.length() > 0) {
      if (!StringUtils.fileExists(new File(fileName))) {
        throw ErrorBuilder.createFormatted(
            ErrorSource.CORE, "Loading runtime settings failed. The file specified does not exist. File: {0}.",
            new Object[] {fileName});
      }

      String contents = ProtectedFile.readTextDefault(StatementSupport.getContext(this), fileName, 2);
      int firstRealChar = 0;
      for (; firstRealChar < contents.length() && Character.isWhitespace(contents.charAt(firstRealChar));
          firstRealChar++) {}
      // Leading and trailing whitespace is trimmed, and line breaks become separators:
      // "A=1\r\nB=2\n" becomes "A=1;B=2". An all-whitespace file yields an empty string and no
      // settings.
      int lastRealChar = contents.length() - 1;
      for (; lastRealChar > firstRealChar && Character.isWhitespace(contents.charAt(lastRealChar));
          lastRealChar--) {}
      contents = contents.substring(firstRealChar, lastRealChar + 1);
      contents = contents.replaceAll("\r\n", "\n").replaceAll("\n", ";");

      for (Setting runtimeSetting : StatementSupport.parseSettings(contents)) {
        setProperty(runtimeSetting.name, runtimeSetting.getValue());
      }
    }
  }

  // Adds defaults for the connection properties defined in sys_connect
  private void applyDynamicProperties() throws Exception {
    if (!getBooleanOption(DbOptions.HasDynamicProperty, false)) {
      return;
    }

    // Only keys not already present get defaults, so user values win, and a null default is stored
    // as "". The entries go straight into the table, bypassing setProperty, so the settings cache
    // is reset explicitly at the end.
    for (Row prop : getSysConnectProperties()) {
      String key = prop.getString("info:name");
      if (key != null) {
        key = StringUtils.replaceAll(key.toLowerCase(), "\\s+", "");
        if (!properties.containsKey(key)) {
          String defaultValue = prop.getString("info:default");
          properties.put(key, defaultValue == null ? "" : defaultValue);
        }
      }
    }

    connectionSettings.reset();
  }

  /**
   * Rows of type SUMMARY are left out. A missing or failing script gives an empty list, never
   * null.
   */
  List<Row> getSysConnectProperties() throws Exception {
    List<Row> sysConnect = null;
    try {
      sysConnect = new ScriptDataAccess(this, null).readRows("sys_connect.rsd", true);
    } catch (CodedException e) {
      // no property definitions are available
    }

    List<Row> list = new ArrayList<Row>();
    if (sysConnect != null) {
      for (Row row : sysConnect) {
        if (!StringUtils.equalsIgnoreCase("SUMMARY", row.getString("info:type"))) {
          list.add(row);
        }
      }
    }
    return list;
  }

  /** Opens the provider connection. */
  private void connectDataAccess() throws CodedException {
    // The timing covers both creation and connect, and success is logged at verbosity 4.
    // CodedExceptions pass through unchanged; other errors are wrapped as CORE.
    long startTime = System.currentTimeMillis();
    try {
      if (dataAccess == null) {
        dataAccess = createDefaultDataAccess();
      }
      dataAccess.connect();
    } catch (Exception e) {
      logMessage(1, LogTag.GENERAL, "Executed connect: Error: {0}", new Object[] {StringUtils.getErrorMessage(e)});
      if (logger != null) {
        logger.log(2, LogTag.EXCEPTION, e);
      }
      if (e instanceof CodedException) {
        throw (CodedException) e;
      }
      throw ErrorBuilder.wrap(e, ErrorSource.CORE);
    }
    long endTime = System.currentTimeMillis();
    logMessage(4, LogTag.GENERAL, "Success: ({0} ms)", new Object[] {Long.valueOf(endTime - startTime)});
  }
    
    // ================================================================
    // Private Helpers
    // ================================================================
    
    private void disconnectSession() throws Exception {
        // Errors are logged and swallowed so that callers continue their cleanup; only a
        // successful disconnect is timed and logged.
        long start = System.currentTimeMillis();
        try {
            this.getPrimaryDataAccess().disconnect();
        } catch (Exception e) {
            this.logMessage(1, LogTag.infoConnect, "Executed sys_disconnect: Error: {0}", new Object[]{StringUtils.errorMessage(e)});
            this.logger.log(2, LogTag.info, e);
            return;
        }
        long elapsed = System.currentTimeMillis() - start;
        this.logMessage(4, LogTag.infoConnect, "Executed sys_disconnect: Success: ({0} ms)", new Object[]{Long.valueOf(elapsed)});
    }
    
    /**
     * Custom functions stay disabled unless allowcustomfunctions is true.
     */
    private void configureCustomFunctions() throws CodedException {
        this.functionRegistry.setAllowCustomFunctions(this.getBooleanSetting("allowcustomfunctions", false));
    }

    private void ensureDataAccess() {
        if (dataAccess == null) {
            try {
                dataAccess = createDefaultDataAccess();
            } catch (Exception e) {
                logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
            }
        }
    }

    private void initOAuthContexts() throws Exception {
        if (tokenStoreProvider != null) {
            String ctx = getStringProperty("TokenStoreContext");
            if (StringUtils.isNullOrEmpty(ctx)) {
                ctx = resolveExternalTokenPath();
            }
            tokenStore = tokenStoreProvider.getStore(ctx);
        } else {
            tokenStore = this.buildCredentialStore();
        }
        // externalRefresherActive ends up true only when an external refresher is bound and
        // OAuthRefreshContext is set. Every other combination leaves it false.
        if (externalRefresher != null) {
            if (StringUtils.isNullOrEmpty(getStringProperty("OAuthRefreshContext"))) {
                externalRefresherActive = false;
                logMessage(1, LogTag.infoConnect, "Warning: OAuthRefreshContext was not set, ignoring external refresher.");
            } else {
                externalRefresherActive = true;
            }
        } else {
            this.externalRefresherActive = false;
            if (!StringUtils.isNullOrEmpty(this.getStringProperty("OAuthRefreshContext"))) {
                this.logMessage(1, LogTag.infoConnect, "Warning: OAuthRefreshContext was set but no external refresher is bound. Using internal refresher.");
            }
        }
    }

    /**
     * For each certificate property holding an S3 URL, downloads the object and stores it inline.
     * The JWT and client certificates are stored as base64, after their type is switched to its
     * BLOB form, and the server certificate as UTF-8 text. An S3 URL whose type
     * certificateBlobType does not know is left unchanged. This runs before connected is set, so
     * setConnectionProperty accepts the writes.
     */
    private void normalizeCertificateProperties() throws Exception {
        // Normalize oauthjwtcert
        String certValue = getConnectionProperty("oauthjwtcert");
        if (this.getS3Session().isS3Url(certValue)) {
            String ext = certificateBlobType(getConnectionProperty("OAuthJWTCertType"));
            if (!StringUtils.isNullOrEmpty(ext)) {
                setConnectionProperty("OAuthJWTCertType", ext);
                setConnectionProperty("oauthjwtcert", StringUtils.encodeBase64(this.getS3Session().execute(certValue)));
            }
        }
        // Normalize SSLClientCert
        certValue = getConnectionProperty("SSLClientCert");
        if (this.getS3Session().isS3Url(certValue)) {
            String ext = certificateBlobType(getConnectionProperty("SSLClientCertType"));
            if (!StringUtils.isNullOrEmpty(ext)) {
                setConnectionProperty("SSLClientCertType", ext);
                setConnectionProperty("SSLClientCert", StringUtils.encodeBase64(this.getS3Session().execute(certValue)));
            }
        }
        // Normalize SSLServerCert
        certValue = getConnectionProperty("SSLServerCert");
        if (this.getS3Session().isS3Url(certValue)) {
            setConnectionProperty("SSLServerCert", StringUtils.toUtf8String(this.getS3Session().execute(certValue)));
        }
    }

    /**
     * Created on first use and shared by the three certificate downloads, so the S3 client is
     * configured only once.
     */
    private S3ClientSession getS3Session() {
        if (this.s3Session == null) {
            this.s3Session = new S3ClientSession(this);
        }
        return this.s3Session;
    }

    /**
     * A null value returns null. Both the FILE and BLOB spellings map to the BLOB form, so a stored
     * type is the same whether the data came from a file or was inline. Unknown types return null.
     */
    private static String certificateBlobType(String value) {
        if (value == null) {
            return null;
        }
        if (value.equalsIgnoreCase("PFXFILE") || value.equalsIgnoreCase("PFXBLOB")) {
            return "PFXBLOB";
        }
        if (value.equalsIgnoreCase("JKSFILE") || value.equalsIgnoreCase("JKSBLOB")) {
            return "JKSBLOB";
        }
        if (value.equalsIgnoreCase("PEMKEY_FILE") || value.equalsIgnoreCase("PEMKEY_BLOB")) {
            return "PEMKEY_BLOB";
        }
        if (value.equalsIgnoreCase("PUBLIC_KEY_FILE") || value.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
            return "PUBLIC_KEY_BLOB";
        }
        if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE") || value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
            return "SSHPUBLIC_KEY_BLOB";
        }
        if (value.equalsIgnoreCase("P7BFILE") || value.equalsIgnoreCase("P7BBLOB")) {
            return "P7BBLOB";
        }
        if (value.equalsIgnoreCase("PPKFILE") || value.equalsIgnoreCase("PPKBLOB")) {
            return "PPKBLOB";
        }
        if (value.equalsIgnoreCase("XMLFILE") || value.equalsIgnoreCase("XMLBLOB")) {
            return "XMLBLOB";
        }
        if (value.equalsIgnoreCase("BCFKSFILE") || value.equalsIgnoreCase("BCFKSBLOB")) {
            return "BCFKSBLOB";
        }
        return null;
    }

    /**
     * Three sources in order: the dialect class from connectionConfig, where instantiation errors
     * are only logged; then the Dialect option, as an instance or the string "MySQL" ignoring
     * case; then the parser's default dialect processor.
     */
    private Dialect resolveDialect() {
        Dialect dialect = null;
        try {
            Class<?> dialectType = this.getOptions().getDialectClass();
            if (dialectType != null) {
                dialect = (Dialect) dialectType.newInstance();
            }
        } catch (Exception e) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
        }
        if (dialect == null) {
            Object configured = getOptionValue(DbOptions.Dialect);
            if (configured instanceof Dialect) {
                dialect = (Dialect) configured;
            } else if (configured instanceof String && StringUtils.equalsIgnoreCase("MySQL", (String) configured)) {
                dialect = new MySQLDialect();
            }
        }
        if (dialect == null) {
            dialect = SqlParser.getDialectProcessor();
        }
        return dialect;
    }

    /**
     * Must run before every other extension, because getDbOption switches to this extension once
     * the field is set. While instance.initialize runs, the field is still null, so option reads
     * made during it go to ConfigHolder. Any failure is logged and the field may stay unset.
     */
    private void loadProviderOptionsExtension() {
        try {
            // Read from ProviderRegistry, which sets the driver's options when it loads.
            Class<?> extensionType = (Class<?>) ProviderRegistry.config.getConfigAsObject(DbOptions.ProviderOptionsExtensionClass);
            IProviderOptionsExtension instance = extensionType == null ? null : (IProviderOptionsExtension) extensionType.newInstance();
            if (instance != null) {
                this.attachConnection(instance);
                instance.initialize();
            }
            this.extensions.providerOptions = instance;
        } catch (Exception e) {
            logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
        }
    }

    /**
     * Builds each extension from its option in its own try block, so a failing class is logged and
     * skipped without blocking the rest. The data type descriptor and the update and delete key
     * providers get a default when no class is configured; the others stay null. Objects
     * implementing ISupportConnection are bound to this connection.
     */
    private void loadExtensions() {
        try {
            Class<?> type = (Class<?>) this.getOptionValue(DbOptions.DataTypeExtensionClass);
            IDataTypeExtension dataTypeExtension = type == null ? null : (IDataTypeExtension) type.newInstance();
            if (dataTypeExtension != null) {
                this.attachConnection(dataTypeExtension);
            }
            this.extensions.dataTypeExtension = dataTypeExtension;
        }
        catch (Exception e) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
        }

        // Load customized data type descriptor
        try {
            Class<?> type = (Class<?>) this.getOptionValue(DbOptions.CustomizedDataTypeDescriptor);
            final DataTypeDescriptor backend;
            if (type != null) {
                backend = (DataTypeDescriptor) type.newInstance();
            } else {
                backend = new DataTypeDescriptor();
            }
            backend.setConnection(this);
            this.attachConnection(backend);
            this.extensions.backend = backend;
        }
        catch (Exception e) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
        }

        // Load function resolver extension
        try {
            Class<?> type = (Class<?>) this.getOptionValue(DbOptions.FunctionResolverExtension);
            final IFunctionResolver functionResolver = (type == null) ? null : ((IFunctionResolver)type.newInstance());
            this.attachConnection(functionResolver);
            this.extensions.functionResolver = functionResolver;
        }
        catch (Exception e) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
        }

        // Load bulk info columns extension
        try {
            // Bulk info columns and customized capabilities load only when the option is a Class;
            // any other value leaves the field untouched.
            Object optionValue = this.getOptionValue(DbOptions.ExternalBulkInfoColumns);
            if (optionValue instanceof Class) {
                Class<?> type = (Class<?>)optionValue;
                BulkColumnProvider ext = (type == null) ? null : ((BulkColumnProvider)type.newInstance());
                this.attachConnection(ext);
                this.extensions.bulkInfoColumns = ext;
            }
        }
        catch (Exception e) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
        }

        // Load customized capabilities
        try {
            Object optionValue = this.getOptionValue(DbOptions.CustomizedCapabilities);
            if (optionValue instanceof Class) {
                Class<?> type = (Class<?>)optionValue;
                BulkOperationProvider feature = (type == null) ? null : ((BulkOperationProvider)type.newInstance());
                this.attachConnection(feature);
                this.extensions.customCapabilities = feature;
            }
        }
        catch (Exception e) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
        }

        // Load table type extension
        try {
            Class<?> type = (Class<?>) this.getOptionValue(DbOptions.CustomizedTableTypeExtension);
            final ITableTypeExtension tableTypeExtension = (type == null) ? null : ((ITableTypeExtension)type.newInstance());
            if (tableTypeExtension != null) {
                this.attachConnection(tableTypeExtension);
            }
            this.extensions.tableTypeExtension = tableTypeExtension;
        }
        catch (Exception e) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
        }

        // Load update key column provider
        try {
            // A null option selects the default provider, so these two fields are non-null unless
            // instantiating the configured class throws.
            Class<?> type = (Class<?>)this.getOptionValue(DbOptions.UpdateQueryKeyColumnProvider);
            final ColumnResolver updateKeyProvider = (type == null) ? new DefaultUpdateKeyColumnProvider() : ((ColumnResolver)type.newInstance());
            if (updateKeyProvider != null) {
                this.attachConnection(updateKeyProvider);
            }
            this.extensions.updateKeyProvider = updateKeyProvider;
        }
        catch (Exception e) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
        }

        // Load delete key column provider
        try {
            Class<?> type = (Class<?>)this.getOptionValue(DbOptions.DeleteQueryKeyColumnProvider);
            final DeleteKeyProvider deleteKeyProvider = (type == null) ? new DefaultDeleteKeyColumnProvider() : ((DeleteKeyProvider)type.newInstance());
            if (deleteKeyProvider != null) {
                this.attachConnection(deleteKeyProvider);
            }
            this.extensions.deleteKeyProvider = deleteKeyProvider;
        }
        catch (Exception e) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
        }
    }

    /**
     * Overrides the defaults only when the property exists. The raw table is read, so keys must be
     * the lower-case forms that setProperty stores, and values must be Strings.
     */
    private void loadValueModes() {
        // Load empty value mode
        if (this.properties.containsKey("emptyvaluemode")) {
            this.emptyValueMode = ValueMode.parseEmptyValueMode((String)this.properties.get("emptyvaluemode"));
        }
        // Load null value mode
        if (this.properties.containsKey("nullvaluemode")) {
            this.accessMode = ValueMode.parseNullValueMode((String)this.properties.get("nullvaluemode"));
        }
    }

    /**
     * Uses the profile property when it ends in ".APIP" (any case), otherwise the Location if that
     * ends in it. Once a profile is set, it is kept.
     */
    private void initProfile() {
        if (this.profile == null) {
            String candidate = this.getConnectionProperty("profile");
            if (!StringUtils.endsWith(candidate, ".APIP", true)) {
                String fallback = this.getLocation();
                if (StringUtils.endsWith(fallback, ".APIP", true)) {
                    this.profile = new ProfilePackage(fallback);
                }
            } else {
                this.profile = new ProfilePackage(candidate);
            }
        }
    }

    /**
     * Starts from -1 (all bits set) and reads comma-separated tokens, where a leading '-' revokes.
     * "-X" clears the bits that X maps to. A plain token ORs into the full mask and so changes
     * nothing unless an earlier token cleared its bits.
     */
    private void parseProviderPermissions() throws Exception {
        // Parse provider permissions
        String permsStr = this.getConnectionProperty("ProviderPermissions");
        int permFlags = -1;
        if (!StringUtils.isNullOrEmpty(permsStr)) {
            ListTokenizer tokenizer = new ListTokenizer(permsStr);
            tokenizer.setDelimiter(',');
            tokenizer.setTrimTokens(true);
            ListToken token;
            while ((token = tokenizer.next()) != null) {
                String permToken = StringUtils.trim(token.value);
                boolean grant = true;

                // A leading '-' revokes the permission
                if (permToken.indexOf(45) == 0) {
                    permToken = permToken.substring(1);
                    grant = false;
                }

                int mapped = StatementSupport.permissionFlag(permToken, 0);
                if (grant) {
                    permFlags |= mapped;
                } else {
                    permFlags &= ~mapped;
                }
            }
        }

        // Apply readonly override
        boolean readonly = this.getBooleanSetting("readonly", false);
        if (readonly) {
            // Read-only clears the 0x2ff bits after the list is applied, so it overrides any grant
            // in ProviderPermissions.
            permFlags &= ~0x2ff;
        }

        this.connectionId = permFlags;

        // Logging to a file requires its permission
        String logPathOrUrl = this.getServerSchema();
        if (!StringUtils.isNullOrEmpty(logPathOrUrl) && LogTargets.typeOf(logPathOrUrl) == 1) {
            this.logEvent(0x400, "Write to logfile");
        }

        // HTTP test files
        if (!this.isOperationAllowed(0x4000)) {
            if (!StringUtils.isNullOrEmpty(this.getConnectionProperty("HTTPTestFile"))) {
                this.checkPermission("HTTPTestFile".toLowerCase(), this.getConnectionProperty("HTTPTestFile"));
            }
            if (!StringUtils.isNullOrEmpty(this.getConnectionProperty("GenerateHTTPTestFile"))) {
                this.checkPermission("GenerateHTTPTestFile".toLowerCase(), this.getConnectionProperty("GenerateHTTPTestFile"));
            }
            if (!StringUtils.isNullOrEmpty(this.getConnectionProperty("GenerateHTTPTestFileParams"))) {
                this.checkPermission("GenerateHTTPTestFileParams".toLowerCase(), this.getConnectionProperty("GenerateHTTPTestFileParams"));
            }
            if (!StringUtils.isNullOrEmpty(this.getConnectionProperty("GenerateHTTPTestFileStreamDir"))) {
                this.checkPermission("GenerateHTTPTestFileStreamDir".toLowerCase(), this.getConnectionProperty("GenerateHTTPTestFileStreamDir"));
            }
        }

        // Disk access: cache location, record to file
        if (!this.isOperationAllowed(0x2000)) {
            boolean readCacheLocation = (EmbeddedCacheDriver.isDriver(this.getConnectionProperty("cachedriver")) || FileCacheDriver.isDriver(this.getConnectionProperty("cachedriver")))
                    && StringUtils.isNullOrEmpty(this.getConnectionProperty("cacheconnection"));
            if (readCacheLocation) {
                String cacheLocation = this.getConnectionProperty("cachelocation");
                if (!StringUtils.isNullOrEmpty(cacheLocation) && !StringUtils.equalsIgnoreCase(cacheLocation, ":memory:")) {
                    if (this.getBooleanSetting("cachemetadata", false)) {
                        throw ErrorFactory.create(ErrorSource.CORE, "Access to the disk is denied.");
                    }
                    if (this.getBooleanSetting("autocache", false)) {
                        throw ErrorFactory.create(ErrorSource.CORE, "Access to the disk is denied.");
                    }
                }
            }
            if (!StringUtils.isNullOrEmpty(this.getConnectionProperty("RecordToFile"))) {
                this.checkPermission("RecordToFile".toLowerCase(), this.getConnectionProperty("RecordToFile"));
            }
        }
    }

    /**
     * Resolves stat.txt inside the location when it is a directory, otherwise beside it. With
     * inTransaction and a folder named "schema", the parent is used, so "/data/schema" gives
     * "/data/stat.txt". The file must be readable and writable, or creatable, or an error naming
     * the location is thrown. An empty location returns null.
     */
    public String getStatFilePath() throws CodedException {
        String path = this.getLocation();
        File statFile = null;
        if (!StringUtils.isNullOrEmpty(path)) {
            File container = new File(path);
            if (this.inTransaction && StringUtils.equalsIgnoreCase(container.getName(), "schema")) {
                container = container.getParentFile();
            }
            if (container.isDirectory()) {
                statFile = new File(container, "stat.txt");
            } else {
                statFile = new File(container.getParent(), "stat.txt");
            }
            boolean usable = true;
            if (StringUtils.exists(statFile.getPath())) {
                Path statPath = statFile.toPath();
                usable = (Files.isWritable(statPath) && Files.isReadable(statPath));
            } else {
                try {
                    usable = statFile.createNewFile();
                } catch (IOException ioe) {
                    usable = false;
                    this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(ioe));
                }
            }
            if (!usable || statFile == null) {
                throw ErrorFactory.create(ErrorSource.CORE, "The file or the folder provided in the connection string is not writable. Please create a path where the driver can write files. Location: {0}", new Object[]{path});
            }
        }
        return statFile == null ? null : statFile.getAbsolutePath();
    }

    /**
     * Statistics are created fresh at each initialize, and getStatistics returns them.
     */
    private void initStatistics() throws CodedException {
        this.statistics = ConnectionStatistics.create(this);
    }
    
    // ================================================================
    // Internal Methods
    // ================================================================
    
    /**
     * Check if property is a cache key.
     */
    private boolean isCacheKeyProperty(final String propName) {
        boolean result = false;
        // With a CacheKeyProperties option, the check is a substring search for the lower-cased
        // name in the comma-joined list, so "port" is found inside "proxyport". Without the
        // option, every name outside the four known properties counts.
        final String keyProps = this.getStringOption(DbOptions.CacheKeyProperties);
        if (!StringUtils.isNullOrEmpty(keyProps)) {
            if (keyProps.indexOf(propName.toLowerCase()) != -1) {
                result = true;
            }
        } else if (!this.isKnownProperty(propName)) {
            result = true;
        }
        return result;
    }
    
    /**
     * Get catalog name.
     */
    private String resolveCatalog(final boolean skipDefault) {
        // Reads the catalog from the property named by CatalogProperty, or from "catalog". Unless
        // skipDefault, a null value falls back to the DefaultCatalog option, then, for
        // single-catalog drivers only, to CustomizedDefaultCatalogName or a fixed name. Null or
        // empty becomes "", so with skipDefault true and nothing set the result is "", not null.
        String catalog = null;
        final String catalogProp = this.getStringOption(DbOptions.CatalogProperty);
        if (StringUtils.isNullOrEmpty(catalogProp)) {
            catalog = this.getConnectionProperty("catalog");
        } else {
            catalog = this.getConnectionProperty(catalogProp);
        }
        if (!skipDefault && catalog == null) {
            final String defaultCatalog = this.getStringOption(DbOptions.DefaultCatalog);
            if (!StringUtils.isNullOrEmpty(defaultCatalog)) {
                catalog = defaultCatalog;
            } else if (!this.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false)) {
                final String customizedCatalog = this.getConnectionProperty("CustomizedDefaultCatalogName");
                if (!StringUtils.isNullOrEmpty(customizedCatalog)) {
                    catalog = customizedCatalog;
                } else {
                    catalog = "CData";
                }
            }
        }
        if (StringUtils.isNullOrEmpty(catalog)) {
            catalog = "";
        }
        if (this.isUpperCaseIdentifiers() && catalog != null) {
            catalog = catalog.toUpperCase();
        }
        return catalog;
    }
    
    /**
     * Get schema name.
     */
    private String resolveSchema(final boolean skipDefault) {
        // The schema setting, used only with AllowMultipleSchemas, wins; next comes the property
        // named by SchemaProperty, or "schema". Unless skipDefault, null falls back to
        // CustomizedDefaultSchemaName or a fixed name. Unlike resolveCatalog, null stays null, so
        // a connected connection without a schema reports null.
        String schema = this.getSchemaSetting();
        if (schema == null || schema.length() <= 0) {
            final String schemaProp = this.getStringOption(DbOptions.SchemaProperty);
            if (StringUtils.isNullOrEmpty(schemaProp)) {
                schema = this.getConnectionProperty("schema");
            } else {
                schema = this.getConnectionProperty(schemaProp);
            }
        }
        if (!skipDefault && schema == null) {
            final String customizedSchema = this.getConnectionProperty("CustomizedDefaultSchemaName");
            if (!StringUtils.isNullOrEmpty(customizedSchema)) {
                schema = customizedSchema;
            } else {
                schema = "JDBCODBC";
            }
        }
        if (this.isUpperCaseIdentifiers() && schema != null) {
            schema = schema.toUpperCase();
        }
        return schema;
    }
    
    /**
     * Merges the columns of all tables; a repeated column name is an error.
     */
    private ColumnInfoList combineTableColumns(final Hashtable<String, ColumnInfoList> metadata) throws CodedException {
        final ColumnInfoList allColumns = new ColumnInfoList();
        final Enumeration<String> tableNames = metadata.keys();
        while (tableNames.hasMoreElements()) {
            final String tableName = tableNames.nextElement().toString();
            final ColumnInfoList tableInfo = metadata.get(tableName);
            for (int i = 0; i < tableInfo.size(); ++i) {
                final ColumnInfo column = tableInfo.get(i);
                // Duplicates are judged by hasColumn on name and alias, so two tables that both
                // have "Id" make the merge throw.
                if (allColumns.hasColumn(column.getColumnName(), column.getColumnAlias())) {
                    throw ErrorFactory.create(ErrorSource.CORE, "The column name [{0}] already exists.", new Object[] { column.getColumnName() });
                }
                allColumns.add(column);
            }
        }
        return allColumns;
    }
    
    /**
     * Derives result column metadata for a select list. Wildcards expand to a table's columns,
     * named columns copy their source ColumnInfo with the select alias, and anything else is typed
     * by evaluating its expression. Columns that cannot be resolved are left out.
     */
    private ColumnInfoList buildResultColumns(final SqlStatement sql, final Hashtable<String, ColumnInfoList> metadata) throws Exception {
        ColumnInfoList allColumns = new ColumnInfoList();
        for (final SqlColumn column : sql.getColumns()) {
            if (column instanceof SqlWildcardColumn) {
                final SqlTable table = column.getTable();
                if (table == null) {
                    final String tableName = sql.getTable().getValidName().toLowerCase();
                    if (!metadata.containsKey(tableName)) {
                        // An unqualified * whose main table is not a key in the map merges every
                        // registered table, and that merge throws when names repeat. A qualified *
                        // on an unknown table is skipped.
                        allColumns.add(this.combineTableColumns(metadata).getColumnInfos());
                    } else {
                        allColumns.add(metadata.get(tableName).getColumnInfos());
                    }
                }
                else {
                    if (!metadata.containsKey(table.getValidName().toLowerCase())) {
                        continue;
                    }
                    allColumns.add(metadata.get(table.getValidName().toLowerCase()).getColumnInfos());
                }
            }
            else if (column instanceof SqlGeneralColumn) {
                final SqlTable table = column.getTable();
                ColumnInfo columnInfo = null;
                final String columnName = column.getColumnName();
                if (table == null) {
                    final String sqlTable = (sql.getTable() == null) ? null : sql.getTable().getValidName().toLowerCase();
                    if (sqlTable != null && metadata.containsKey(sqlTable)) {
                        final ColumnInfoList tableInfo = metadata.get(sqlTable);
                        if (tableInfo.hasColumn(columnName, null)) {
                            columnInfo = tableInfo.getColumnInfo(columnName);
                        }
                    }
                }
                else {
                    // Qualified columns resolve their qualifier through the statement's aliases
                    // first, then look up the resolved column name in that table's list.
                    final SqlTable sqlTable = sql.getResolvedTable(table.getValidName());
                    if (sqlTable != null) {
                        final String tableKey = sqlTable.getValidName().toLowerCase();
                        if (metadata.containsKey(tableKey)) {
                            final ColumnInfoList tableInfo = metadata.get(tableKey);
                            if (tableInfo.hasColumn(sql.getResolvedColumn(table.getName(), columnName).getColumnName(), null)) {
                                columnInfo = tableInfo.getColumnInfo(sql.getResolvedColumn(table.getName(), columnName).getColumnName());
                            }
                        }
                    }
                }
                if (columnInfo != null) {
                    // The alias replaces the column name, while the ordinal, type, flags and
                    // reference all come from the source column.
                    allColumns.add(new ColumnInfo(columnInfo.getOrdinal(), columnInfo.getCatalogName(), columnInfo.getSchemaName(), columnInfo.getTableName(), column.getAlias(), columnInfo.getDataType(), columnInfo.getBinaryDataType(), columnInfo.getColumnSize(), columnInfo.getPrecision(), columnInfo.getScale(), columnInfo.getIsDbGenerated(), columnInfo.getIsOwnedByDB(), columnInfo.getIsHidden(), columnInfo.getIsNullable(), columnInfo.getIsReadonly(), columnInfo.getIsKey(), columnInfo.getIsAutoIncrement(), columnInfo.getDescription(), columnInfo.getReference(), InfoUtilities.cloneExtraInfo(columnInfo)));
                }
            }
            else {
                // Computed column: derive its type from the expression
                final Expression expression = this.getFormulaConverter().createExpression(column);
                final ColumnUidCollector collector = new ColumnUidCollector(metadata);
                final ColumnInfoList referencedColumns = collector.collect(column);
                final ResultDataType resultType = expression.getResultType(new StatementEvaluationContext(this, sql, referencedColumns.getColumnInfos()));
                // Computed columns get ordinal 0, no table, all flags false, and the signed form
                // of the evaluated type with its size, precision and scale.
                allColumns.add(new ColumnInfo(0, null, null, null, column.getAlias(), UnsignedDataTypes.convertToSignedDataType(resultType.DataType), 0, resultType.ColumnSize, resultType.Precision, resultType.Scale, false, false, false, false, false, false, false, null, null, null));
            }
        }
        return allColumns;
    }

	/**
	 * Fills the table map recursively: both sides of a UNION, then each WITH query, then joins,
	 * FROM tables, the main table and a MERGE source. nestedName carries the name of the CTE being
	 * defined, so that a reference to itself is not looked up in the catalog.
	 */
	private void registerStatementTables(SqlStatement sqlStatement, Hashtable<String, ColumnInfoList> tables,
			String nestedName, PseudoColumnList ctx) throws Exception {
		if (sqlStatement instanceof SqlSelectUnionStatement) {
			SqlSelectUnionStatement sqlSelectUnionStatement = (SqlSelectUnionStatement) sqlStatement;
			registerStatementTables(sqlSelectUnionStatement.getLeft(), tables, nestedName, ctx);
			registerStatementTables(sqlSelectUnionStatement.getRight(), tables, nestedName, ctx);
		}

		if (sqlStatement.getWithClause() != null) {
			for (SqlCommonTableExpression cte : sqlStatement.getWithClause()) {
				if (cte.getQuery() != null) {
					registerStatementTables(cte.getQuery(), tables, cte.getName(), ctx);
					ColumnInfoList list = buildResultColumns(cte.getQuery(), tables);
					List<SqlColumn> columnNames = cte.getColumns();
					if (columnNames != null) {
						// Explicit CTE column names rename by position. Extra result columns keep
						// their own names and extra names are ignored, so WITH t(a,b) AS (SELECT
						// x,y,z ...) yields a, b and z.
						for (int i = 0; i < list.size(); i++) {
							ColumnInfo columnInfo = list.getColumnInfo(i);
							if (i >= columnNames.size()) {
								break;
							}
							String columnName = columnNames.get(i).getColumnName();
							list.set(i, ColumnInfo.createFrom(columnInfo, columnInfo.getOrdinal(),
									columnInfo.getCatalogName(), columnInfo.getSchemaName(), columnInfo.getTableName(),
									columnInfo.getTableAlias(), columnName, columnName, columnInfo.getDataType(),
									columnInfo.getBinaryDataType(), columnInfo.getColumnSize(),
									columnInfo.getPrecision(), columnInfo.getScale(), columnInfo.getIsDbGenerated(),
									columnInfo.getIsOwnedByDB(), columnInfo.getIsHidden(), columnInfo.getIsNullable(),
									columnInfo.getIsReadonly(), columnInfo.getIsKey(), columnInfo.getIsAutoIncrement(),
									columnInfo.getDescription(), columnInfo.getReference()));
						}
					}

					// The CTE is stored under its lower-cased name, so later FROM references find
					// it in the map before any catalog lookup.
					tables.put(cte.getName().toLowerCase(), list);
				}
			}
		}

		SqlCollection<SqlJoin> sqlJoins = null;
		SqlCollection<SqlTable> sqlTables = null;
		if (sqlStatement instanceof SqlQueryStatement) {
			sqlJoins = ((SqlQueryStatement) sqlStatement).getJoins();
			if (sqlStatement instanceof SqlSelectStatement) {
				sqlTables = ((SqlSelectStatement) sqlStatement).getTables();
			}
		}

		// Columns are scoped to their table when the statement reads from more than one source
		boolean autoAlias = sqlTables != null && sqlTables.size() > 1
				|| (sqlJoins != null && sqlJoins.size() > 0 ? true : false);

		SqlTable table;
		if (sqlJoins != null) {
			for (Object oJoin : sqlJoins) {
				SqlJoin join = (SqlJoin) oJoin;
				table = join.getTable();
				if (table != null) {
					registerTable(table, tables, autoAlias, nestedName, ctx);
				}
			}
		}

		if (sqlTables != null) {
			for (Object oTable : sqlTables) {
				table = (SqlTable) oTable;
				registerTable(table, tables, autoAlias, nestedName, ctx);
			}
		}

		if (sqlStatement.getTable() != null) {
			registerTable(sqlStatement.getTable(), tables, autoAlias, nestedName, ctx);
		}

		if (sqlStatement instanceof SqlMergeStatement) {
			SqlMergeStatement merge = (SqlMergeStatement) sqlStatement;
			if (merge.getSourceTable() != null) {
				// The merge source is registered without auto alias, so its column list is stored
				// without copying.
				registerTable(merge.getSourceTable(), tables, false, nestedName, ctx);
			}
		}

	}

	/**
	 * A derived table registers its inner statement first and stores the inner result columns
	 * under its own name. A nested join recurses instead of registering the table. Otherwise the
	 * joined table is registered, and then the table itself from the catalog, unless it is a
	 * table-valued function, a self-reference, or already present.
	 */
	private void registerTable(SqlTable table, Hashtable<String, ColumnInfoList> tables, boolean autoAlias,
			String nestedName, PseudoColumnList ctx) throws Exception {
		if (table.getQuery() != null) {
			registerStatementTables(table.getQuery(), tables, nestedName, ctx);
			tables.put(table.getValidName().toLowerCase(), buildResultColumns(table.getQuery(), tables));
		}

		if (table.getNestedJoin() != null) {
			SqlTable nested = table.getNestedJoin();
			if (nested != null) {
				registerTable(nested, tables, autoAlias, nestedName, ctx);
			}
		} else {
			if (table.getJoin() != null) {
				SqlTable joined = table.getJoin().getTable();
				if (joined != null) {
					registerTable(joined, tables, autoAlias, nestedName, ctx);
				}
			}

			if (table.getTableValueFunction() == null && !StringUtils.isEmpty(table.getName())) {
				// An unqualified reference to the expression being defined points back to itself
				boolean isPseudo = false;
				// An unqualified name already in the map (a CTE) gives its columns to an alias too
				ColumnInfoList cte = null;
				if (StringUtils.isEmpty(table.getCatalog()) && StringUtils.isEmpty(table.getSchema())) {
					isPseudo = StringUtils.sameName(nestedName, table.getName());
					cte = tables.get(table.getName().toLowerCase());
				}

				String tableName = table.getValidName().toLowerCase();
				// This key check is why CTEs and derived tables must be registered before the
				// tables that reference them. A name already in the map is never looked up in the
				// catalog, so a CTE hides a real table of the same name, also under an alias.
				if (!isPseudo && !tables.containsKey(tableName) && cte != null) {
					tables.put(tableName, cte);
				} else if (!isPseudo && !tables.containsKey(tableName)) {
					// The catalog lookup expands patterns, includes hidden columns, drops hidden
					// tables and matches the catalog, and adds the API call column when
					// ShowAPICallColumn is set. The columns are then filtered against the pseudo
					// column context.
					ColumnListOptions options = new ColumnListOptions();
					options.expandTables = true;
					options.includeHiddenTables = false;
					options.includeHiddenColumns = true;
					options.matchCatalog = true;
					if (getBooleanSetting("ShowAPICallColumn", false)) {
						options.showApiCallColumn = true;
					}

					ColumnInfoList tableColumns = new ColumnInfoList(
							getColumnInfos(table.getCatalog(), table.getSchema(), table.getName(), options))
									.filterColumns(table.getName(), false, ctx);
					if (autoAlias) {
						// With several sources the list is copied through copyColumnList, which
						// renumbers ordinals from 0 and sets every flag to false except nullable,
						// which becomes true.
						tableColumns = copyColumnList(tableColumns);
					}

					tables.put(tableName, tableColumns);
				}
			}

		}
	}

	/**
	 * Binds any ISupportConnection to this connection. null and other objects are ignored, since
	 * instanceof is false for null.
	 */
	private void attachConnection(Object extension) {
		if (extension instanceof ISupportConnection) {
			((ISupportConnection) extension).setConnection(this);
		}

	}

	public TableInfo[] getTableInfos(String catalogName, String schemaName, String tableName, TableListOptions options)
			throws Exception {
		ITableTypeExtension ext = getTableTypeExtension();
		String[] types = ext.getTableTypes();
		return queryTables(catalogName, schemaName, tableName, types, options);
	}

	/**
	 * Lists tables by querying the layered data access and filtering locally. If the data access
	 * filters metadata itself, patterns go straight through, per browsable catalog or schema when
	 * asked. Otherwise the types are split into two groups, according to QueryFullMetadata.
	 * Finally hidden tables are removed and the list sorted, when the options ask for it.
	 */
	public TableInfo[] queryTables(String catalogName, String schemaName, String tableName, String[] typeFilters,
			TableListOptions options) throws Exception {
		// With matchCatalog, the views layer is used only for the user views schema.
		// getDataAccessMode(false) clears that layer's flag for every other schema.
		boolean includeTempTables = true;
		if (options.matchCatalog) {
			includeTempTables = isUserViewsSchema(catalogName, schemaName);
		}

		IDataAccess meta = getDataAccessMode(includeTempTables);
		TableInfoList list = new TableInfoList();
		List<SearchFilter> filters = new ArrayList();
		// SearchFilter.create classifies each pattern. Mode 1 values are sent to the data access,
		// other modes send null there, and non-zero modes are applied locally afterwards.
		SearchFilter catalogFilter = SearchFilter.create(catalogName, "CatalogName", options.exactMatch);
		SearchFilter schemaFilter = SearchFilter.create(schemaName, "SchemaName", options.exactMatch);
		SearchFilter tableNameFilter = SearchFilter.create(tableName, "TableName", options.exactMatch);
		if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
			if (options.perCatalog && !StringUtils.isEmpty(this.connectionSettings.browsableCatalogs)) {
				// Errors for a catalog are swallowed unless strict and metadata-fatal, or
				// isFatalException says so. A failing catalog just contributes no rows.
				for (CatalogInfo catalog : loadCatalogs(catalogName, options.strict)) {
					try {
						for (SchemaInfo schema : loadSchemasFiltered(catalog.getCatalogName(), schemaName,
								includeTempTables, options.strict)) {
							list.add(meta.getTables(schema.getCatalogName(), schema.getSchemaName(), tableName,
									typeFilters));
						}
					} catch (Exception ex) {
						boolean bMissingCatalog = ErrorFactory.isFatalForMetadata(ex);
						if (bMissingCatalog && options.strict || this.isFatalException(this, ex)) {
							throw ex;
						}
					}
				}
			} else if (options.perSchema && !StringUtils.isEmpty(this.connectionSettings.browsableSchemas)) {
				for (SchemaInfo schemaInfo : loadSchemasFiltered(catalogName, schemaName, includeTempTables,
						options.strict)) {
					try {
						list.add(meta.getTables(schemaInfo.getCatalogName(), schemaInfo.getSchemaName(),
								tableName, typeFilters));
					} catch (Exception ex) {
						boolean bMissingSchema = ErrorFactory.isFatalForMetadata(ex);
						if (bMissingSchema && options.strict || this.isFatalException(this, ex)) {
							throw ex;
						}
					}
				}
			} else {
				list.add(meta.getTables(catalogName, schemaName, tableName, typeFilters));
			}
		} else {
			String[] subObjects = (String[]) this.getDbOption(DbOptions.QueryFullMetadata);
			boolean isTables = indexOfValue(subObjects, "Tables") > -1;
			boolean isViews = indexOfValue(subObjects, "Views") > -1;
			List<String> tableList = new ArrayList();
			List<String> viewList = new ArrayList();
			// A null type list takes both the table and the view types of the extension. Which
			// group each lands in depends on whether QueryFullMetadata names Tables or Views.
			if (typeFilters == null) {
				ITableTypeExtension typeExt = getTableTypeExtension();
				if (isTables) {
					Collections.addAll(tableList, typeExt.getTableTypes());
				} else {
					Collections.addAll(viewList, typeExt.getTableTypes());
				}

				if (isViews) {
					Collections.addAll(tableList, typeExt.getViewTypes());
				} else {
					Collections.addAll(viewList, typeExt.getViewTypes());
				}
			} else {
				for (int i = 0; i < typeFilters.length; i++) {
					String typeName = typeFilters[i];
					int kind = getTableTypeIndex(typeName);
					if (kind == 0) {
						if (isTables) {
							tableList.add(typeName);
						} else {
							viewList.add(typeName);
						}
					} else if (kind == 1) {
						if (isViews) {
							tableList.add(typeName);
						} else {
							viewList.add(typeName);
						}
					}
				}
			}

			// The first group is fetched in one call with only mode 1 values. Every non-zero
			// filter is then applied again locally to those rows.
			String _catalogName = catalogFilter.mode == 1 ? catalogFilter.value : null;
			String _schemaName = schemaFilter.mode == 1 ? schemaFilter.value : null;
			tableName = tableNameFilter.mode == 1 ? tableNameFilter.value : null;
			String[] _typeFilters;
			if (tableList.size() > 0) {
				_typeFilters = tableList.toArray(new String[tableList.size()]);
				list.add(meta.getTables(_catalogName, _schemaName, tableName, _typeFilters));
				if (catalogFilter.mode != 0) {
					filters.add(catalogFilter);
				}

				if (schemaFilter.mode != 0) {
					filters.add(schemaFilter);
				}

				if (tableNameFilter.mode != 0) {
					filters.add(tableNameFilter);
				}

				if (filters.size() > 0) {
					list.applyFilters(filters);
				}
			}

			if (viewList.size() > 0) {
				_typeFilters = viewList.toArray(new String[viewList.size()]);
				// The filter list is reused from the first group, so it is cleared before the
				// second group starts.
				filters.clear();
				CacheFeatures flags = MetadataCacheAccess.getCacheFeatures(this);
				boolean noMetadataCache = this.connectionConfig.isRawMetadata()
						&& !this.getBooleanSetting("ForceMetadataCache", false);
				// The table name is dropped from the backend call when no metadata cache layer is in use or
				// neither metadata flag is set. It is restored below when the backend supports
				// exact table filtering or a pseudo table provider is configured.
				if (noMetadataCache || !flags.views && !flags.tables) {
					tableName = null;
				}

				boolean sqlFilterSupport = ConfigHolder.current
						.getConfigAsBoolean(DbOptions.SupportsMetadataTableExactFilter, false);
				boolean isMetadataExtension = ConfigHolder.current.getConfigAsObject(
						DbOptions.PseudoTableProvider) != null;
				if (sqlFilterSupport || isMetadataExtension) {
					tableName = tableNameFilter.mode == 1 ? tableNameFilter.value : null;
				}

				if (options.perCatalog && !StringUtils.isEmpty(this.connectionSettings.browsableCatalogs)) {
					for (CatalogInfo catalog : loadCatalogs(catalogName, options.strict)) {
						try {
							for (SchemaInfo schema : loadSchemasFiltered(catalog.getCatalogName(), schemaName,
									includeTempTables, options.strict)) {
								list.add(meta.getTables(schema.getCatalogName(), schema.getSchemaName(),
										tableName, _typeFilters));
							}
						} catch (Exception ex) {
							boolean bMissingCatalog = ErrorFactory.isFatalForMetadata(ex);
							if (bMissingCatalog && options.strict || this.isFatalException(this, ex)) {
								throw ex;
							}
						}
					}
				} else if (options.perSchema && !StringUtils.isEmpty(this.connectionSettings.browsableSchemas)) {
					for (SchemaInfo schema : loadSchemasFiltered(catalogName, schemaName, includeTempTables,
							options.strict)) {
						try {
							list.add(meta.getTables(schema.getCatalogName(), schema.getSchemaName(), tableName,
									_typeFilters));
						} catch (Exception ex) {
							boolean bMissingSchema = ErrorFactory.isFatalForMetadata(ex);
							if (bMissingSchema && options.strict || this.isFatalException(this, ex)) {
								throw ex;
							}
						}
					}
				} else if (options.allSchemas) {
					for (SchemaInfo schemaInfo : loadSchemasFiltered(catalogName, schemaName, includeTempTables,
							options.strict)) {
						try {
							list.add(meta.getTables(schemaInfo.getCatalogName(), schemaInfo.getSchemaName(),
									tableName, _typeFilters));
						} catch (Exception ex) {
							boolean bMissingSchema = ErrorFactory.isFatalForMetadata(ex);
							if (bMissingSchema && options.strict || this.isFatalException(this, ex)) {
								throw ex;
							}
						}
					}
				} else {
					list.add(meta.getTables(_catalogName, _schemaName, tableName, _typeFilters));
				}

				// isSpecialStatus covers modes 2 to 6, which were never sent to the data access
				// and therefore must be checked locally.
				if (this.isSpecialStatus(catalogFilter)) {
					filters.add(catalogFilter);
				}

				if (this.isSpecialStatus(schemaFilter)) {
					filters.add(schemaFilter);
				}

				// The table filter is applied again locally unless the backend filters tables
				// exactly and a name was actually sent.
				if (!sqlFilterSupport || tableName == null) {
					filters.add(tableNameFilter);
				}

				if (filters.size() > 0) {
					list.applyFilters(filters);
				}
			}
		}

		// Filter 1001 on TableName is the same filter getFilteredColumnInfos adds when hidden
		// tables are excluded.
		if (!options.includeHiddenTables) {
			filters.clear();
			filters.add(new SearchFilter(1001, null, null, "TableName"));
			list.applyFilters(filters);
		}

		if (options.sort) {
			list.sort();
		}

		return list.toArray();
	}

	public TableInfo[] getViewInfos(String catalogName, String schemaName, String viewName, TableListOptions options)
			throws Exception {
		ITableTypeExtension ext = getTableTypeExtension();
		String[] types = ext.getViewTypes();
		return queryTables(catalogName, schemaName, viewName, types, options);
	}

	public ColumnInfo[] getColumnInfos(String catalogName, String schemaName, String tableName,
			ColumnListOptions options) throws Exception {
		return getFilteredColumnInfos(catalogName, schemaName, tableName, (String) null, options);
	}

	/**
	 * First chooses the source: MetaQueryExecutor for the driver's own metadata tables, the batch
	 * context for temp tables, else the layered data access. With backend filter support the
	 * arguments go straight through. Otherwise names are resolved, expanded per table, or fetched
	 * whole and filtered. Then hidden filters, API call columns and an empty-result check follow.
	 */
	public ColumnInfo[] getFilteredColumnInfos(String catalogName, String schemaName, String tableName,
			String columnName, ColumnListOptions options) throws Exception {
		Object meta;
		if (JdbcTypes.isMetadataTable(catalogName, schemaName, tableName)) {
			meta = new MetaQueryExecutor(this);
		} else if (!StringUtils.isEmpty(tableName) && SqlUtilities.isTempTable(tableName)) {
			meta = this.getBatchContext().forTempTable(tableName);
		} else {
			boolean includeTempTables = true;
			if (options.matchCatalog) {
				includeTempTables = isUserViewsSchema(catalogName, schemaName);
			}

			meta = getDataAccessMode(includeTempTables);
		}

		ColumnInfoList list = new ColumnInfoList();
		SearchFilter catalogFilter = SearchFilter.create(catalogName, "CatalogName", options.exactMatch);
		SearchFilter schemaFilter = SearchFilter.create(schemaName, "SchemaName", options.exactMatch);
		SearchFilter tableNameFilter = SearchFilter.create(tableName, "TableName", options.exactMatch);
		SearchFilter columnNameFilter = SearchFilter.create(columnName, "ColumnName", options.exactMatch);
		List<SearchFilter> filters = new ArrayList();
		String[] _typeFilters;
		if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
			list.add(((IDataAccess) meta).getColumns(catalogName, schemaName, tableName, columnName));
		} else if (meta instanceof MetaQueryExecutor) {
			list.add(((IDataAccess) meta).getColumns(catalogFilter.value,
					schemaFilter.value, tableNameFilter.value, columnNameFilter.value));
		} else {
			String tempTableName;
			if (meta instanceof TempTableStore) {
				list.add(((IDataAccess) meta).getColumns(catalogFilter.value,
						schemaFilter.value, JdbcTypes.normalizeIdentifier(tableNameFilter.value),
						columnNameFilter.value));
			} else {
				_typeFilters = (String[]) this.getDbOption(DbOptions.QueryFullMetadata);
				tempTableName = "Columns";
				boolean bFullMetadata = indexOfValue(_typeFilters, tempTableName) > -1;
				Object pdef = null;
				IDataAccess activeMetadata;
				if (bFullMetadata) {
					if (!StringUtils.isEmpty(tableName)) {
						// A table with its own .rsd script is read from the default data access,
						// and no name filters are added, because that script answers for that
						// table alone.
						tempTableName = tableName + "." + "rsd";
						pdef = this.getScriptStore().findDefinition(tempTableName);
						if (pdef != null) {
							activeMetadata = this.getDefaultDataAccess();
							list.add(activeMetadata.getColumns(catalogName, schemaName, tableName, columnName));
						}
					}

					if (pdef == null) {
						list.add(((IDataAccess) meta).getColumns(catalogFilter.mode == 1 ? catalogFilter.value
								: null, schemaFilter.mode == 1 ? schemaFilter.value : null,
								tableNameFilter.mode == 1 ? tableNameFilter.value : null,
								columnNameFilter.mode == 1 ? columnNameFilter.value : null));
						if (catalogFilter.mode != 0) {
							filters.add(catalogFilter);
						}

						if (schemaFilter.mode != 0) {
							filters.add(schemaFilter);
						}

						if (tableNameFilter.mode != 0) {
							filters.add(tableNameFilter);
						}

						if (columnNameFilter.mode != 0) {
							filters.add(columnNameFilter);
						}
					}
				} else {
					String filterCatalog = catalogFilter.mode == 1 ? catalogFilter.value : null;
					String filterSchema = schemaFilter.mode == 1 ? schemaFilter.value : null;
					String filterTable = tableNameFilter.mode == 1 ? tableNameFilter.value : null;
					String filterColumn = columnNameFilter.mode == 1 ? columnNameFilter.value : null;
					activeMetadata = (IDataAccess) meta;
					boolean rawMetadata = this.connectionConfig.isRawMetadata();
					boolean bSupportsMultipleCatalogs = this.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
					// Outside raw metadata, a missing catalog or schema defaults to the
					// connection's current one on drivers that support several catalogs or
					// schemas.
					if (filterCatalog == null && bSupportsMultipleCatalogs && !rawMetadata) {
						tempTableName = this.getCatalogName();
						if (!StringUtils.isEmpty(tempTableName)) {
							filterCatalog = tempTableName;
						}
					}

					boolean bSupportsMultipleSchemas = this.getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
					if (filterSchema == null && bSupportsMultipleSchemas && !rawMetadata) {
						tempTableName = this.getSchemaName();
						if (!StringUtils.isEmpty(tempTableName)) {
							filterSchema = tempTableName;
						}
					}

					boolean bExpandCatalogSchemas = this.getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
					boolean bExpandCatalog = filterCatalog == null && bExpandCatalogSchemas && bSupportsMultipleCatalogs;
					boolean bExpandSchema = filterSchema == null && bExpandCatalogSchemas && bSupportsMultipleSchemas;
					boolean bExpandTable = filterTable == null && bExpandCatalogSchemas;
					TableInfo[] tables;
					// Expansion runs only when asked, when some part is unspecified, when raw
					// metadata is off, and when no .rsd view matches. Each table and view found
					// then gets its own column query.
					if (options.expandTables && (bExpandTable || bExpandCatalog || bExpandSchema) && !rawMetadata) {
						pdef = this.findView(filterCatalog, filterSchema, filterTable, "rsd");
						if (pdef == null) {
							TableListOptions tableOptions = new TableListOptions();
							tableOptions.allSchemas = true;
							tableOptions.includeHiddenTables = options.includeHiddenTables;
							tableOptions.sort = false;
							tableOptions.exactMatch = true;
							tableOptions.strict = options.strict;
							tables = null;

							try {
								tables = this.getTableInfos(catalogName, schemaName, tableName, tableOptions);
							} catch (Exception ex) {
								boolean e = ErrorFactory.isFatalForMetadata(ex);
								if (e && options.strict || this.isFatalException(this, ex)) {
									throw ex;
								}
							}

							TableInfo[] views = null;

							try {
								views = this.getViewInfos(catalogName, schemaName, tableName, tableOptions);
							} catch (Exception ex) {
								boolean e = ErrorFactory.isFatalForMetadata(ex);
								if (e && options.strict || this.isFatalException(this, ex)) {
									throw ex;
								}
							}

							int cTables = tables == null ? 0 : tables.length;
							int cViews = views == null ? 0 : views.length;

							// Tables come first and then views, in one index range: i < cTables
							// reads tables[i], else views[i - cTables].
							for (int i = 0; i < cTables + cViews; ++i) {
								try {
									TableInfo table = i < cTables ? tables[i] : views[i - cTables];
									list.add(activeMetadata.getColumns(table.getCatalogName(),
											table.getSchemaName(), table.getTableName(), filterColumn));
								} catch (Exception ex) {
									boolean e = ErrorFactory.isFatalForMetadata(ex);
									if (e && options.strict || this.isFatalException(this, ex)) {
										throw ex;
									}
								}
							}

							// When the expansion found nothing, one direct call is made with the
							// resolved names, and its special-mode patterns are filtered locally.
							if (cTables + cViews == 0) {
								list.add(activeMetadata.getColumns(filterCatalog, filterSchema, filterTable,
										filterColumn));
								if (this.isSpecialStatus(catalogFilter)) {
									filters.add(catalogFilter);
								}

								if (this.isSpecialStatus(schemaFilter)) {
									filters.add(schemaFilter);
								}

								if (this.isSpecialStatus(tableNameFilter)) {
									filters.add(tableNameFilter);
								}
							}

							if (columnNameFilter.mode != 0) {
								filters.add(columnNameFilter);
							}
						} else {
							list.add(activeMetadata.getColumns(filterCatalog, filterSchema, filterTable,
									filterColumn));
							if (this.isSpecialStatus(catalogFilter)) {
								filters.add(catalogFilter);
							}

							if (this.isSpecialStatus(schemaFilter)) {
								filters.add(schemaFilter);
							}

							if (this.isSpecialStatus(tableNameFilter)) {
								filters.add(tableNameFilter);
							}

							if (columnNameFilter.mode != 0) {
								filters.add(columnNameFilter);
							}
						}
					} else {
						list.add(activeMetadata.getColumns(filterCatalog, filterSchema, filterTable,
								filterColumn));
						if (this.isSpecialStatus(catalogFilter)) {
							filters.add(catalogFilter);
						}

						if (this.isSpecialStatus(schemaFilter)) {
							filters.add(schemaFilter);
						}

						if (this.isSpecialStatus(tableNameFilter)) {
							filters.add(tableNameFilter);
						}

						if (columnNameFilter.mode != 0) {
							filters.add(columnNameFilter);
						}
					}
				}
			}
		}

		if (!options.includeHiddenTables) {
			filters.add(new SearchFilter(1001, null, null, "TableName"));
		}

		if (!options.includeHiddenColumns) {
			filters.add(new SearchFilter(1002, null, null, "TableName"));
		}

		list.applyFilters(filters);
		// API call columns follow the last column and are numbered from its ordinal: if the last
		// ordinal is 5, the first added gets 5, then 6, since nextOrdinal++ is a post-increment.
		// Only entries with no table name, or naming the requested table, are added, each taking
		// the last column's catalog, schema and table.
		if (!(meta instanceof MetaQueryExecutor) && options.showApiCallColumn && list.size() > 0) {
			ColumnInfoList apiColumnList = getApiCallColumns();
			if (apiColumnList != null) {
				ColumnInfo lastInfo = list.getColumnInfo(list.size() - 1);
				int nextOrdinal = lastInfo.getOrdinal();

				for (int i = 0; i < apiColumnList.size(); ++i) {
					ColumnInfo c = apiColumnList.getColumnInfo(i);
					if (StringUtils.isEmpty(c.getTableName())
							|| !StringUtils.isEmpty(tableName) && StringUtils.sameName(tableName, c.getTableName())) {
						list.add(ColumnInfo.createFrom(c, nextOrdinal++, lastInfo.getCatalogName(),
								lastInfo.getSchemaName(), lastInfo.getTableName(), lastInfo.getTableAlias(),
								c.getColumnName(), c.getColumnAlias(), c.getDataType(), c.getBinaryDataType(),
								c.getColumnSize(), c.getPrecision(), c.getScale(), c.getIsDbGenerated(),
								c.getIsOwnedByDB(), c.getIsHidden(), c.getIsNullable(), c.getIsReadonly(),
								c.getIsKey(), c.getIsAutoIncrement(), c.getDescription(), c.getReference()));
					}
				}
			}
		}

		// A named table that yields no columns throws a METADATA error marked with
		// setFatalForMetadata(false). A null table name returns an empty array instead.
		if (tableName != null && list.size() <= 0) {
			throw DriverExceptionFactory.createErrorWithSource(ErrorSource.METADATA, "Unable to retrieve columns for table [{0}].",
					new Object[]{tableName == null ? "<NULL>" : tableName}).setFatalForMetadata(false);
		} else {
			return list.getColumnInfos();
		}
	}

    /**
     * Metadata tables have no keys. Keys come from the data access when it reports them; a null
     * answer for a table collects that table's columns instead. When no keys were found at all,
     * keys are derived from the columns flagged as keys.
     */
    PrimaryKeyInfo[] listPrimaryKeys(String catalog, String schema, String table, PrimaryKeyListOptions options) throws Exception  {
        if (JdbcTypes.isMetadataTable(catalog, schema, table))
            return new PrimaryKeyInfo[0];

        IDataAccess gda = getReadOnlyDataAccess();

        PrimaryKeyList list = new PrimaryKeyList();
        ColumnInfoList columns = new ColumnInfoList();

        SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", options.exactMatch);
        SearchFilter schemaFilter = SearchFilter.create(schema, "SchemaName", options.exactMatch);
        SearchFilter tableFilter = SearchFilter.create(table, "TableName", options.exactMatch);
        List<SearchFilter> filters = new ArrayList<SearchFilter>();

        if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
            PrimaryKeyInfo[] pks = gda.getPrimaryKeys(catalog, schema, table);
            list.add(pks);
        } else {

            String catalogTemp = "";
            String schemaTemp = "";
            String tableTemp = "";

            if (catalogFilter.mode == 1) {
                catalogTemp = catalogFilter.value;
            } else {
                catalogTemp = null;
            }

            if (schemaFilter.mode == 1) {
                schemaTemp = schemaFilter.value;
            } else {
                schemaTemp = null;
            }

            if (tableFilter.mode == 1) {
                tableTemp = tableFilter.value;
            } else {
                tableTemp = null;
            }

            if (options.expandCatalogSchemas && getBooleanOption(DbOptions.ExpandCatalogSchemas, true)) {
                TableListOptions tableOptions = new TableListOptions();
                tableOptions.allSchemas = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
                tableOptions.includeHiddenTables = options.requireMatch;
                tableOptions.sort = false;
                tableOptions.exactMatch = true;
                tableOptions.strict = (options.throwOnError);

                TableInfo[] tables = null;
                try { tables = getTableInfos(catalog, schema, table, tableOptions); }
                catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }

                TableInfo[] views = null;
                try { views = getViewInfos(catalog, schema, table, tableOptions); }
                catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }

                int tlen = tables == null ? 0 : tables.length;
                int vlen = views == null ? 0 : views.length;
                int len = tlen + vlen;

                TableInfo temp;
                PrimaryKeyInfo[] pks;

                for (int i = 0; i < len; i++) {
                    try {
                        temp = i < tlen ? tables[i] : views[i - tlen];

                        pks = gda.getPrimaryKeys(temp.getCatalogName(), temp.getSchemaName(), temp.getTableName());
                        if (pks != null) {
                            list.add(pks);
                        }
                        else {
                            ColumnListOptions columnOptions = new ColumnListOptions();
                            columnOptions.expandTables = (options.expandCatalogSchemas);
                            columnOptions.exactMatch = (options.exactMatch);
                            columnOptions.includeHiddenTables = (options.requireMatch);
                            columnOptions.includeHiddenColumns = (options.includeNulls);
                            columnOptions.strict = (options.throwOnError);
                            columns.add(getColumnInfos(temp.getCatalogName(), temp.getSchemaName(), temp.getTableName(), columnOptions));
                        }
                    } catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }
                }
            } else {
                PrimaryKeyInfo[] pks = gda.getPrimaryKeys(catalogTemp, schemaTemp, tableTemp);
                if (pks != null) {
                    list.add(pks);
                }
                else {
                    ColumnListOptions columnOptions = new ColumnListOptions();
                    columnOptions.expandTables = (options.expandCatalogSchemas);
                    columnOptions.exactMatch = (options.exactMatch);
                    columnOptions.includeHiddenTables = (options.requireMatch);
                    columnOptions.includeHiddenColumns = (options.includeNulls);
                    columnOptions.strict = (options.throwOnError);
                    columns.add(getColumnInfos(catalogTemp, schemaTemp, tableTemp, columnOptions));
                }

                if (isSpecialStatus(catalogFilter)) {
                    filters.add(catalogFilter);
                }

                if (isSpecialStatus(schemaFilter)) {
                    filters.add(schemaFilter);
                }

                if (isSpecialStatus(tableFilter)) {
                    filters.add(tableFilter);
                }
            }
        }

        // Any key reported by the data access returns at once, and the columns collected for other
        // tables are then ignored.
        if (list != null && list.size() > 0) {
            list.applyFilters(filters);
            return list.toArray();
        }

        // No primary keys reported by the data access: derive them from the key columns.
        String globalCatalog = getCatalogName();
        String globalSchema = getSchemaName();
        ColumnInfo column = null;
        String keyCatalog = null;
        String keySchema = null;
        StringBuilder sb = new StringBuilder(30);
        String name = "";
        HashMap<String, Short> counts = new HashMap<String, Short>();
        short seq = 0;

        // Derived keys use PrimaryKeyName, or catalog_schema_table_PRIMARYKEY, with a sequence
        // counted per name. Key columns A and B of table T in catalog C and schema S give
        // C_S_T_PRIMARYKEY with sequences 1 and 2.
        for (int i = 0; i < columns.size(); i++) {
            column = columns.get(i);
            if (column.getIsKey()) {
                keyCatalog = column.getCatalogName();
                if (keyCatalog == null) {
                    keyCatalog = globalCatalog;
                }

                keySchema = column.getSchemaName();
                if (keySchema == null) {
                    keySchema = globalSchema;
                }

                name = column.getExtraInfo("PrimaryKeyName");

                sb.setLength(0);
                if (StringUtil.isNullOrEmpty(name)) {
                    if (keyCatalog != null) {
                        sb.append(keyCatalog).append("_");
                    }

                    if (keySchema != null) {
                        sb.append(keySchema).append("_");
                    }

                    sb.append(column.getTableName()).append("_PRIMARYKEY");
                } else {
                    sb.append(name);
                }

                name = sb.toString();

                if (false == counts.containsKey(name)) {
                    seq = 1;
                } else {
                    seq = (short)(1 + counts.get(name));
                }
                counts.put(name, seq);

                list.add(new PrimaryKeyInfo(seq, name, keyCatalog, keySchema, column.getTableName(), column.getColumnName(), null));
            }
        }

        list.applyFilters(filters);

        return list.toArray();
    }

    ForeignKeyInfo[] listForeignKeys(String catalog, String schema, String table, int direction) throws Exception  {
        return listForeignKeysFiltered(catalog, schema, table, direction, false);
    }

    /**
     * The data access answer is used when it is non-null. Otherwise direction 2 scans every table
     * in the schema for references and keeps those whose primary key table and column match a key
     * column of this table. Any other direction reads the references from this table's own
     * columns.
     */
    ForeignKeyInfo[] listForeignKeysFiltered(String catalog, String schema, String table, int direction, boolean throwOnError) throws Exception  {
        IDataAccess gda = getReadOnlyDataAccess();

        ForeignKeyInfo[] list = gda.getForeignKeys(catalog, schema, table, direction);
        if (list != null) return list;

        if (2 == direction) {
            ColumnInfo[] columns = listKeyColumns(catalog, schema, table);
            TableInfo[] tables = getTables(catalog, schema, null);

            ForeignKeyList l = new ForeignKeyList();

            for (TableInfo tmp:tables) {
                try { l.add(getForeignKeysFromColumns(tmp.getCatalogName(), tmp.getSchemaName(), tmp.getTableName(), throwOnError)); }
                catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata(ex) && throwOnError) || isFatalException(this, ex)) throw ex; }
            }

            ForeignKeyInfo[] all = l.toArray();

            ForeignKeyList matches = new ForeignKeyList();

            for (ColumnInfo column: columns) {
                for (ForeignKeyInfo temp:all) {
                    if (StringUtil.equalsIgnoreCase(column.getColumnName(), temp.getPkColumnName()) &&
                        StringUtil.equalsIgnoreCase(column.getTableName(), temp.getPkTableName()))
                        matches.add(temp);
                }
            }

            list = matches.toArray();
        } else {
            list = getForeignKeysFromColumns(catalog, schema, table, throwOnError);
        }

        return list;
    }

    /**
     * When QueryFullMetadata names Procedures, all procedures are fetched unfiltered and every
     * given pattern is applied locally. Otherwise the name is never sent, catalog and schema are
     * sent as they are or expanded per schema, and the procedure filter is always applied locally.
     */
    SpInfo[] listProcedures(String catalog, String schema, String procedure, ProcedureListOptions options) throws Exception  {
        IDataAccess gda = getReadOnlyDataAccess();

        SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", options.exactMatch);
        SearchFilter schemaFilter = SearchFilter.create(schema, "SchemaName", options.exactMatch);
        SearchFilter procedureFilter = SearchFilter.create(procedure, "ProcedureName", options.exactMatch);


        ProcedureList procedures = new ProcedureList();
        List<SearchFilter> filters = new ArrayList<SearchFilter>();

        if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
            SpInfo[] list = gda.getProcedures(catalog, schema, procedure);
            procedures.add(list);
        } else {
            String[] nameSupport = (String[])getDbOption(DbOptions.QueryFullMetadata);
            if (indexOfValue(nameSupport, "Procedures") > -1) {
                procedures.add(gda.getProcedures(null, null, null));

                if (catalogFilter.mode != 0) {
                    filters.add(catalogFilter);
                }

                if (schemaFilter.mode != 0) {
                    filters.add(schemaFilter);
                }

                if (procedureFilter.mode != 0) {
                    filters.add(procedureFilter);
                }
            } else {
                String catalogTemp = "";
                String schemaTemp = "";
                String procedureTemp = "";

                if (catalogFilter.mode == 1) {
                    catalogTemp = catalogFilter.value;
                } else {
                    catalogTemp = null;
                }

                if (schemaFilter.mode == 1) {
                    schemaTemp = schemaFilter.value;
                } else {
                    schemaTemp = null;
                }

                procedureTemp = null; // never filter by default.

                if (options.expandCatalogSchemas) {
                    SchemaInfo[] schemas = loadSchemasFiltered(catalog, schema, false, options.throwOnError);

                    for (SchemaInfo info : schemas) {
                        try { procedures.add(gda.getProcedures(info.getCatalogName(), info.getSchemaName(), procedureTemp)); }
                        catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }
                    }
                } else {
                    procedures.add(gda.getProcedures(catalogTemp, schemaTemp, procedureTemp));
                }

                if (isSpecialStatus(catalogFilter)) {
                    filters.add(catalogFilter);
                }
                if (isSpecialStatus(schemaFilter)) {
                    filters.add(schemaFilter);
                }

                filters.add(procedureFilter);
            }
        }

        // Without addNameFilter, filter 1001 on ProcedureName is added, the same code queryTables
        // uses for hidden tables.
        if (!options.addNameFilter) {
            filters.add(new SearchFilter(1001, null, null, "ProcedureName"));
        }

        procedures.applyFilters(filters);

        if (options.sortResults) {
            procedures.sort();
        }

        return procedures.toArray();
    }

    /**
     * Like listProcedures, with three differences. Under QueryFullMetadata SPParameters, a plain
     * name is served only when its .rsb script exists. Catalog and schema defaults are filled in
     * as for columns. Expansion lists procedures first and then asks for each one's parameters.
     * Direction and column name filters are added at the end, depending on the options.
     */
    SpParameterInfo[] listProcedureParameters(String catalog, String schema, String procedure, ParameterListOptions options) throws Exception  {
        IDataAccess gda = getReadOnlyDataAccess();

        SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", options.exactMatch);
        SearchFilter schemaFilter = SearchFilter.create(schema, "SchemaName", options.exactMatch);
        SearchFilter procedureFilter = SearchFilter.create(procedure, "ProcedureName", options.exactMatch);

        ProcedureParameterList parms = new ProcedureParameterList();
        List<SearchFilter> filters = new ArrayList<SearchFilter>();

        if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
            SpParameterInfo[] list = gda.getProcedureParameters(catalog, schema, procedure);
            parms.add(list);
        } else {
            String[] nameSupport = (String[])getDbOption(DbOptions.QueryFullMetadata);
            if (indexOfValue(nameSupport, "SPParameters") > -1) {
                String key;
                // A non-plain name fetches every parameter and filters locally. A plain name
                // without an .rsb script returns nothing from this branch.
                if (JdbcTypes.isPlainName(procedure)) {
                    key = procedure + "." + "rsb";
                    if (getScriptStore().findScript(key) != null) {
                        SpParameterInfo[] list = getDefaultDataAccess().getProcedureParameters(catalog, schema, procedure);
                        parms.add(list);
                    }
                } else {
                    SpParameterInfo[] list = gda.getProcedureParameters(null, null, null);
                    parms.add(list);

                    if (catalogFilter.mode != 0) {
                        filters.add( catalogFilter);
                    }

                    if (schemaFilter.mode != 0) {
                        filters.add(schemaFilter);
                    }

                    if (procedureFilter.mode != 0) {
                        filters.add(procedureFilter);
                    }
                }
            } else {
                String catalogTemp = "";
                String schemaTemp = "";
                String procedureTemp = "";

                if (catalogFilter.mode == 1) {
                    catalogTemp = catalogFilter.value;
                } else {
                    catalogTemp = null;
                }

                if (schemaFilter.mode == 1) {
                    schemaTemp = schemaFilter.value;
                } else {
                    schemaTemp = null;
                }

                if (procedureFilter.mode == 1) {
                    procedureTemp = procedureFilter.value;
                } else {
                    procedureTemp = null;
                }

                // When raw metadata is on, the connection's default catalog and schema are never
                // substituted and expansion is skipped.
                boolean rawMetadata = this.connectionConfig.isRawMetadata();

                boolean hasCatalogSupport = getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
                if (catalogTemp == null && hasCatalogSupport && !rawMetadata) {
                    String catalogDefault = getCatalogName();
                    if (!StringUtil.isNullOrEmpty(catalogDefault)) {
                        catalogTemp = catalogDefault;
                    }
                }

                boolean hasSchemaSupport = getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
                if (schemaTemp == null && hasSchemaSupport && !rawMetadata) {
                    String schemaDefault = getSchemaName();
                    if (!StringUtil.isNullOrEmpty(schemaDefault)) {
                        schemaTemp = schemaDefault;
                    }
                }

                boolean shouldExpand = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
                boolean procList = (procedureTemp == null && shouldExpand);
                boolean catList = (catalogTemp == null && shouldExpand && hasCatalogSupport);
                boolean schemaList = (schemaTemp == null && shouldExpand && hasSchemaSupport);

                // Expansion needs all of the following: the caller allows it, at least one of
                // procedure, catalog or schema is still unresolved, raw metadata is off, and no "rsb"
                // resource exists for the resolved triple.
                boolean needToExpand = (options.expandCatalogSchemas &&
                                        (procList || catList || schemaList) && !rawMetadata && findView(catalogTemp, schemaTemp, procedureTemp, "rsb") == null);

                if (needToExpand) {
                    ProcedureListOptions listOptions = new ProcedureListOptions();
                    listOptions.expandCatalogSchemas = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
                    listOptions.addNameFilter = options.addNameFilter;
                    listOptions.sortResults = (false);
                    listOptions.throwOnError = options.throwOnError;

                    SpInfo[] procs = listProcedures(catalogTemp, schemaTemp, procedureTemp, listOptions);

                    if (procs != null) {
                        for (SpInfo info:procs) {
                            try {
                                SpParameterInfo[] list = gda.getProcedureParameters(info.getCatalogName(), info.getSchemaName(), info.getProcedureName());
                                parms.add(list);
                            } catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }
                        }
                    }
                } else {
                    SpParameterInfo[] list = gda.getProcedureParameters(catalogTemp, schemaTemp, procedureTemp);
                    parms.add(list);
                }

                if (isSpecialStatus(catalogFilter)) {
                    filters.add(catalogFilter);
                }

                if (isSpecialStatus(schemaFilter)) {
                    filters.add(schemaFilter);
                }

                if (isSpecialStatus(procedureFilter)) {
                    filters.add(procedureFilter);
                }
            }
        }

        if (!options.excludeDirection) {
            SearchFilter filter = new SearchFilter(6, "3", null, "Direction");
            if (isSpecialStatus(filter)) {
                filters.add(filter);
            }
        }

        if (!options.excludeOutDirection) {
            SearchFilter filter = new SearchFilter(6, "5", null, "Direction");
            filters.add(filter);
        }

        if (!options.excludeColumnName) {
            SearchFilter filter = new SearchFilter(6, "*", null, "ColumnName");
            filters.add(filter);
        }

        parms.applyFilters(filters);

        return parms.toArray();
    }

    /**
     * Same structure as listProcedures, driven by the Functions entry and the data access's
     * function calls, with the name never sent to the data access by default.
     */
    SpInfo[] listFunctions(String catalog, String schema, String func, FunctionListOptions options) throws Exception  {
        IDataAccess gda = getReadOnlyDataAccess();

        SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", options.exactMatch);
        SearchFilter schemaFilter = SearchFilter.create(schema, "SchemaName", options.exactMatch);
        SearchFilter funcFilter = SearchFilter.create(func, "FunctionName", options.exactMatch);

        ProcedureList procedures = new ProcedureList();
        List<SearchFilter> filters = new ArrayList<SearchFilter>();

        if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
            SpInfo[] list = gda.getFunctions(catalog, schema, func);
            procedures.add(list);
        } else {
            String[] nameSupport = (String[])getDbOption(DbOptions.QueryFullMetadata);
            if (indexOfValue(nameSupport, "Functions") > -1) {
                procedures.add(gda.getFunctions(null, null, null));

                if (catalogFilter.mode != 0) {
                    filters.add(catalogFilter);
                }

                if (schemaFilter.mode != 0) {
                    filters.add(schemaFilter);
                }

                if (funcFilter.mode != 0) {
                    filters.add(funcFilter);
                }
            } else {
                String catalogTemp = "";
                String schemaTemp = "";
                String functionTemp = "";

                if (catalogFilter.mode == 1) {
                    catalogTemp = catalogFilter.value;
                } else {
                    catalogTemp = null;
                }

                if (schemaFilter.mode == 1) {
                    schemaTemp = schemaFilter.value;
                } else {
                    schemaTemp = null;
                }

                functionTemp = null; // never filter by default.

                if (options.expandCatalogSchemas) {
                    SchemaInfo[] schemas = loadSchemasFiltered(catalog, schema, false, options.throwOnError);

                    for (SchemaInfo info : schemas) {
                        try { procedures.add(gda.getFunctions(info.getCatalogName(), info.getSchemaName(), functionTemp)); }
                        catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }
                    }
                } else {
                    procedures.add(gda.getFunctions(catalogTemp, schemaTemp, functionTemp));
                }

                if (isSpecialStatus(catalogFilter)) {
                    filters.add(catalogFilter);
                }
                if (isSpecialStatus(schemaFilter)) {
                    filters.add(schemaFilter);
                }

                filters.add(funcFilter);
            }
        }

        if (!options.addNameFilter) {
            filters.add(new SearchFilter(1001, null, null, "FunctionName"));
        }

        procedures.applyFilters(filters);

        if (options.sortResults) {
            procedures.sort();
        }

        return procedures.toArray();
    }

    /**
     * Expansion happens only when no function name is given: it lists the functions, then asks
     * each one for its parameters. A ColumnType "3" filter is always added last.
     */
    SpParameterInfo[] listFunctionParameters(String catalog, String schema, String func, FunctionParameterListOptions options) throws Exception  {
        IDataAccess gda = getReadOnlyDataAccess();

        SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", options.exactMatch);
        SearchFilter schemaFilter = SearchFilter.create(schema, "SchemaName", options.exactMatch);
        SearchFilter funcFilter = SearchFilter.create(func, "FunctionName", options.exactMatch);

        ProcedureParameterList parms = new ProcedureParameterList();
        List<SearchFilter> filters = new ArrayList<SearchFilter>();

        if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
            SpParameterInfo[] list = gda.getFunctionParameters(catalog, schema, func);
            parms.add(list);
        } else {
            String[] nameSupport = (String[])getDbOption(DbOptions.QueryFullMetadata);
            if (indexOfValue(nameSupport, "FunctionParameters") > -1) {
                SpParameterInfo[] list;
                list = gda.getFunctionParameters(null, null, null);
                parms.add(list);

                if (catalogFilter.mode != 0) {
                    filters.add( catalogFilter);
                }

                if (schemaFilter.mode != 0) {
                    filters.add(schemaFilter);
                }

                if (funcFilter.mode != 0) {
                    filters.add(funcFilter);
                }
            } else {
                String catalogTemp = "";
                String schemaTemp = "";
                String functionTemp = "";

                if (catalogFilter.mode == 1) {
                    catalogTemp = catalogFilter.value;
                } else {
                    catalogTemp = null;
                }

                if (schemaFilter.mode == 1) {
                    schemaTemp = schemaFilter.value;
                } else {
                    schemaTemp = null;
                }

                if (funcFilter.mode == 1) {
                    functionTemp = funcFilter.value;
                } else {
                    functionTemp = null;
                }

                boolean shouldExpand = (functionTemp == null && options.expandCatalogSchemas && getBooleanOption(DbOptions.ExpandCatalogSchemas, true));
                if (shouldExpand) {
                    FunctionListOptions listOptions = new FunctionListOptions();
                    listOptions.expandCatalogSchemas = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
                    listOptions.addNameFilter = options.requireMatch;
                    listOptions.sortResults = (false);
                    listOptions.throwOnError = options.throwOnError;

                    SpInfo[] procs = listFunctions(catalogTemp, schemaTemp, functionTemp, listOptions);

                    if (procs != null) {
                        for (SpInfo info:procs) {
                            try {
                                // getProcedureName holds the function name here, because
                                // listFunctions returns SpInfo rows.
                                SpParameterInfo[] list = gda.getFunctionParameters(info.getCatalogName(), info.getSchemaName(), info.getProcedureName());
                                parms.add(list);
                            } catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }
                        }
                    }
                } else {
                    SpParameterInfo[] list = gda.getFunctionParameters(catalogTemp, schemaTemp, functionTemp);
                    parms.add(list);
                }

                if (isSpecialStatus(catalogFilter)) {
                    filters.add(catalogFilter);
                }

                if (isSpecialStatus(schemaFilter)) {
                    filters.add(schemaFilter);
                }

                if (isSpecialStatus(funcFilter)) {
                    filters.add(funcFilter);
                }
            }
        }

        {
            SearchFilter filter = new SearchFilter(6, "3", null, "ColumnType");
            filters.add(filter);
        }

        parms.applyFilters(filters);

        return parms.toArray();
    }

    /**
     * A null index answer for any table falls back to IndexFallback. With no table name and
     * expansion on, each table and view is asked for separately.
     */
    IndexInfo[] listIndexes(String catalog, String schema, String table, IndexListOptions options) throws Exception  {
        SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", options.exactMatch);
        SearchFilter schemaFilter = SearchFilter.create(schema, "SchemaName", options.exactMatch);
        SearchFilter tableFilter = SearchFilter.create(table, "TableName", options.exactMatch);

        String catalogTemp = "";
        String schemaTemp = "";
        String tableTemp = "";

        if (catalogFilter.mode == 1) {
            catalogTemp = catalogFilter.value;
        } else {
            catalogTemp = null;
        }

        if (schemaFilter.mode == 1) {
            schemaTemp = schemaFilter.value;
        } else {
            schemaTemp = null;
        }

        if (tableFilter.mode == 1) {
            tableTemp = tableFilter.value;
        } else {
            tableTemp = null;
        }

        IndexList list = new IndexList();

        List<SearchFilter> filters = new ArrayList<SearchFilter>();

        IDataAccess gda = getReadOnlyDataAccess();

        IndexInfo[] indexes;
        if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
            indexes = gda.getIndexes(catalog, schema, table);
            if (indexes == null) {
                indexes = IndexFallback.getIndexes(this, catalog, schema, table);
            }
            list.add(indexes);
        } else {
            if (tableTemp == null && options.expandCatalogSchemas) {
                TableListOptions tableOptions = new TableListOptions();
                tableOptions.allSchemas = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
                tableOptions.includeHiddenTables = options.requireMatch;
                tableOptions.sort = false;
                tableOptions.exactMatch = true;
                tableOptions.strict = (options.throwOnError);

                TableInfo[] tables = null;
                try { tables = getTableInfos(catalog, schema, table, tableOptions); }
                catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }

                TableInfo[] views = null;
                try { views = getViewInfos(catalog, schema, table, tableOptions); }
                catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }

                int tlen = tables == null ? 0 : tables.length;
                int vlen = views == null ? 0 : views.length;
                int len = tlen + vlen;

                TableInfo temp;
                for (int i = 0; i < len; i++) {
                    try {
                        temp = i < tlen ? tables[i] : views[i - tlen];

                        indexes = gda.getIndexes(temp.getCatalogName(), temp.getSchemaName(), temp.getTableName());

                        if (indexes == null) {
                            indexes = IndexFallback.getIndexes(this, temp.getCatalogName(), temp.getSchemaName(), temp.getTableName());
                        }

                        list.add(indexes);
                    } catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }
                }
            } else {
                indexes = gda.getIndexes(catalogTemp, schemaTemp, tableTemp);

                if (indexes == null) {
                    indexes = IndexFallback.getIndexes(this, catalogTemp, schemaTemp, tableTemp);
                }

                list.add(indexes);
            }

            if (isSpecialStatus(catalogFilter)) {
                filters.add(catalogFilter);
            }
            if (isSpecialStatus(schemaFilter)) {
                filters.add(schemaFilter);
            }
            if (isSpecialStatus(tableFilter)) {
                filters.add(tableFilter);
            }
        }

        list.applyFilters(filters);

        if (options.sortResults) {
            list.sort();
        }

        return list.toArray();
    }

    private CatalogInfo[] listCatalogs(String catalog) throws Exception  {
        return loadCatalogs(catalog, false);
    }

  /**
   * Returns the catalogs a metadata scan should visit. A name with mode 1 is used directly.
   * Otherwise a multi-catalog driver takes the catalog property or "catalog", else every catalog
   * from getCatalogs filtered by the pattern; a single-catalog driver uses the current catalog.
   * Errors are swallowed unless the second argument is true and the error is metadata-fatal, or
   * isFatalException says so.
   */
  private CatalogInfo[] loadCatalogs(String catalog, boolean isMultipleCatalogs) throws Exception {
    
    SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", true);

    if (catalogFilter.mode == 1) { 
      catalog = catalogFilter.value;
    } else {
      catalog = null;
    }

    CatalogList ctListBuilder = new CatalogList();
    boolean enforceCatalogFilter = getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
    if (catalog == null) {
      if (enforceCatalogFilter) {
        if (!StringUtils.isNullOrEmpty(getConnectionProperty(getStringOption(DbOptions.CatalogProperty)))) {
          catalog = getConnectionProperty(getStringOption(DbOptions.CatalogProperty));
        } else if (!StringUtils.isNullOrEmpty(getConnectionProperty("catalog"))) {
          catalog = getConnectionProperty("catalog");
        }
      } else {
        catalog = getCatalogName();
      }
    }
    try {
      if (enforceCatalogFilter) {
        if (catalog == null) {
          CatalogInfo[] catalogs = getCatalogs();

          for (int i = 0; i < catalogs.length; i++) {
            ctListBuilder.add(new CatalogInfo(catalogs[i].getCatalogName(),
                null));
          }
        } else {
          ctListBuilder.add(new CatalogInfo(catalog, null));
        }
      } else {
        ctListBuilder.add(new CatalogInfo(catalog, null));
      }
      if (catalog == null) {
        List fb = new ArrayList();
        if (catalogFilter.mode != 0) {
          fb.add(catalogFilter);
        }
        if (fb.size() > 0) {
          ctListBuilder.applyFilters(fb);
        }
      }
    } catch (Exception ex) {
      if ((ErrorFactory.isFatalForMetadata(ex) && isMultipleCatalogs)
          || isFatalException(this, ex)) {
        throw ErrorFactory.wrap(ex,
            ErrorSource.METADATA);
      }
    }
    return ctListBuilder.toArray();
  }

  private SchemaInfo[] loadSchemas(String catalog, String schema, boolean isMultipleSchemas) throws Exception {
    return loadSchemasFiltered(catalog, schema, isMultipleSchemas, false);
  }

  /**
   * Builds the catalog and schema pairs to scan, with unspecified names defaulting as in
   * loadCatalogs. Four cases by support: both gives listSchemas filtered by schema name; catalogs
   * only gives one row per catalog; schemas only calls listSchemas when no schema is set; neither
   * gives a single pair.
   */
  private SchemaInfo[] loadSchemasFiltered(String catalog, String schema,
      boolean isMultipleCatalogs, boolean isMultipleSchemas) throws Exception {
    
    SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", true);
    SearchFilter schemaFilter = SearchFilter.create(schema, "SchemaName", true);
    Object lv = null;

    if (catalogFilter.mode == 1) { 
      catalog = catalogFilter.value;
    } else {
      catalog = null;
    }
    if (schemaFilter.mode == 1) {
      schema = schemaFilter.value;
    } else {
      schema = null;
    }

    SchemaList scListBuilder = new SchemaList();

    boolean enforceCatalogFilter = getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
    boolean enforceSchemaFilter = getBooleanOption(
        DbOptions.SupportsMultipleSchemas, false);

    if (catalog == null) {
      if (enforceCatalogFilter) {
        if (!StringUtils.isNullOrEmpty(getConnectionProperty(getStringOption(DbOptions.CatalogProperty)))) {
          catalog = getConnectionProperty(getStringOption(DbOptions.CatalogProperty));
        } else if (!StringUtils.isNullOrEmpty(getConnectionProperty("catalog"))) {
          catalog = getConnectionProperty("catalog");
        }
      } else {
        catalog = getCatalogName();
      }
    }
    if (schema == null) {
      if (enforceSchemaFilter) {
        if (!StringUtils.isNullOrEmpty(getConnectionProperty(getStringOption(DbOptions.SchemaProperty)))) {
          schema = getConnectionProperty(getStringOption(DbOptions.SchemaProperty));
        } else if (!StringUtils.isNullOrEmpty(getConnectionProperty("schema"))) {
          schema = getConnectionProperty("schema");
        }
      } else {
        schema = getSchemaName();
      }
    }
    try {
      if (enforceCatalogFilter && enforceSchemaFilter) {
        SchemaInfo[] schemas = null;
        if (catalog == null || schema == null) {
          schemas = listSchemas(catalog,
              isMultipleSchemas);
        } else {
          schemas = new SchemaInfo[]{new SchemaInfo(catalog,
              schema, null)};
        }
        if (schemas != null) {
          for (SchemaInfo si : schemas) {

            if (schema == null || StringUtils.equalsIgnoreCase(si.getSchemaName(), schema)) {
              scListBuilder.add(si);
            }
          }
        }
      } else if (enforceCatalogFilter && !enforceSchemaFilter) {
        if (catalog == null) {
          CatalogInfo[] catalogs = getCatalogs();
          for (int i = 0; catalogs != null && i < catalogs.length; i++) {
            scListBuilder.add(new SchemaInfo(catalogs[i].getCatalogName(),
                schema, null));
          }
        } else {
          scListBuilder.add(new SchemaInfo(catalog, schema, null));
        }
      } else if (!enforceCatalogFilter && enforceSchemaFilter) {
        if (schema == null) {
          SchemaInfo[] schemas = listSchemas(null, isMultipleSchemas);
          if (schemas != null) {
            for (SchemaInfo si : schemas) {
              scListBuilder.add(si);
            }
          }
        } else {
          scListBuilder.add(new SchemaInfo(catalog, schema, null));
        }
      } else {
        scListBuilder.add(new SchemaInfo(catalog, schema, null));
      }

      // User view schemas are merged only when isMultipleCatalogs is true and raw metadata is off,
      // skipping pairs already present.
      if (isMultipleCatalogs && !this.connectionConfig.isRawMetadata()) {
        if (!StringUtils.isNullOrEmpty(getUserDefinedViewsPath())) {
          UserViewCatalog qr = new UserViewCatalog(this, null);

          if (getPropertyValue("UserDefinedViewsStore") != null) {
            Object userViews = getPropertyValue("UserDefinedViewsStore");
            qr.addSource(new ViewStoreSource(this, userViews));
          }
          qr.addSource(ViewFileSource.create(this, getUserDefinedViewsPath()));
          if (qr.hasEntries()) {
            for (SchemaInfo view : qr.getSchemas()) {
              if (scListBuilder.indexOf(view.getCatalogName(), view.getSchemaName()) == NOT_FOUND)
                scListBuilder.add(view);
            }
          }
        }
      }
      if (schema == null) {
        List fb = new ArrayList();
        if (catalogFilter.mode != 0) {
          fb.add(catalogFilter);
        }
        if (schemaFilter.mode != 0) {
          fb.add(schemaFilter);
        }
        if (fb.size() > 0) {
          scListBuilder.applyFilters(fb);
        }
      }
    } catch (Exception ex) {
      if ((ErrorFactory.isFatalForMetadata(ex) && isMultipleSchemas)
          || isFatalException(this, ex)) {
        throw ErrorFactory.wrap(ex,
            ErrorSource.METADATA);
      }
    }
    return scListBuilder.toArray();
  }

  private AccessCache getDataAccessHolder() {
    if (accessCache == null) {
      accessCache = new AccessCache(this);
    }
    return accessCache;
  }

  private IDataAccess getReadOnlyDataAccess() throws Exception {
    return getDataAccessMode(true);
  }

  private IDataAccess getDataAccessMode(boolean readOnly) throws Exception {
    AccessCache holder = getDataAccessHolder();
    long mode = holder.fullFlags;
    // The mask clears the bit whether or not it was set. With currentFlags 0x13 the result is
    // 0x03, and 0x03 stays 0x03.
    if (!readOnly) {
      // clear the 0x10 mode bit
      mode = (mode & ~0x10L);
    }
    return holder.get(mode);
  }

  /**
   * Uses baseFlags: the filtering, pseudo table and views layers as configured, but never the
   * metadata cache layer.
   */
  private IDataAccess getDefaultDataAccess() throws Exception {
    if (this.accessCache == null) {
      this.accessCache = new AccessCache(this);
    }
    return this.accessCache.get(
        this.accessCache.baseFlags);
  }

  private ColumnInfo[] listKeyColumns(String catalog,
                                             String schema, String table) throws Exception {

    ColumnInfoList columns =
        getColumnInfoListFiltered(catalog, schema, table, true);

    ColumnInfoList keyColumns = new ColumnInfoList();

    // Columns are requested qualified, and only those marked as key are kept.
    for (ColumnInfo column: columns.toArray()) {
      if (column.getIsKey()) {
        keyColumns.add(column);
      }
    }
    return keyColumns.toArray();
  }

  /**
   * Requests columns with references resolved. Each column with a reference becomes a foreign key
   * through StatementSupport.toForeignKey, sharing one cache table. With no columns or no
   * references, the shared empty array is returned.
   */
  private ForeignKeyInfo[] getForeignKeysFromColumns(String catalog, String schema,
      String table,
      boolean multipleCatalogs) throws Exception {

    ColumnInfo[] columnInfo = null;

    try {
      ColumnListOptions opts = new ColumnListOptions();
      opts.includeReferences = true;
      opts.includeHiddenTables = false;
      opts.resolveReferences = true;
      opts.strict = multipleCatalogs;

      columnInfo = getColumnInfos(catalog,
          schema, table, opts);
    } catch (Exception ex) {
      if ((ErrorFactory.isFatalForMetadata(ex) && multipleCatalogs)
          || isFatalException(this, ex)) {
        throw ex;
      }
    }
    if (columnInfo == null)
      return JdbcTypes.EMPTY_FOREIGN_KEYS;

    ForeignKeyList builder = null;

    Hashtable cache = new Hashtable();

    for (int i = 0; i < columnInfo.length; i++) {
      ColumnInfo c = columnInfo[i];
      if (!StringUtils.isNullOrEmpty(c.getReference())) {
        if (builder == null) {
          builder = new ForeignKeyList();
        }
        builder.add(StatementSupport.toForeignKey(c, cache));
      }
    }
    if (builder == null) {
      return JdbcTypes.EMPTY_FOREIGN_KEYS;
    }
    return builder.toArray();
  }

  /**
   * True if any metadata cache feature is on. computeFullFlags uses it to decide whether the cache
   * layer is added.
   */
  private static boolean isAnyFeatureEnabled(CacheFeatures ostf) {
    return ostf.catalogs || ostf.procedureParameters || ostf.primaryKeys ||
        ostf.columns || ostf.procedures || ostf.schemas || ostf.foreignKeys ||
        ostf.indexes || ostf.indexes || ostf.tables ||
        ostf.views;
  }

  /**
   * Created lazily and kept for the connection. findView and the column and parameter paths share
   * it.
   */
  private ScriptStore getScriptStore() {
    if (this.scriptStore == null) {
      this.scriptStore = new ScriptStore(this, null);
    }
    return this.scriptStore;
  }

  public CacheConfig getDatabaseInfo() {
    CacheConfig cv = null;
    try {
      // A version string that fails to parse yields a default CacheConfig, so the result is never
      // null.
      cv = CacheConfig.parse(getVersionString(), null, null);
    } catch (Exception e) {
      cv = new CacheConfig();
    }
    return cv;
  }

  /**
   * Finds the script definition named table + "." + extension. Catalog and schema rule it out only
   * when both sides are set and differ, and info:name must equal the table ignoring case. A null
   * table, or a definition without metadata rows, gives null.
   */
  private ProcedureDefinition findView(String catalog, String schema,
      String table, String query) throws Exception {
    if (table == null) {
      return null;
    }
    ScriptStore qs = getScriptStore();
    ProcedureDefinition view = qs.findDefinition(table + "." + query);
    if (view == null) {
      return null;
    }
    List m = qs.getMetadataRows(view);
    if (m.size() <= 0) {
      return null;
    }
    Row md = (Row) m.get(0);
    String catalogName = md.getValue("other:catalog");
    if (catalog != null && catalogName != null && !StringUtils.equalsIgnoreCase(catalog, catalogName)) {
      return null;
    }
    String schemaName = md.getValue("other:schema");
    if (schema != null && schemaName != null && !StringUtils.equalsIgnoreCase(schema, schemaName)) {
      return null;
    }
    String procName = md.getValue("info:name");
    if (!StringUtils.equalsIgnoreCase(table, procName))
      return null;

    return view;
  }

  /**
   * Null input gives an empty list. Ordinals become list indexes and the binary type becomes 0.
   */
  private static ColumnInfoList copyColumnList(ColumnInfoList columns) throws CodedException {

    List fb = new ArrayList();
    if (columns != null) {

      for (int i = 0; i < columns.size(); i++) {

        ColumnInfo c = columns.get(i);

        fb.add(ColumnInfo.createFrom(c, i, c.getCatalogName(),
            c.getSchemaName(),
            c.getTableName(),
            c.getTableAlias(), c.getColumnName(),
            c.getColumnAlias(), c.getDataType(),
            0, c.getColumnSize(), c.getPrecision(),
            c.getScale(), false,
            false, false,
            true, false,
            false, false,
            c.getDescription(),
            null));
      }
    }
    return new ColumnInfoList((ColumnInfo[]) fb.toArray(
        new ColumnInfo[fb.size()]));
  }

  /**
   * Stores under the lower-cased name. A null value removes that key instead, because Hashtable
   * rejects null values.
   */
  private static void setPropertyIgnoreCase(Hashtable props, String name,
      String value) {
    String twin = name.toLowerCase();
    if (value == null) {
      if (props.containsKey(twin)) {
        props.remove(twin);
      }
    } else {
      props.put(twin, value);
    }
  }

  private static boolean isKnownProperty(String name) {
    initKnownProperties();
    for (int i = 0; i < knownProperties.length; i++) {
      if (StringUtils.equalsIgnoreCase(knownProperties[i], name)) {
        return true;
      }
    }
    return false;
  }

  private static void initKnownProperties() {
    if (knownProperties == null) {

      knownProperties = new String[]{"Logfile",
          "Verbosity", "schemacacheduration",
          "other"};
    }
  }

  /**
   * Ids are decimal strings of a JVM-wide counter, unique within this process only.
   */
  static String nextUniqueId() {
    return nextId.incrementAndGet() + "";
  }

  /**
   * A null array gives NOT_FOUND (-1). The comparison ignores case and returns the first matching
   * index.
   */
  private static int indexOfValue(String[] values, String candidate) {
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        if (StringUtils.equalsIgnoreCase(values[i], candidate)) {
          return i;
        }
      }
    }
    return NOT_FOUND;
  }

  /**
   * Modes 2 to 6 are the ones applied locally. Mode 1 values are sent to the data access, and mode
   * 0 means no filter.
   */
  private static boolean isSpecialStatus(SearchFilter filter) {
    return filter.mode == 4 ||
        filter.mode == 2 ||
        filter.mode == 3 ||
        filter.mode == 5 ||
        filter.mode == 6;
  }

  /**
   * The connection's error report level decides. Fatal rethrows only errors marked metadata-fatal,
   * All rethrows everything, and any other level rethrows nothing. Errors judged not fatal are
   * logged at verbosity 1 before the caller swallows them.
   */
  public static boolean isFatalException(EngineConnectionContext context, Exception e) {
    boolean isFatal = false;
    ErrorReportLevel level = StatementSupport.getErrorLevel(context);
    switch (level) {
      case Fatal:
        isFatal = ErrorFactory.isFatalForMetadata(e);
        break;
      case All:
        isFatal = true;
        break;
    }
    if (!isFatal)
      context.logMessage(1, LogCategory.sqlTransaction, NumericCodeException.describe(e));
    return isFatal;
  }

  /**
   * Skipped when the driver lists no property definitions. Otherwise the built-in rules and any
   * driver rule map are run, and all collected errors are thrown together as one CodedException.
   */
  public void validateProperties() throws CodedException {

    List valid = listDrivers();
    if (valid != null && valid.size() != 0) {

      PropertyValidator validator =
          new PropertyValidator(properties, valid,
          this.getValueConverter());
      validator.validateAll(propertyRules);
      validator.validateAll(
          (HashMap) getOptionOrDefault(DbOptions.ConnectionPropertyToValidationRulesMap, (Object) null));

      CodedException e = validator.getErrors();
      if (e != null) {
        throw e;
      }
    }
  }

  /**
   * Warns when the key is in the driver's property table and its value differs from the table cell
   * at the formatVersion offset. The explanation text comes from the cell at the nameIndex offset.
   */
  private void warnDeprecatedProperty(String key, Object value) {
    if (value instanceof String) {
      int index = DriverConfig.indexOfProperty(key);
      if (index >= 0 && !StringUtils.equalsIgnoreCase(DriverConfig.propertyTable[index + DriverConfig.formatVersion], (String) value)) {
        logMessage(1, LogCategory.infoConnect, "Warning: The property {0} has been deprecated, and will be removed in future versions of {1}. To make sure this connection keeps working, please unset this property. Explanation: {2}", key, DriverConfig.productName, DriverConfig.propertyTable[index + DriverConfig.nameIndex]);
      }
    }
  }

  /**
   * Wraps the next data access and applies connection-level rules to metadata. Catalog or schema
   * are nulled per ReturnCatalog and ReturnSchema, names are upper-cased, column ordinals
   * renumbered, tables limited to the Tables and Views lists, and views reported as tables. Every
   * call is timed and logged, and errors are logged and rethrown.
   */
  class FilteringDataAccess extends ProxyIDataAccess implements IRelationalDataAccess {

    private JdbcConnection connection;

    public FilteringDataAccess(IDataAccess basis,
        JdbcConnection connection) {
      super(connection, basis);
      this.connection = connection;
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
      connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing catalog query"));
      long started = System.currentTimeMillis();
      try {
        CatalogInfo[] result = getNext().getCatalogs();
        if (result != null) {
          connection.connectionSettings.load(connection);
          // With ReturnCatalog false, the catalog list becomes an empty array, while a null answer
          // stays null.
          if (!connection.connectionSettings.returnCatalog) result = new CatalogInfo[]{};
        }
        long ended = System.currentTimeMillis();
        connection.logMessage(2, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[]{MessageFormatter.format("Executed  catalog query"), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((result == null ? 0 : result.length)), Long.valueOf((ended - started)))}));
        return result;
      } catch (Exception e) {
        connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[]{MessageFormatter.format("Executed  catalog query"), " ", MessageFormatter.format("Error: {0}", new Object[]{StringUtils.errorMessage(e)})}));
        throw e;
      }
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
      connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing schema query: [{0}]", new Object[]{catalog == null ? "<NULL>" : catalog
          }));
      long started = System.currentTimeMillis();
      try {

        SchemaInfo[] rv = getNext().getSchemas(catalog);
        if (rv != null) {
          ConnectionSettings rules = connection.getConnectionSettings();
          // Rows are rebuilt only when some rule applies. The empty branch means there is nothing
          // to change, so the array from the next layer is returned as it is.
          if (!(rules.upperCaseIdentifiers || !rules.returnCatalog || !rules.returnSchema)) {
          } else {
            SchemaInfo[] modified = new SchemaInfo[rv.length];
            for (int i = 0; i < rv.length; i = i + 1) {
              SchemaInfo row = rv[i];
              String catalogName = row.getCatalogName();
              String schemaName = row.getSchemaName();
              boolean needsLowercase = false;
              if (!rules.returnCatalog && catalogName != null) {
                catalogName = null;
                needsLowercase = true;
              }
              if (!rules.returnSchema && schemaName != null) {
                schemaName = null;
                needsLowercase = true;
              }
              if (rules.upperCaseIdentifiers) {
                catalogName = StringUtils.normalizeCase(catalogName);
                schemaName = StringUtils.normalizeCase(schemaName);
                needsLowercase = true;
              }
              if (needsLowercase) {
                modified[i] = SchemaInfo.createFrom(row, catalogName, schemaName);
              } else {
                modified[i] = row;
              }
            }
            rv = modified;
          }
        }
        long ended = System.currentTimeMillis();
        connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[]{MessageFormatter.format("Executed  schema query: [{0}]", new Object[]{catalog == null ? "<NULL>" : catalog
            }), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((rv == null ? 0 : rv.length)), Long.valueOf((ended - started)))}));
        return rv;
      } catch (Exception e) {
        connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[]{MessageFormatter.format("Executed  schema query: [{0}]", new Object[]{catalog == null ? "<NULL>" : catalog
            }), " ", MessageFormatter.format("Error: {0}", new Object[]{StringUtils.errorMessage(e)})}));
        throw e;
      }
    }

    @Override
    public TableInfo[] getTables(String catalog, String schemaPattern, String tableName, String[] tableTypes) throws Exception {
      connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing table schema query: [{0}]", new Object[]{tableName == null ? "<NULL>" : tableName
          }));
      long started = System.currentTimeMillis();
      try {
        TableInfo[] rv = getFilteredTables(catalog, schemaPattern, tableName, tableTypes);
        long ended = System.currentTimeMillis();
        connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[]{MessageFormatter.format("Executed  table schema query: Table: [{0}]", new Object[]{tableName == null ? "<NULL>" : tableName
            }), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((rv == null ? 0 : rv.length)), Long.valueOf((ended - started)))}));
        return rv;
      } catch (Exception e) {
        connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[]{MessageFormatter.format("Executed  table schema query: Table: [{0}]", new Object[]{tableName == null ? "<NULL>" : tableName
            }), " ", MessageFormatter.format("Error: {0}", new Object[]{StringUtils.errorMessage(e)})}));
        throw e;
      }
    }

    @Override
    public ColumnInfo[] getColumns(String c, String sn, String tn,
        String colName) throws Exception {
      connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing column schema query: [{0}]", new Object[]{tn == null ? "<NULL>" : tn
          }));
      long started = System.currentTimeMillis();
      try {
        ColumnInfo[] rv = getNext().getColumns(c, sn, tn, colName);
        ConnectionSettings rules = connection.getConnectionSettings();
        boolean fullMetaData =
            (JdbcConnection.indexOfValue((String[]) connection.getDbOption(DbOptions.QueryFullMetadata), "Columns") > -1);
        // Unlike the catalog and schema methods, this writes the rebuilt rows back into the array
        // the next layer returned.
        if (!(rules.upperCaseIdentifiers || !rules.returnCatalog || !rules.returnSchema || fullMetaData)) {
        } else {
          int currentOrdinal = 0;
          for (int i = 0; i < rv.length; i = i + 1) {
            ColumnInfo row = rv[i];

            String catalog = row.getCatalogName();
            String schema = row.getSchemaName();
            String tableName = row.getTableName();
            String columnName = row.getColumnName();
            int ordinal = row.getOrdinal();

            boolean needsLowercase = false;
            if (!rules.returnCatalog && catalog != null) {
              catalog = null;
              needsLowercase = true;
            }
            if (!rules.returnSchema && schema != null) {
              schema = null;
              needsLowercase = true;
            }
            if (rules.upperCaseIdentifiers) {
              catalog = StringUtils.normalizeCase(catalog);
              schema = StringUtils.normalizeCase(schema);
              tableName = StringUtils.normalizeCase(tableName);
              columnName = StringUtils.normalizeCase(columnName);
              needsLowercase = true;
            }

            // renumber ordinals per table when full metadata is requested
            if (fullMetaData) {
              // Example: rows T1.a, T1.b and T2.x get ordinals 0, 1 and 0, because the count
              // restarts whenever the table, schema or catalog differs from the previous row.
              if (i > 0) {
                ColumnInfo prev = rv[i - 1];
                if (!(StringUtils.equalsIgnoreCase(tableName, prev.getTableName())
                    && StringUtils.equalsIgnoreCase(schema, prev.getSchemaName())
                    && StringUtils.equalsIgnoreCase(catalog, prev.getCatalogName()))) {
                  currentOrdinal = 0;
                }
              }
              if (ordinal != currentOrdinal) {
                ordinal = currentOrdinal;
                needsLowercase = true;
              }
              currentOrdinal++;
            }

            if (needsLowercase) {
              // The table name is also passed as the table alias, and the column name as the
              // column alias.
              rv[i] = ColumnInfo.createFrom(row, ordinal, catalog,
                                             schema, tableName,
                                             tableName , columnName,
                                             columnName,
                                             row.getDataType(),
                                             row.getBinaryDataType(),
                                             row.getColumnSize(),
                                             row.getPrecision(),
                                             row.getScale(),
                                             row.getIsDbGenerated(),
                                             row.getIsOwnedByDB(),
                                             row.getIsHidden(),
                                             row.getIsNullable(),
                                             row.getIsReadonly(),
                                             row.getIsKey(),
                                             row.getIsAutoIncrement(),
                                             row.getDescription(),
                                             row.getReference());
            }
          }
        }
        long ended = System.currentTimeMillis();
        connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[]{MessageFormatter.format("Executed  column schema query: [{0}]", new Object[]{tn == null ? "<NULL>" : tn
            }), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((rv == null ? 0 : rv.length)), Long.valueOf((ended - started)))}));
        return rv;
      } catch (Exception e) {
        connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[]{MessageFormatter.format("Executed  column schema query: [{0}]", new Object[]{tn == null ? "<NULL>" : tn
            }), " ", MessageFormatter.format("Error: {0}", new Object[]{StringUtils.errorMessage(e)})}));
        throw e;
      }
    }

        @Override
        public SpInfo[] getProcedures(String catalog, String schemaPattern, String namePattern) throws Exception {
            this.connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing procedure schema query: [{0}]", new Object[]{(namePattern == null) ? "<NULL>" : namePattern}));
            long startTime = System.currentTimeMillis();
            try {
                SpInfo[] schemas = this.getNext().getProcedures(catalog, schemaPattern, namePattern);
                if (schemas != null) {
                    final ConnectionSettings settings = this.connection.getConnectionSettings();
                    if (settings.upperCaseIdentifiers || !settings.returnCatalog || !settings.returnSchema) {
                        for (int i = 0, len = schemas.length; i < len; ++i) {
                            final SpInfo schema = schemas[i];
                            String catalogName = schema.getCatalogName();
                            String schemaName = schema.getSchemaName();
                            String procedureName = schema.getProcedureName();
                            boolean changed = false;
                            if (!settings.returnCatalog && catalogName != null) {
                                catalogName = null;
                                changed = true;
                            }
                            if (!settings.returnSchema && schemaName != null) {
                                schemaName = null;
                                changed = true;
                            }
                            // Runs after the nulling above, so it sees the already cleared catalog
                            // and schema. Because it always sets changed, every row is rebuilt
                            // whenever normalization is on, even if no name changes.
                            if (settings.upperCaseIdentifiers) {
                                catalogName = StringUtils.normalizeName(catalogName);
                                schemaName = StringUtils.normalizeName(schemaName);
                                procedureName = StringUtils.normalizeName(procedureName);
                                changed = true;
                            }
                            if (changed) {
                                schemas[i] = SpInfo.createFrom(schema, catalogName, schemaName, procedureName, schema.getProcedureType(), schema.getIsHidden(), schema.getDescription());
                            }
                        }
                    }
                }
                final long endTime = System.currentTimeMillis();
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((schemas == null) ? 0 : schemas.length), Long.valueOf(endTime - startTime)) }));
                return schemas;
            }
            catch (Exception e) {
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Error: {0}", new Object[] { StringUtils.getErrorMessage(e) }) }));
                throw e;
            }
        }
        
        @Override
        public SpParameterInfo[] getProcedureParameters(String catalog, String schemaPattern, String namePattern) throws Exception {
            this.connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing procedure parameters schema query: [{0}]", new Object[]{(namePattern == null) ? "<NULL>" : namePattern}));
            long startTime = System.currentTimeMillis();
            try {
                SpParameterInfo[] schemas = this.getNext().getProcedureParameters(catalog, schemaPattern, namePattern);
                if (schemas != null) {
                    final ConnectionSettings settings = this.connection.getConnectionSettings();
                    // mapResultColumnsAsOutParameters additionally turns parameter type 3 into 4,
                    // on top of the name rules.
                    if (settings.upperCaseIdentifiers || !settings.returnCatalog || !settings.returnSchema || settings.mapResultColumnsAsOutParameters) {
                        for (int i = 0; i < schemas.length; ++i) {
                            final SpParameterInfo schema = schemas[i];
                            String catalogName = schema.getCatalogName();
                            String schemaName = schema.getSchemaName();
                            String procedureName = schema.getProcedureName();
                            String parameterName = schema.getParameterName();
                            int paramType = schema.getParamType();
                            boolean changed = false;
                            if (!settings.returnCatalog && catalogName != null) {
                                catalogName = null;
                                changed = true;
                            }
                            if (!settings.returnSchema && schemaName != null) {
                                schemaName = null;
                                changed = true;
                            }
                            if (settings.mapResultColumnsAsOutParameters && paramType == 3) {
                                paramType = 4;
                                changed = true;
                            }
                            if (settings.upperCaseIdentifiers) {
                                catalogName = StringUtils.normalizeName(catalogName);
                                schemaName = StringUtils.normalizeName(schemaName);
                                procedureName = StringUtils.normalizeName(procedureName);
                                parameterName = StringUtils.normalizeName(parameterName);
                                changed = true;
                            }
                            if (changed) {
                                schemas[i] = SpParameterInfo.createFrom(schema, schema.getOrdinal(), schema.getId(), catalogName, schemaName, procedureName, parameterName, paramType, schema.getDataType(), schema.getColumnSize(), schema.getPrecision(), schema.getScale(), schema.getIsNullable(), schema.getIsRequired(), schema.getDataTypeName(), schema.getDescription());
                            }
                        }
                    }
                }
                final long endTime = System.currentTimeMillis();
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure parameters schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((schemas == null) ? 0 : schemas.length), Long.valueOf(endTime - startTime)) }));
                return schemas;
            }
            catch (Exception e) {
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure parameters schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Error: {0}", new Object[] { StringUtils.getErrorMessage(e) }) }));
                throw e;
            }
        }
        
        @Override
        public SpInfo[] getFunctions(String catalog, String schemaPattern, String namePattern) throws Exception {
            this.connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing procedure schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }));
            long startTime = System.currentTimeMillis();
            try {
                SpInfo[] schemas = this.getNext().getFunctions(catalog, schemaPattern, namePattern);
                if (schemas != null) {
                    final ConnectionSettings settings = this.connection.getConnectionSettings();
                    if (settings.upperCaseIdentifiers || !settings.returnCatalog || !settings.returnSchema) {
                        for (int i = 0, len = schemas.length; i < len; ++i) {
                            final SpInfo schema = schemas[i];
                            String catalogName = schema.getCatalogName();
                            String schemaName = schema.getSchemaName();
                            String procedureName = schema.getProcedureName();
                            boolean changed = false;
                            if (!settings.returnCatalog && catalogName != null) {
                                catalogName = null;
                                changed = true;
                            }
                            if (!settings.returnSchema && schemaName != null) {
                                schemaName = null;
                                changed = true;
                            }
                            if (settings.upperCaseIdentifiers) {
                                catalogName = StringUtils.normalizeName(catalogName);
                                schemaName = StringUtils.normalizeName(schemaName);
                                procedureName = StringUtils.normalizeName(procedureName);
                                changed = true;
                            }
                            if (changed) {
                                schemas[i] = SpInfo.createFrom(schema, catalogName, schemaName, procedureName, schema.getSpecificName(), schema.getProcedureType(), schema.getIsHidden(), schema.getDescription());
                            }
                        }
                    }
                }
                final long endTime = System.currentTimeMillis();
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((schemas == null) ? 0 : schemas.length), Long.valueOf(endTime - startTime)) }));
                return schemas;
            }
            catch (Exception e) {
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Error: {0}", new Object[] { StringUtils.getErrorMessage(e) }) }));
                throw e;
            }
        }
        
        @Override
        public SpParameterInfo[] getFunctionParameters(String catalog, String schemaPattern, String namePattern) throws Exception {
            this.connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing procedure parameters schema query: [{0}]", new Object[]{(namePattern == null) ? "<NULL>" : namePattern}));
            long startTime = System.currentTimeMillis();
            try {
                SpParameterInfo[] schemas = this.getNext().getFunctionParameters(catalog, schemaPattern, namePattern);
                if (schemas != null) {
                    final ConnectionSettings settings = this.connection.getConnectionSettings();
                    if (settings.upperCaseIdentifiers || !settings.returnCatalog || !settings.returnSchema) {
                        for (int i = 0; i < schemas.length; ++i) {
                            final SpParameterInfo schema = schemas[i];
                            String catalogName = schema.getCatalogName();
                            String schemaName = schema.getSchemaName();
                            String procedureName = schema.getProcedureName();
                            String parameterName = schema.getParameterName();
                            boolean changed = false;
                            if (!settings.returnCatalog && catalogName != null) {
                                catalogName = null;
                                changed = true;
                            }
                            if (!settings.returnSchema && schemaName != null) {
                                schemaName = null;
                                changed = true;
                            }
                            if (settings.upperCaseIdentifiers) {
                                catalogName = StringUtils.normalizeName(catalogName);
                                schemaName = StringUtils.normalizeName(schemaName);
                                procedureName = StringUtils.normalizeName(procedureName);
                                parameterName = StringUtils.normalizeName(parameterName);
                                changed = true;
                            }
                            if (changed) {
                                schemas[i] = SpParameterInfo.createFrom(schema, schema.getOrdinal(), schema.getId(), catalogName, schemaName, procedureName, schema.getSpecificName(), parameterName, schema.getParamType(), schema.getDataType(), schema.getColumnSize(), schema.getPrecision(), schema.getScale(), schema.getIsNullable(), schema.getIsRequired(), schema.getDataTypeName(), schema.getDescription());
                            }
                        }
                    }
                }
                final long endTime = System.currentTimeMillis();
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure parameters schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((schemas == null) ? 0 : schemas.length), Long.valueOf(endTime - startTime)) }));
                return schemas;
            }
            catch (Exception e) {
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure parameters schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Error: {0}", new Object[] { StringUtils.getErrorMessage(e) }) }));
                throw e;
            }
        }
        
        @Override
        public IndexInfo[] getIndexes(String catalog, String schemaPattern, String tablePattern) throws Exception {
            this.connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing indexes schema query: [{0}]", new Object[] { (tablePattern == null) ? "<NULL>" : tablePattern }));
            long startTime = System.currentTimeMillis();
            try {
                IndexInfo[] schemas = this.getNext().getIndexes(catalog, schemaPattern, tablePattern);
                if (schemas != null) {
                    final ConnectionSettings settings = this.connection.getConnectionSettings();
                    if (settings.upperCaseIdentifiers || !settings.returnCatalog || !settings.returnSchema) {
                        for (int i = 0; i < schemas.length; ++i) {
                            final IndexInfo schema = schemas[i];
                            String catalogName = schema.getCatalogName();
                            String schemaName = schema.getSchemaName();
                            String tableName = schema.getTableName();
                            String columnName = schema.getColumnName();
                            String indexName = schema.getIndexName();
                            boolean changed = false;
                            if (!settings.returnCatalog && catalogName != null) {
                                catalogName = null;
                                changed = true;
                            }
                            if (!settings.returnSchema && schemaName != null) {
                                schemaName = null;
                                changed = true;
                            }
                            if (settings.upperCaseIdentifiers) {
                                catalogName = StringUtils.normalizeName(catalogName);
                                schemaName = StringUtils.normalizeName(schemaName);
                                tableName = StringUtils.normalizeName(tableName);
                                columnName = StringUtils.normalizeName(columnName);
                                indexName = StringUtils.normalizeName(indexName);
                                changed = true;
                            }
                            if (changed) {
                                schemas[i] = IndexInfo.createFrom(schema, catalogName, schemaName, tableName, indexName, columnName, schema.getIsUnique(), schema.getIsprimary(), schema.getType(), schema.getSortOrder(), schema.getOrdinal());
                            }
                        }
                    }
                }
                final long endTime = System.currentTimeMillis();
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed  indexes schema query: [{0}]", new Object[] { (tablePattern == null) ? "<NULL>" : tablePattern }), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((schemas == null) ? 0 : schemas.length), Long.valueOf(endTime - startTime))}));
                return schemas;
            }
            catch (Exception e) {
                // Unsupported-operation errors are logged as warnings at verbosity 2 and other
                // errors at verbosity 1; both are rethrown.
                if (DriverErrors.isUnsupported(e)) {
                    this.connection.logMessage(2, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed  indexes schema query: [{0}]", new Object[] { (tablePattern == null) ? "<NULL>" : tablePattern }), " ", MessageFormatter.format("Warning: {0}", new Object[] { StringUtils.getErrorMessage(e) }) }));
                }
                else {
                    this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed  indexes schema query: [{0}]", new Object[] { (tablePattern == null) ? "<NULL>" : tablePattern }), " ", MessageFormatter.format("Error: {0}", new Object[] { StringUtils.getErrorMessage(e) }) }));
                }
                throw e;
            }
        }

        @Override
        public IResultSet getRelationalCatalogs(final String pattern) throws Exception {
            // Forwarded to the wrapped access only when it is relational; otherwise null is
            // returned, or for changeCatalog nothing happens.
            if (this.dataAccess instanceof IRelationalDataAccess) {
                return ((IRelationalDataAccess)this.dataAccess).getRelationalCatalogs(pattern);
            }
            return null;
        }
        
        @Override
        public IResultSet getRelationalUsers(final String pattern) throws Exception {
            if (this.dataAccess instanceof IRelationalDataAccess) {
                return ((IRelationalDataAccess)this.dataAccess).getRelationalUsers(pattern);
            }
            return null;
        }
        
        @Override
        public void changeCatalog(final String catalog) throws Exception {
            if (this.dataAccess instanceof IRelationalDataAccess) {
                ((IRelationalDataAccess)this.dataAccess).changeCatalog(catalog);
            }
        }
        
        @Override
        public ForeignKeyInfo[] getForeignKeys(String catalog, String schemaPattern, final String tableName, final int kind) throws Exception {
            return this.getNext().getForeignKeys(catalog, schemaPattern, tableName, kind);
        }
        
        /**
         * Applies the Tables and Views lists. Without either list, the next layer answers
         * directly. With a list, found names use the source row, missing ones get a synthetic
         * TABLE or VIEW row, and "*" adds the whole source first. Rows are then rewritten by the
         * return rules.
         */
        private TableInfo[] getFilteredTables(String catalog, String schemaPattern, String tablePattern, final String[] types) throws Exception {
            this.connection.connectionSettings.load(this.connection);
            final ConnectionSettings connectionSettings = this.connection.connectionSettings;
            final Map typeLookup = StringUtils.toMap(types);
            String tableList = null;
            String viewList = null;
            if (typeLookup == null) {
                tableList = connectionSettings.tables;
                viewList = connectionSettings.views;
            }
            else {
                if (typeLookup.containsKey("TABLE")) {
                    tableList = connectionSettings.tables;
                }
                if (typeLookup.containsKey("VIEW")) {
                    viewList = connectionSettings.views;
                }
            }
            final TableInfoList list = new TableInfoList();
            final IDataAccess next = this.getNext();
            if (StringUtils.isNullOrEmpty(tableList) && StringUtils.isNullOrEmpty(viewList)) {
                list.add(next.getTables(catalog, schemaPattern, tablePattern, types));
            }
            else {
                if (!StringUtils.isNullOrEmpty(tableList)) {
                    final TableInfoList sourceTables = new TableInfoList(next.getTables(catalog, schemaPattern, tablePattern, this.connection.getTableTypeExtension().getTableTypes()));
                    final TableInfoList configuredTables = new TableInfoList();
                    boolean includeAll = this.addMatchingTables(tableList, configuredTables, true, catalog, schemaPattern);
                    if (includeAll) {
                        list.add(sourceTables.toArray());
                    }
                    // With "*", names already in the source are skipped, since the whole source
                    // was added; unknown names still get synthetic rows.
                    for (final TableInfo tableInfo : configuredTables.getItems()) {
                        final int index = sourceTables.indexOf(tableInfo.getCatalogName(), tableInfo.getSchemaName(), tableInfo.getTableName());
                        if (index > -1) {
                            if (includeAll) {
                                continue;
                            }
                            list.add(sourceTables.get(index));
                        }
                        else {
                            list.add(tableInfo);
                        }
                    }
                }
                if (!StringUtils.isNullOrEmpty(viewList)) {
                    final TableInfoList sourceViews = new TableInfoList(next.getTables(catalog, schemaPattern, tablePattern, this.connection.getTableTypeExtension().getViewTypes()));
                    final TableInfoList configuredViews = new TableInfoList();
                    final boolean includeAllViews = this.addMatchingTables(viewList, configuredViews, false, catalog, schemaPattern);
                    if (includeAllViews) {
                        list.add(sourceViews.toArray());
                    }
                    for (final TableInfo tableInfo : configuredViews.getItems()) {
                        final int index = sourceViews.indexOf(tableInfo.getCatalogName(), tableInfo.getSchemaName(), tableInfo.getTableName());
                        if (index > -1) {
                            if (includeAllViews) {
                                continue;
                            }
                            list.add(sourceViews.get(index));
                        }
                        else {
                            list.add(tableInfo);
                        }
                    }
                }
            }
            if (connectionSettings.upperCaseIdentifiers || !connectionSettings.returnCatalog || !connectionSettings.returnSchema || connectionSettings.returnViewsAsTables) {
                for (int count = list.size(), i = 0; i < count; ++i) {
                    final TableInfo tableInfo = list.get(i);
                    String catalogName = tableInfo.getCatalogName();
                    String schemaName = tableInfo.getSchemaName();
                    String tableName = tableInfo.getTableName();
                    String tableType = tableInfo.getTableType();
                    boolean changed = false;
                    if (!connectionSettings.returnCatalog && catalogName != null) {
                        catalogName = null;
                        changed = true;
                    }
                    if (!connectionSettings.returnSchema && schemaName != null) {
                        schemaName = null;
                        changed = true;
                    }
                    if (connectionSettings.upperCaseIdentifiers) {
                        catalogName = StringUtils.normalizeName(catalogName);
                        schemaName = StringUtils.normalizeName(schemaName);
                        tableName = StringUtils.normalizeName(tableName);
                        changed = true;
                    }
                    // Rows whose type is one of the extension's view types are reported with type
                    // "TABLE".
                    if (connectionSettings.returnViewsAsTables && StringUtils.contains(this.connection.getTableTypeExtension().getViewTypes(), tableType)) {
                        tableType = "TABLE";
                        changed = true;
                    }
                    if (changed) {
                        list.set(i, TableInfo.createFrom(tableInfo, catalogName, schemaName, tableName, tableType, tableInfo.getProperties(), tableInfo.getRemark(), tableInfo.getIsHidden()));
                    }
                }
            }
            boolean addViews = false;
            if (connectionSettings.returnViewsAsTables) {
                if (typeLookup != null) {
                    addViews = typeLookup.containsKey("TABLE");
                }
                else {
                    addViews = true;
                }
            }
            // The recursive call passes only view types, so as long as those do not include
            // "TABLE", its addViews stays false and the recursion ends after one level.
            if (addViews) {
                list.add(this.getFilteredTables(catalog, schemaPattern, tablePattern, this.connection.getTableTypeExtension().getViewTypes()));
            }
            return list.toArray();
        }
        
        // Adds the tables named in a comma-separated list; returns true when the list holds "*".
        private boolean addMatchingTables(final String nameList, final TableInfoList list, final boolean isTable, final String catalog, final String schema) throws Exception {
            // Qualified entries are kept only when their catalog and schema match the effective
            // ones, or either side is empty. Missing parts are then filled from the effective
            // values.
            if (StringUtils.isNullOrEmpty(nameList)) {
                return false;
            }
            final boolean onlyCatalogOrSchema = this.connection.getBooleanOption(DbOptions.SupportsOnlyCatalogOrSchema, false);
            final boolean multipleCatalogs = this.connection.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
            final boolean multipleSchemas = this.connection.getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
            final String catalogName = this.connection.getCatalogName();
            final String schemaName = this.connection.getSchemaName();
            final String effectiveCatalog = (multipleCatalogs && !StringUtils.isNullOrEmpty(catalog)) ? catalog : catalogName;
            final String effectiveSchema = (multipleSchemas && !StringUtils.isNullOrEmpty(schema)) ? schema : schemaName;
            boolean includeAll = false;
            for (final String entry : StringUtils.tokenize(nameList, ",")) {
                if (entry.equals("*")) {
                    includeAll = true;
                }
                else {
                    SqlTable sqlTable = ProcedureNameParser.parseTable(new SqlTokenizer(entry));
                    String tableCatalog = sqlTable.getCatalog();
                    String tableSchema = sqlTable.getSchema();
                    // On drivers supporting only catalogs or only schemas, the parsed schema part
                    // is read as the catalog, or the catalog part is dropped, so that a two-part
                    // name lines up with the supported level.
                    if (onlyCatalogOrSchema && multipleCatalogs) {
                        tableCatalog = tableSchema;
                        tableSchema = null;
                    }
                    else if (onlyCatalogOrSchema && multipleSchemas) {
                        tableCatalog = null;
                    }
                    if ((tableCatalog == null || StringUtils.isNullOrEmpty(effectiveCatalog) || StringUtils.namesMatch(tableCatalog, effectiveCatalog)) && (tableSchema == null || StringUtils.isNullOrEmpty(effectiveSchema) || StringUtils.namesMatch(tableSchema, effectiveSchema))) {
                        if (tableCatalog == null) {
                            tableCatalog = effectiveCatalog;
                        }
                        if (tableSchema == null) {
                            tableSchema = effectiveSchema;
                        }
                        String name = sqlTable.getName();
                        if (this.connection.connectionSettings.upperCaseIdentifiers) {
                            name = StringUtils.normalizeName(name);
                        }
                        list.add(new TableInfo(tableCatalog, tableSchema, name, isTable ? "TABLE" : "VIEW", null, null, false, null));
                    }
                }
            }
            return includeAll;
        }
  }

	/**
	 * Fetches certificate objects from S3 URLs for normalizeCertificateProperties. The client is
	 * created on first execute and then reused, with the connection's proxy and firewall settings
	 * copied onto it. Errors, log lines and SSL status go to the connection logger, and the other
	 * callbacks do nothing.
	 */
	class S3ClientSession implements S3ClientListener {
		private static final boolean ENABLE_DEBUG = false;

		private ILogger logger;
		private IDataConnection connection;
		private S3Client client;

		public S3ClientSession(final IDataConnection connection)
        {
            this.connection = connection;
        }

		/**
		 * Parses the bucket and key and asks for the bucket's region, retrying once with
		 * IMDSVersion=1 if the first attempt throws. Then the object bytes are downloaded. All
		 * failures are logged and wrapped as CORE.
		 */
		public byte[] execute(final String url) throws CodedException
        {
			try {
				if(client == null) {
					createClient();
				}
				final S3Url s3Url = S3Url.parse(url);
				client.setBucket(s3Url.getBucket());
				String region;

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

		/**
		 * SSL is always on. The SSL provider is set to 1 unless UseManagedSecurityAPI is true.
		 * Without a connection, only credentials are configured.
		 */
		private void createClient() throws CodedException
        {
            client = new S3Client(this);

			client.setUseSsl(true);
			this.configureCredentials();

			final String selectedAPI = client.config("UseManagedSecurityAPI");
			final boolean useManagedAPI = StringUtils.parseBoolean(selectedAPI, false);
			if(!useManagedAPI) {
				client.setSslProvider(1);
			}

			client.config("DetectThreadInterrupt=true");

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
				// "AUTO" is passed to the client as "AUTOMATIC"; every other value is passed
				// unchanged.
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
					// Timeout is given in seconds and set in milliseconds, so 30 becomes 30000.
					client.setTimeout(StringUtils.parseInt(Timeout, 0) * 1000);
				} catch (CodedException ex) {
				    if (logger != null) {
				        logger.log(0, LogTag.auth, ex);
				    }
				}
			}
		}

		/**
		 * Outside an AWS Lambda environment the client uses EC2 role credentials. Inside one, it
		 * reads the access key, secret key and session token from the standard AWS environment
		 * variables.
		 */
		private void configureCredentials()
        {
			client.setServiceProvider("AMAZON_S3");
			final String awsEnv = StatementSupport.getVariable("AWS_EXECUTION_ENV", null, logger);
			final boolean isLambda = !StringUtils.isNullOrEmpty(awsEnv) && StringUtils.startsWith(awsEnv, "AWS_Lambda", true);
			if (!isLambda) {
                client.config("UseEC2RoleCreds=true");
            }
            else {
			    client.config("UseEC2RoleCreds=false");

			    final String accessKey = StatementSupport.getVariable("AWS_ACCESS_KEY_ID", null, logger);
                final String secretKey = StatementSupport.getVariable("AWS_SECRET_ACCESS_KEY", null, logger);
                final String sessionToken = StatementSupport.getVariable("AWS_SESSION_TOKEN", null, logger);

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
		public void onError(final int code, final String message)
        {
			if (logger != null) {
                logger.log(0, LogTag.auth, message);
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

	/**
	 * Splits an S3 URL into a bucket and a key at the first '/' after the prefix.
	 */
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
		/**
		 * Layer bits: BASE adds FilteringDataAccess, CONNECT the metadata cache layer, PSEUDO the
		 * pseudo table layer and VIEWS the user defined views layer. MetadataDataAccess is added
		 * whatever the flags.
		 */
		private static final long BASE_FLAG = 0x2;
		private static final long CONNECT_FLAG = 0x4;
		private static final long PSEUDO_FLAG = 0x8;
		public static final long VIEWS_FLAG = 0x10;

		private JdbcConnection connection;
		private Hashtable<Long, IDataAccess> cache = new Hashtable<Long, IDataAccess>();
		/**
		 * baseFlags never include CONNECT, while fullFlags may. getDataAccessMode(false) clears
		 * VIEWS from fullFlags before the lookup.
		 */
		public final long baseFlags;
		public final long fullFlags;

		public AccessCache(JdbcConnection connection) {
			this.connection = connection;
			this.baseFlags = computeBaseFlags();
			this.fullFlags = computeFullFlags();
		}

		/**
		 * Double-checked lookup. A cached stack is returned without locking; otherwise it is built
		 * once under the cache lock and stored under its flag value.
		 */
		public IDataAccess get(long flags) throws Exception {
			IDataAccess dataAccess = cache.get(flags);
			if (dataAccess != null)
				return dataAccess;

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
			// Closes each closable layer and empties the cache. An exception from one close stops
			// the loop, and later entries stay in the cache.
			synchronized (cache) {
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
			// Layers are stacked bottom up, so the last one added is outermost. For flags 0x1E,
			// that is CONNECT, PSEUDO and VIEWS plus BASE, the order from outside is views, pseudo
			// tables, metadata cache, metadata, filtering, provider.
			IDataAccess dataAccess = connection.getPrimaryDataAccess();	// underlying data access
			if ((flags & BASE_FLAG) > 0)
				dataAccess = new FilteringDataAccess(dataAccess, connection);
			dataAccess = new MetadataDataAccess(connection, dataAccess);

			// The cache layer is connected as soon as it is built. A failure is logged and
			// wrapped, and nothing is cached for these flags.
			if ((flags & CONNECT_FLAG) > 0) {
				dataAccess = new MetadataCacheAccess(connection, dataAccess);
				try {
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
			// Always includes BASE, and adds PSEUDO and VIEWS when a pseudo table provider or a
			// views path is configured.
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

			// The metadata cache layer is added only when raw metadata is off or
			// ForceMetadataCache is true, and at least one cache feature is enabled.
			if (!connection.connectionConfig.isRawMetadata() || connection.getBooleanSetting("ForceMetadataCache", false)) {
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

	/**
	 * Snapshot of property-derived settings read by many methods. load fills it once, with a check
	 * before and after locking. Setting any non-underscore property calls reset, so the next load
	 * reads everything again. Integer and Boolean fields stay null when the property is empty or
	 * does not parse.
	 */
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

		/**
		 * Not filled by load. resolveVerbosity stores the clamped verbosity here and reuses it
		 * from then on.
		 */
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
				// The property name read for queryPassthrough may be replaced through the
				// QueryPassthroughAlternativeName option.
				this.queryPassthrough = readBooleanProperty(connection, ConfigHolder.current.getConfigAsString(DbOptions.QueryPassthroughAlternativeName, "QueryPassthrough"));
				this.disableTelemetry = readBooleanProperty(connection, "DisableTelemetry");
				// DisableTelemetry falls back to a system setting when the property is absent or
				// does not parse.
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
				// caseSensitive is true only for QueryEngineMode "CaseSensitive", ignoring case;
				// any other mode leaves it false.
				if(StringUtils.equalsIgnoreCase(this.queryEngineMode, "CaseSensitive"))
					this.caseSensitive = true;
				else
					this.caseSensitive = false;
				this.loaded = true;
			}
		}

		/**
		 * Only clears the flag. The old field values stay readable until the next load overwrites
		 * them.
		 */
		public void reset() {
			this.loaded = false;
		}

		private String readLogModules(JdbcConnection connection) {
			return connection.getConnectionProperty("Logmodules");
		}

		/**
		 * The LOG_FILE_KEY environment variable wins over the Logfile property. A relative path
		 * without a scheme is combined with the location or the current directory, so "log.txt"
		 * with Location "/data" resolves under "/data". A failure keeps the path relative.
		 */
		private String readLogFile(JdbcConnection connection) {
			String filePath = StatementSupport.getVariable(LOG_FILE_KEY, (String)null, (ILogger)null);
			if (StringUtils.isNullOrEmpty(filePath))
				filePath = connection.getConnectionProperty("Logfile");

			if (filePath != null && filePath.length() > 0 && !StringUtils.isAbsolutePath(filePath) && filePath.indexOf("://") < 0) {
				try {
					filePath = StringUtils.combinePath(connection.getLocationOrCurrentDir(), filePath);
				}
				catch (Exception e) {
				}
			}

			return filePath;
		}

		/**
		 * Returns null for an empty value or a failed parse, so callers can tell an unset value
		 * from 0.
		 */
		private Integer readIntProperty(JdbcConnection connection, String propertyName) {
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

	/**
	 * Renders a property table as a connection string, with flags that choose ordering, masking
	 * and exclusions. Nested connection strings are rendered recursively with the same flags.
	 */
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

		/**
		 * A key that matches a filter is appended before the exclusion checks. It is written again
		 * by the normal path unless an exclusion flag skips it.
		 */
		public String build() {
			ConnectionStringWriter connStr = new ConnectionStringWriter();
			Vector<String> keyList = new Vector<String>();
			for (Enumeration<String> e = properties.keys(); e.hasMoreElements();) {
				keyList.add(e.nextElement());
			}

			if((flags & SORT_KEYS) > 0)
				Collections.sort(keyList);

			for (int i = 0; i < keyList.size(); ++i) {
				String key = keyList.elementAt(i);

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
			if (key.equals(CONNECTION_OBJECT_KEY))
				return;

			Object o = properties.get(key);
			String value;
			if (!(o instanceof String)) {
				if ((flags & SKIP_NON_STRING) > 0)
					return;
				else
					value = "" + o.hashCode();
			} else {
				value = (String) o;
			}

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

			// These four keys hold nested connection strings, so they are parsed and rendered
			// again with the same flags, masking their inner values too.
			if(StringUtils.equalsIgnoreCase("cacheconnection", key) || StringUtils.equalsIgnoreCase("other", key) || StringUtils.equalsIgnoreCase("profilesettings", key) || StringUtils.equalsIgnoreCase("ssoproperties", key)) {
				ConnectionStringBuilder subCsb = new ConnectionStringBuilder(connection, parse(value), this.flags);
				value = subCsb.build();
			}

			connStr.append(key, value);
		}

		/**
		 * Parse errors are swallowed, and the entries read before the error are kept.
		 */
		private Hashtable<String, Object> parse(String csStr) {
			Hashtable<String, Object> properties = new Hashtable<String, Object>();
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
		private final Hashtable<String, ColumnInfoList> columnUids;
		private ColumnInfoList collected = new ColumnInfoList();

		/**
		 * Constructs collector that will seek columns from the tables with the given uids
		 */
		public ColumnUidCollector(Hashtable<String, ColumnInfoList> tableUids) {
			// The map is held by reference and shared with the caller, so tables registered later
			// are visible to this collector.
			this.columnUids = tableUids;
		}

		/**
		 * A qualified column whose table is in the map adds that one match. Otherwise every table
		 * is searched and each match added, so an ambiguous name adds several columns. Subquery
		 * columns walk their expression, and all other columns use the base walk.
		 */
		@Override
		protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
			if (column instanceof SqlGeneralColumn) {
				SqlGeneralColumn generalColumn = (SqlGeneralColumn) column;
				SqlTable table = generalColumn.getTable();
				if (table != null && table.getValidName() != null) {
					String name = table.getValidName().toLowerCase();

					if(columnUids.containsKey(name)) {
						ColumnInfoList uid = columnUids.get(name);
						int ord = uid.findColumnIndex(generalColumn.getColumnName(), generalColumn.getAlias());
						if (ord > -1) {
							collected.add(uid.get(ord));
							return column;
						}
					}
				}

				for (Enumeration<String> keys = columnUids.keys(); keys.hasMoreElements();) {
					String key = keys.nextElement().toString();
					ColumnInfoList uid = columnUids.get(key);
					int ord = uid.findColumnIndex(generalColumn.getColumnName(), generalColumn.getAlias());
					if (ord > -1)
						collected.add(uid.get(ord));
				}
				return column;
			}

			if (column instanceof SqlSubQueryColumn) {
				modifyExpression(column.getExpr());
				return column;
			}

			return super.modifyColumn(column);
		}

		/**
		 * Collects the uids of the columns referenced in the given column
		 */
		public ColumnInfoList collect(SqlColumn column) {
			// Resets the result first, so one collector can be reused. Walk errors are swallowed,
			// and whatever was collected so far is returned.
			try {
				collected = new ColumnInfoList();
				modifyColumn(column);
			}
			catch (Exception ex) {
			}

			return collected;
		}
	}
}
