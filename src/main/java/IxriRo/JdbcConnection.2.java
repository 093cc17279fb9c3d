package IxriRo;
import cdata.sql.ColumnInfo;
import cdata.sql.DataAccessOptions;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.ErrorSource;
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
import cdata.sql.ITableTypeExtension;
import cdata.sql.ITransformEvents;
import cdata.sql.RebuildOptions;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class JdbcConnection implements ConnectionBase, MetadataProvider {


	/**
	 * Forwards each event to every listener, in list order. A null list turns every event into a
	 * no-op. An exception from one listener stops that event from reaching the listeners after it.
	 */
	class CompositeListener implements MetadataListener {
		private final List<MetadataListener> listeners;

		public CompositeListener(List<MetadataListener> list) {
			listeners = list;
		}

		@Override
		public void onTableInfo(TableInfo tableInfo) throws Exception {
			if (listeners != null) {
				for (MetadataListener listener : listeners) {
					listener.onTableInfo(tableInfo);
				}
			}
		}

		@Override
		public void notifyColumns(SqlTable table, ColumnInfo[] cols) throws Exception {
			if (listeners != null) {
				for (MetadataListener listener : listeners) {
					listener.notifyColumns(table, cols);
				}
			}
		}

		@Override
		public void onStart() throws Exception {
			if (listeners != null) {
				for (MetadataListener listener : listeners) {
					listener.onStart();
				}
			}
		}

		@Override
		public void onEnd() throws Exception {
			if (listeners != null) {
				for (MetadataListener listener : listeners) {
					listener.onEnd();
				}
			}
		}

		@Override
		public void onTable(SqlTable table) throws Exception {
			if (listeners != null) {
				for (MetadataListener listener : listeners) {
					listener.onTable(table);
				}
			}
		}
	}

	public static final Object LOCK = new Object();

	private static AtomicLong nextId = new AtomicLong(1);
	public static final String PRODUCT_NAME = "CData";

	public static final String CONNECTION_OBJECT_KEY = "connectionobject";
	public static final String LOG_FILE_KEY = "CDATA_LOG_FILE";
	public static final String LOG_VERBOSITY_KEY = "CDATA_LOG_VERBOSITY";


	public static final int DEFAULT_FLAGS = 0;

	public static final int NOT_FOUND = -1;
	public static final int FLAG_BIT_16 = 16;
	public static final int FLAG_BIT_256 = 256;
	public static final int FLAG_BIT_4096 = 4096;
	public static final int FLAG_BIT_65536 = 65536;
	/**
	 * 1024 × 1024 = 1048576.
	 */
	public static final int ONE_MEGABYTE = 1048576;
	public static final int FLAG_BIT_16777216 = 16777216;
	public static final String DEFAULT_TIMEOUT = "600";
	public static final int MAX_IDENTIFIER_LENGTH = 767;

	private static HashMap<String, Boolean> flagCache;
	private static String[] cachedNames;

	public int currentIndex = -1;
	protected QueryCacheConfig settings;
	protected Hashtable<String, Object> properties = new Hashtable<String, Object>();
	protected SettingsBag settings2 = new SettingsBag();
	protected LazyState lazyState;
	private static final Object BLOB_LOCK = new Object();
	private static final Object CERT_LOCK = new Object();
	private static boolean initialized = false;

	private DataTypeMapper dataCache;
	private IDataAccess dataAccess;
	private Dialect dialect;

	private String instanceId = IdGenerator.newId();
	private String queryId = "Q-Id";

	private ILogger logger;
	private ConnectionHandler connectionHandler = null;
	private ConnectionPool cacheAccess;

	private String userConnection = null;
	private boolean connected = false;
	private SessionHandler authorizer = null;
	private BatchContext metadataHelper;

	private LoggerContext loggerContext = null;

	private String cachedCatalog;
	private String cachedSchema;

	private ITransformEvents transformEvents;

	private QueryContext metaCache;

	private RebuildOptions rebuildOptions;
	private Hashtable extraSettings;
	private SchemaSource profileSettings = null;

	private int connectionId;

	private boolean inTransaction = false;
	ValueMode emptyValueMode = ValueMode.DEFAULT_EMPTY;

	ValueMode accessMode = ValueMode.DEFAULT_ACCESS;

	private Context culture;
	private Context connectionOptions;
	private Context ddlProvider;

	private boolean readOnly = false;
	private Tracer credentialStore;
	private ITableTypeExtension tableTypeExtension;
	private ResultSetHelper connectionHelper;
	private StatisticsHolder statistics;
	private String ownerId;
	private String applicationName;

	private String connectionString;

	private static final HashMap<String, PropertyRule[]> metadataCache = new HashMap<String, PropertyRule[]>();

	public SpInfo[] getProcedures2(String fqtn, String filter, String schema) throws Exception {
		FunctionOptions options = new FunctionOptions();
		options.includeMetadata = false;
		options.includeSystem = true;
		options.includeHidden = false;
		return listFunctions(fqtn, filter, schema, options);
	}

	public SpParameterInfo[] getProcedureParameters2(String fqsp, String filter, String schema) throws Exception {
		FunctionParameterOptions options = new FunctionParameterOptions();
		options.includeMetadata = false;
		options.includeSystem = true;
		options.exactMatch = false;
		return listFunctionParameters(fqsp, filter, schema, options);
	}

	public TableInfoList getTables2(String fqtn, String filter, String schema) throws ProviderException {
		return getTablesFiltered(fqtn, filter, schema, false);
	}

	/**
	 * Catalog-schema expansion and sorting default to true when not configured. Any failure is
	 * rethrown as a METADATA error.
	 */
	public TableInfoList getTablesFiltered(String fqtn, String qualification, String filter, boolean includeVirtual) throws ProviderException {
		TableListOptions options = new TableListOptions();
		options.expandCatalogSchemas = getBooleanDbOption(DbOptions.ExpandCatalogSchemas, true);
		options.includeVirtual = includeVirtual;
		options.sortTables = ProviderRegistry.config.getConfigAsBoolean(DbOptions.SortTables, true);

		try {
			ITableTypeExtension extension = getTableTypeExtension();
			return new TableInfoList(queryTables(fqtn, qualification, filter, extension.getTableTypes(), options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public TableInfoList getViews2(String fqtn, String qualification, String filter) throws ProviderException {
		return getViewsFiltered(fqtn, qualification, filter, false);
	}

	public TableInfoList getViewsFiltered(String fqtn, String filter, String schema, boolean includeVirtual) throws ProviderException {
		TableListOptions options = new TableListOptions();
		options.expandCatalogSchemas = getBooleanDbOption(DbOptions.ExpandCatalogSchemas, true);
		options.includeVirtual = includeVirtual;
		options.sortTables = ProviderRegistry.config.getConfigAsBoolean(DbOptions.SortTables, true);
		try {
			ITableTypeExtension extension = getTableTypeExtension();
			return new TableInfoList(queryTables(fqtn, filter, schema, extension.getViewTypes(), options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public ProcedureList getColumns2(String fqti, String filter, String schema) throws ProviderException {
		return getProcedures3(fqti, filter, schema, false);
	}

	public ProcedureList getColumnsFull(String fqtn, String filter, String schema) throws ProviderException {
		ProcedureListOptions options = new ProcedureListOptions();
		options.includeMetadata = true;
		options.includeSystem = true;
		options.exactMatch = false;
		options.includeHidden = false;
		try {
			return new ProcedureList(listProcedures(fqtn, filter, schema, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public ProcedureList getColumnsBasic(String column, String filter, String schema) throws ProviderException {
		FunctionOptions options = new FunctionOptions();
		options.includeMetadata = true;
		options.includeSystem = true;
		options.includeHidden = false;
		try {
			return new ProcedureList(listFunctions(column, filter, schema, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public IndexList getIndexInfo(String fqti, String column, String filter) throws ProviderException {
		// The filter is normalized before lookup. A null filter stays null.
		String fqtn = filter == null ? null : NameUtil.normalizeName(filter);
		IndexListOptions options = new IndexListOptions();
		options.includeMetadata = true;
		options.includeSystem = false;
		options.exactMatch = true;
		try {
			return new IndexList(listIndexes(fqti, column, fqtn, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public ParameterList getPrimaryKeysFull(String pkt, String filter, String schema) throws ProviderException {
		ProcedureParameterOptions options = new ProcedureParameterOptions();
		options.includeMetadata = true;
		options.includeSystem = false;
		options.exactMatch = true;

		try {
			return new ParameterList(listProcedureParameters(pkt, filter, schema, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public ParameterList getPrimaryKeysBasic(String fqtn, String filter, String schema) throws ProviderException {
		ProcedureParameterOptions options = new ProcedureParameterOptions();
		options.includeMetadata = true;
		options.includeSystem = false;
		options.exactMatch = false;
		try {
			return new ParameterList(listProcedureParameters(fqtn, filter, schema, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public ParameterList getPrimaryKeysSimple(String fqsp, String filter, String schema) throws ProviderException {
		FunctionParameterOptions options = new FunctionParameterOptions();
		options.includeMetadata = true;
		options.includeSystem = false;
		try {
			return new ParameterList(listFunctionParameters(fqsp, filter, schema, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public ColumnList getIndexes2(String pkt, String filter, String schema) throws ProviderException {
		return getIndexesFiltered(pkt, filter, schema, true);
	}

	public ColumnList getIndexesFiltered(String tableName, String columnNamePattern, String filter, boolean qualified) throws ProviderException {
		String fqtn = filter != null ? NameUtil.normalizeName(filter) : filter;

		ColumnListOptions options = new ColumnListOptions();
		options.includeMetadata = true;
		options.includeSystem = false;
		options.qualified = qualified;
		try {
			return new ColumnList(getColumnInfos(tableName, columnNamePattern, fqtn, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	public IndexList getIndexInfoAll(String tableName, String columnNamePattern, String filter) throws ProviderException {
		String fqtn = filter == null ? null : NameUtil.normalizeName(filter);
		IndexListOptions options = new IndexListOptions();
		options.includeMetadata = false;
		options.includeSystem = false;
		options.exactMatch = true;
		try {
			return new IndexList(listIndexes(tableName, columnNamePattern, fqtn, options));
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.METADATA);
		}
	}

	/**
	 * Keeps only columns that are keys or carry a reference. Any non-empty reference must contain
	 * a dot: "Orders.Id" passes, while "Id" throws, even on a column that is not a key.
	 */
	public KeyColumnList getKeyColumns(String fqtn, String column, String filter) throws ProviderException {
		ColumnList source = getIndexes2(fqtn, column, filter);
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

		return new KeyColumnList(all);
	}

	/**
	 * When no helper is stored, a new BatchContext is returned on each call and is not kept.
	 */
	@Override
	public BatchContext getSchema() {
		if (metadataHelper == null) {
			return new BatchContext(this);
		}
		return this.metadataHelper;
	}

	/**
	 * The pool is created on the first call and reused afterwards. The driver is checked before
	 * the connection string, and both failures use code 327683. The identifier-case settings are
	 * passed only when the cache config marks them as set, so an unset flag is left out rather
	 * than sent as false. With shared true, an access is taken from the pool; with shared false, a
	 * new one is created.
	 */
	@Override
	public IRealDbDataAccess getRealDataAccess(boolean shared) throws Exception {
		if (cacheAccess == null) {
			cacheAccess = new ConnectionPool(this);
		}

		String cacheDriver = getQueryCacheConfig().getCacheDriver();
		if (StringUtil.isNullOrEmpty(cacheDriver)) {
			throw ErrorFactory.createWithCode(ErrorSource.CORE, 327683, "No driver for the cache database was configured. Set this with the CacheDriver property.", new Object[0]);
		}

		String cacheConnection = getQueryCacheConfig().getCacheConnectionString();
		if (StringUtil.isNullOrEmpty(cacheConnection)) {
			throw ErrorFactory.createWithCode(ErrorSource.CORE, 327683, "The connection string to the cache was not configured. Set this with the CacheConnection property.", new Object[0]);
		}

		Hashtable hashtable = new Hashtable();
		CacheConfig cacheConfig = getDatabaseInfo();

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
		setPropertyIgnoreCase(hashtable, "storevalueascaesensitive", getBooleanDbOption(DbOptions.CaseSensitive, false) + "");
		if (cacheConfig.storesLowerCaseIdentifiersSet) {
			setPropertyIgnoreCase(hashtable, "storeslowercaseidentifiers", cacheConfig.storesLowerCaseIdentifiers + "");
		}
		if (cacheConfig.storesUpperCaseIdentifiersSet) {
			setPropertyIgnoreCase(hashtable, "storesuppercaseidentifiers", cacheConfig.storesUpperCaseIdentifiers + "");
		}

		setPropertyIgnoreCase(hashtable, "schema", getCacheSchema());

		IRealDbDataAccess access = null;
		if (shared) {
			access = cacheAccess.getSharedAccess(cacheDriver, hashtable);
		} else {
			access = cacheAccess.createAccess(cacheDriver, hashtable);
		}

		return access;
	}

	@Override
	public Hashtable<String, ColumnList> getTableMap(SqlStatement stmt) throws Exception {
		return getStatementMetadataWith(stmt, getPseudoColumns());
	}

	/**
	 * A null statement gives an empty table instead of an error.
	 */
	public Hashtable<String, ColumnList> getStatementMetadataWith(SqlStatement statement, MetaContext context) throws Exception {
		if (statement != null) {
			Hashtable hashtable = new Hashtable();
			registerStatementTables(statement, hashtable, null, context);
			return hashtable;
		} else {
			return new Hashtable();
		}
	}

	/**
	 * Cached after the first call. resetMetaCache drops it, so the next call builds a fresh one.
	 */
	@Override
	public QueryContext getLogger2() {
		if (metaCache == null) {
			metaCache = new QueryContext(this);
		}
		return metaCache;
	}

	public void resetMetaCache() {
		metaCache = null;
	}

	@Override
	public List<String> listConnectionPropertyNames() {
		return getColumnNames((String) null);
	}

	/**
	 * A null filter returns every key. A null key is always included. Results follow Hashtable
	 * enumeration order.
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
		if (this.isLocked() && key != null && !key.startsWith("_")) {
			return;
		}
		setProperty(key, (Object)value);
	}

	@Override
	public String getConnectionProperty(String key) {
		Object value = getPropertyValue(key);
		if (value instanceof String) {
			return (String)value;
		} else {
			return null;
		}
	}

	public String getStringProperty(String name) {
		Object obj = getRawProperty(name);
		if (obj instanceof String) {
			return (String)obj;
		} else {
			return null;
		}
	}

	/**
	 * Like getPropertyValue, but without the "_defaultlocation" fallback.
	 */
	public Object getRawProperty(String name) {
		String obj = StringUtil.normalizeKey(name);
		if (this.properties.containsKey(obj)) {
			return properties.get(obj);
		} else if (StringUtil.equalsIgnoreCase("_userconnection", name)) {
			return this.userConnection;
		} else {
			return null;
		}
	}

	public Object getPropertyValue(String key) {
		String fixedName = StringUtil.normalizeKey(key);
		if (this.properties.containsKey(fixedName)) {
			return this.properties.get(fixedName);
		} else if (StringUtil.equalsIgnoreCase("_userconnection", key)) {
			return userConnection;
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

	@Override
	public boolean getBooleanSetting(String name, boolean defaultValue) {
		boolean settingValue = defaultValue;
		try {
			settingValue = StringUtil.toBoolean(getConnectionProperty(name), defaultValue);
		} catch (ProviderException ex) {
			return defaultValue;
		}
		return settingValue;
	}

	@Override
	public int getIntSetting(String name, int defaultValue) {
		int settingValue = defaultValue;
		try {
			settingValue = StringUtil.toInt(getConnectionProperty(name), defaultValue);
		} catch (ProviderException ex) {
			return defaultValue;
		}
		return settingValue;
	}

	public long getLongProperty(String name, long defaultValue) {
		long settingValue = defaultValue;
		try {
			settingValue = StringUtil.toLong(getConnectionProperty(name), defaultValue);
		} catch (ProviderException ex) {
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
	 * A session-aware logger receives the handler directly. Any other logger has logging
	 * re-initialized, but only once the connection is established.
	 */
	public void setSessionHandler(SessionHandler handler) throws Exception {
		this.authorizer = handler;

		if (logger instanceof SessionAwareLogger) {
			((SessionAwareLogger)logger).setSessionHandler(handler);
		} else if (connected) {
			initLogging();
		}
	}

	/**
	 * Fields on the module are filled in only when the message will actually be logged. Every
	 * exception is swallowed, so logging can never make the calling operation fail.
	 */
	@Override
	public void logMessage(int verbosity, ILogModule module, String message, Object... params) {
		try {
			ILogger logger = getLogger();
			if (logger != null) {
				if (logger.isEnabled(verbosity, module)) {
					if (module != null) {
						module = module.withConnId(userConnection).withThreadId(StringUtil.currentThreadId()).withQryId(queryId);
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

	public boolean getAutoCommit() throws ProviderException {
		IDataAccess access = getPrimaryDataAccess();

		try {
			return access.getAutoCommit();
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	public void setAutoCommit(boolean enabled) throws ProviderException {
		IDataAccess conn = getPrimaryDataAccess();

		try {
			conn.setAutoCommit(enabled);
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	public void beginTransaction() throws ProviderException {
		IDataAccess conn = getPrimaryDataAccess();

		try {
			conn.beginTransaction();
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	public void commitTransaction() throws ProviderException {
		IDataAccess conn = getPrimaryDataAccess();

		try {
			conn.commitTransaction();
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	public void rollbackTransaction() throws ProviderException {
		IDataAccess conn = getPrimaryDataAccess();

		try {
			conn.rollbackTransaction();
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	public int getIsolationLevel() throws ProviderException {
		IDataAccess conn = getPrimaryDataAccess();

		try {
			return conn.getIsolationLevel();
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	public void setIsolationLevel(int level) throws ProviderException {
		IDataAccess conn = getPrimaryDataAccess();

		try {
			conn.setIsolationLevel(level);
		} catch (Exception ex) {
			throw ErrorFactory.wrap(ex, ErrorSource.CORE);
		}
	}

	public SettingsBag getOptions() {
		return this.settings2;
	}

	/**
	 * Before connect, the dialect is resolved again on every call instead of using the stored
	 * field.
	 */
	public Dialect getDialect() {
		if (connected) {
			return this.dialect;
		}
		return this.resolveDialect();
	}

	/**
	 * Created lazily on first use. If creation fails, the error is logged at verbosity 1 and null
	 * is returned, and the next call tries again. The transaction methods below then fail inside
	 * their try blocks and report a wrapped CORE error.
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

	public IDataAccess createDefaultDataAccess() throws Exception {
		DataAccessOptions dataOptions;
		if (this.getBooleanSetting("supportenhancedsql", getBooleanDbOption(DbOptions.SupportEnhancedSql, true))) {
			dataOptions = DataAccessOptions.EnhancedQuery;
		} else {
			dataOptions = DataAccessOptions.Default;
		}

		IDataAccess connection = instantiateDataAccess(dataOptions);
		return connection;
	}

	/**
	 * The primary access is wrapped only when views are not disabled and a views path is set.
	 * Otherwise the primary access is returned unchanged. A views store is attached only when the
	 * "UserDefinedViewsStore" property exists.
	 */
	@Override
	public IDataAccess getSecondaryDataAccess() {
		IDataAccess dataAccess = getPrimaryDataAccess();
		if (!settings2.isViewsDisabled() && !StringUtil.isNullOrEmpty(getUserDefinedViewsPath())) {
			dataAccess = new ViewDataAccess(this, dataAccess);
			if (this.getPropertyValue("UserDefinedViewsStore") != null) {
				Object source = getPropertyValue("UserDefinedViewsStore");
				((ViewDataAccess)dataAccess).setViewsStore(new UserViewsStore(this, source));
			}

			((ViewDataAccess)dataAccess).setViewProvider(ViewProvider.create(this, getUserDefinedViewsPath()));
		}
		return dataAccess;
	}

	/**
	 * Picks the first public one-argument constructor whose parameter type is IDataConnection
	 * itself, or directly declares IDataConnection or ConnectionBase, and passes this connection
	 * to it. getInterfaces lists only the interfaces a type declares itself, so one inherited from
	 * a supertype does not match. With no such constructor it falls back to the no-argument
	 * constructor. With no class configured, the registry builds the data access.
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
		return this.userConnection;
	}

	private FunctionRegistry functionRegistry;

	public FunctionRegistry newFunctionResolver() {
		return new FunctionRegistry(this, this.functionRegistry);
	}

	@Override
	public IFunctionResolver getFunctionResolver(SqlStatement stmt) {
		if (stmt == null) {
			return functionRegistry;
		} else {
			return functionRegistry.forStatement(stmt);
		}
	}

	/**
	 * An extension of type DataTypeMapper takes precedence. The default mapper is tied to this
	 * connection, and the result is cached for later calls.
	 */
	public DataTypeMapper getDataCache() {
		if (dataCache == null) {
			dataCache = (DataTypeMapper) getExtension(DataTypeMapper.class);
			if (dataCache == null) {
				dataCache = new DefaultDataTypeMapper();
				((DefaultDataTypeMapper)dataCache).setConnection(this);
			}
		}
		return dataCache;
	}

	/**
	 * An extension takes precedence over the default, and the result is cached. Table and view
	 * listings use its table and view types.
	 */
	public ITableTypeExtension getTableTypeExtension() {
		if (tableTypeExtension == null) {
			tableTypeExtension = (ITableTypeExtension) getExtension(ITableTypeExtension.class);
			if (tableTypeExtension == null) {
				tableTypeExtension = new DefaultTableTypeExtension();
			}
		}

		return tableTypeExtension;
	}

	/**
	 * A NullLogger is treated as unset, so a logger context supplied later replaces it on the next
	 * call. With no context, whatever logger is current is returned, which may be null.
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

	public StatisticsHolder getStatistics() {
		return this.statistics;
	}

	public void setLogger(ILogger logger) {
		this.logger = logger;
	}

	@Override
	public Context getTypeMapper() {
		// Built once, with the logger that is current at that moment. A logger set later does not
		// reach it. The same holds for the type converter and the tracer below.
		if (connectionOptions == null) {
			connectionOptions = Context.createTypeMapper(this);
			connectionOptions.setOptions(this.settings2.getTypeMappings());
			connectionOptions.setLogger(getLogger());
		}
		return connectionOptions;
	}

	@Override
	public Context getTypeConverter() {
		if (culture == null) {
			culture = Context.createTypeConverter(this);
			culture.setOptions(settings2.getTypeConversions());
			culture.setLogger(getLogger());
		}
		return culture;
	}

	/**
	 * A copy of Context.DEFAULT is made on first use and kept for this connection.
	 */
	@Override
	public Context getValueConverter() {
		if (ddlProvider == null) {
			ddlProvider = Context.DEFAULT.copy();
		}
		return ddlProvider;
	}

	public SchemaSource getHfcState() {
		return profileSettings;
	}

	@Override
	public void registerFunction(IFunction func) {
		functionRegistry.register(func);
	}

	/**
	 * Returns a new evaluation on every call. A configured class needs a public no-argument
	 * constructor. PushdownEvaluator is used when none is configured. setConnection is applied to
	 * the outermost object, which is the wrapper when wrapping is on.
	 */
	@Override
	public IQueryEvaluation getQueryEvaluation() throws Exception {
		Class impl = (Class) getDbOption(DbOptions.QueryEvaluation);
		IQueryEvaluation evaluation = impl == null ? null : (IQueryEvaluation) impl.newInstance();
		if (evaluation == null) {
			evaluation = new PushdownEvaluator();
		}

		if (getLazyState().wrapEvaluation) {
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
	 * Built once and cached. Property changes made after the first call do not alter the returned
	 * string. Keys that are empty, start with an underscore, are provider or cache-key properties,
	 * or match URL or URI are skipped, as are values that are not strings or are empty. Each kept
	 * pair is written as key=value;, so {User="a"} gives "User=a;", followed by the output of the
	 * cache key builder. Pair order follows Hashtable enumeration, not insertion order.
	 */
	public String getConnectionString() throws ProviderException {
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

	public Tracer getTracer() {
		if (credentialStore == null) {
			credentialStore = new DefaultTracer(getLogger());
		}
		return credentialStore;
	}

	public void setTracer(Tracer tracer) {
		this.credentialStore = tracer;
	}

	class Extensions {
		public IProviderOptionsExtension providerOptions;
		public IDataTypeExtension dataTypeExtension;
		public DataTypeMapper backend;
		public IFunctionResolver functionResolver;
		public BulkColumnInfo bulkInfoColumns;
		public CustomCapabilities customCapabilities;
		public ITableTypeExtension tableTypeExtension;
		public ColumnResolver connectionHandler;
		public DeleteKeyProvider connectionExtension;
	}
}
