package IxriRo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.DriverException;
import cdata.sql.ErrorSource;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IDataTypeExtension;
import cdata.sql.IFunctionResolver;
import cdata.sql.ILogger;
import cdata.sql.IProviderOptionsExtension;
import cdata.sql.ITableTypeExtension;
import cdata.sql.NormalizationOption;
import cdata.sql.QueryParameter;
import cdata.sql.RebuildOptions;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUpsertStatement;
import cdata.sql.SqlValue;
import cdata.sql.TableInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class JdbcConnection implements ConnectionBase, MetadataProvider {
	public static final Object LOCK = new Object();

	private static AtomicLong nextId = new AtomicLong(1L);

	public static final String PRODUCT_NAME = "Acme";

	public static final String CONNECTION_OBJECT_KEY = "connectionobject";

	public static final String LOG_FILE_KEY = "CDATA_LOG_FILE";
	public static final String LOG_VERBOSITY_KEY = "CDATA_LOG_VERBOSITY";

	public static final int DEFAULT_FLAGS = 0x0;

	public static final int FLAG_BIT_256 = 256;
	public static final int FLAG_BIT_4096 = 4096;
	public static final int FLAG_BIT_65536 = 65536;
	public static final int ONE_MEGABYTE = 1048576;
	public static final int FLAG_BIT_16777216 = 16777216;

	private static HashMap<String, Boolean> flagCache;
	private static final Object BLOB_LOCK = new Object();

	public int currentIndex = -1;

	protected SettingsStore settings;

	/**
	 * Variable to hold the user-set properties on a connection object.
	 */
	protected java.util.Hashtable<String, Object> properties = new java.util.Hashtable<>();

	protected QueryCacheConfig settings2 = new QueryCacheConfig();

	protected ConnectionSettings connectionSettings;

	private String instanceId = IdGenerator.newId();
	private String defaultCatalogName;
	private String userViewsSchemaName;
	private RebuildOptions rebuildOptions;
	private ResultFormatter resultFormatter = null;
	private QueryTracker queryTracker = null;
	private UpdateCoordinator updateCoordinator = null;
	private CertHelper certHelper = null;
	private int connectionMode;
	private boolean initialized = false;
	ValueMode emptyValueMode = ValueMode.EMPTY_VALUE_DEFAULT;
	ValueMode accessMode = ValueMode.ACCESS_DEFAULT;
	private MetadataResolver evaluationContext;
	private FunctionRegistry functionRegistry;
	private ValueConverter2 culture;
	private ValueConverter2 connectionOptions;
	private ValueConverter2 ddlProvider;
	private boolean readOnly = false;
	private CredentialProvider credentialStore;
	private Extensions extensions;
	private ColumnSet apiCallColumn;
	private ITableTypeExtension tableTypeExtension;
	private SourceDataTimeFormats timeFormats;
	private String applicationName;
	private String cachedCatalog;
	private String cachedSchema;
	private String connectionString;
	private String schemaCacheKey;
	private String currentSchema;
	private String[] hiddenProperties;
	private static DefaultSettings defaultSettings;
	private CredentialStore connectionHandle;
	private static ConnectionFactory globalFactory;
	private boolean loggingActive;
	private ClusterManager clusterManager;
	private SchemaProvider schemaProvider;
	private SqlPlanner viewStore;
	private AccessCache connectionHelper;
	private MetaContext resultCache;
	private MetadataProvider metadataProvider;
	private SessionHandler sessionHandler;
	private SessionMonitor sessionMonitor;

	private static final HashMap<String, ColumnMetadata[]> metadataCache = new HashMap<>();

	/**
	 * Each event is forwarded to the listeners in list order. An exception from one listener stops
	 * delivery to the ones after it and propagates to the caller.
	 */
	class CompositeListener implements MetadataListener {
		private final List<MetadataListener> listeners;

		public CompositeListener(List<MetadataListener> listeners) {
			this.listeners = listeners;
		}

		@Override
		public void onTableInfo(TableInfo tableInfo) throws Exception {
			if(listeners != null) {
				for(MetadataListener listener: listeners) {
					listener.onTableInfo(tableInfo);
				}
			}
		}

		@Override
		public void notifyColumns(SqlTable table, ColumnInfo[] columnInfos) throws Exception {
			if(listeners != null) {
				for(MetadataListener listener: listeners) {
					listener.notifyColumns(table, columnInfos);
				}
			}
		}

		@Override
		public void onStart() throws Exception  {
			if(listeners != null) {
				for(MetadataListener listener: listeners) {
					listener.onStart();
				}
			}
		}

		@Override
		public void onEnd() throws Exception {
			if(listeners != null) {
				for(MetadataListener listener: listeners) {
					listener.onEnd();
				}
			}
		}

		@Override
		public void onTable(SqlTable table) throws Exception {
			if(listeners != null) {
				for(MetadataListener listener: listeners) {
					listener.onTable(table);
				}
			}
		}
	}

	class Extensions {
		public IProviderOptionsExtension providerOptions;
		public IDataTypeExtension dataTypeExtension;
		public DataTypeMapper backend;
		public IFunctionResolver functionResolver;
		public FormatExtension bulkInfoColumns;
		public StringSplitter2 customCapabilities;
		public ITableTypeExtension tableTypeExtension;
		public ColumnResolver connectionHandler;
		public DeleteKeyProvider connectionExtension;
	}

	@Override
	public SourceDataTimeFormats getTimeFormats() {
		if (timeFormats == null) {
			// Both datetime formats read the same option and differ only in their default. All
			// four values are read once and cached, so later option changes are ignored.
			String dateTimeFormat         = getStringOption(DbOptions.SourceDatetimeStringFormat, SqlValue.DEFAULTDATETIMEFORMATS.DateTimeFormat);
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
			evaluationContext = new MetadataResolver(this, null, null);
		}
		return evaluationContext;
	}

	@Override
	public NormalizationOption getNormalizationOption() {
		return NormalizationOption.buildNormalizationOption((String[])getDbOption(DbOptions.NormalizationOptions));
	}

	@Override
	public FunctionSettings getDataSourceInfo() {
		return ExpressionConverter.instance;
	}

	/**
	 * Fire off the call to force load the settings, and return a reference
	 * to the settings bundle.
	 *
	 * @return the lazy state container
	 */
	ConnectionSettings getLazyState()
	{
		// Settings are loaded on every call before the bundle is returned.
		connectionSettings.load(this);
		return connectionSettings;
	}

	@Override
	public SettingsStore getDataTimeOptions() {
		return settings;
	}

	public RebuildOptions getRebuildOptions() {
		if (rebuildOptions == null) {
			// The shared SQLite options are cloned so that setting the quote pattern below does
			// not alter them for other users.
			rebuildOptions = RebuildOptions.SQLite.clone(); //start from sqlite, but allow the others to override

			String openQuote = getStringOption(DbOptions.IdentifierOpenQuote, (String)null);
			String closeQuote = getStringOption(DbOptions.IdentifierCloseQuote, (String)null);
			// The pattern is set only when both quotes are given. For example, "[" and "]" produce
			// "[%s]"; a single quote character on its own is ignored.
			if(openQuote != null && closeQuote != null) {
				rebuildOptions.setIdentifierQuotePattern(openQuote + "%s" + closeQuote);
			}
		}
		return rebuildOptions;
	}

	public int getTimeout2()
	{
		// 15 remains the timeout only when parsing throws.
		int timeout = 15;
		try {
			timeout = OLEInt.tryParse(getStringProperty("Timeout"));
		} catch (Exception e) {
			// ignore
		}
		return timeout;
	}

	public String getLocation()
	{
		String connectionProperty = this.getConnectionProperty("Location");
		// An empty Location gives "", and a URL is returned unchanged. A file: URL is turned into
		// a local path before normalizing, and a null normalized path also becomes "".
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
		// A non-null path is cached in currentSchema. A null result is recomputed on every call.
		if (currentSchema == null) {
			currentSchema = getConnectionProperty("UserDefinedViews");
			if (StringUtils.isNullOrEmpty(currentSchema)) {
				String location = getLocation();
				if (StringUtils.isNullOrEmpty(location)) {
					currentSchema = null;
				} else {
					// Without an explicit UserDefinedViews property, the file defaults to
					// UserDefinedViews.json under the location. With no location there is no path.
					currentSchema = StringUtils.combine(location, "UserDefinedViews.json");
				}
			}
		}
		return currentSchema;
	}

	public boolean isLoggingEnabled() {
		connectionSettings.load(this);
		boolean logging;
		// A loggingEnabled value that was never set counts as false.
		if (connectionSettings.loggingEnabled != null) {
			logging = connectionSettings.loggingEnabled;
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
		try {
			return this.resolveVerbosity(false);
		}
		catch (Exception ce) {
			// Any failure while resolving falls back to level 1. With validate false, no
			// invalid-value error is raised here.
			return 1;
		}
	}

	private int resolveVerbosity(boolean validate) throws Exception
	{
		// The resolved level is stored in connectionSettings, so later changes to the environment
		// or the Verbosity property are not seen. The environment variable wins over the
		// connection property whenever it is non-empty.
		if (connectionSettings.verbosity == null) {
			String verbosityString = TableSupport.getEnvironmentVariable(LOG_VERBOSITY_KEY, (String)null, (ILogger)null);
			if(StringUtils.isNullOrEmpty(verbosityString)) {
				verbosityString = getConnectionProperty("Verbosity");
			}
			// Validation rejects only a non-empty, non-numeric value. An empty value passes and
			// falls through to the default below.
			if (validate && !((StringUtils.isNullOrEmpty(verbosityString) || StringUtils.isNumeric(verbosityString)))) {
				throw SqlErrors2.create(ErrorSource.CORE, 327683, "Invalid Verbosity value: {0}, acceptable values for Verbosity are 1,2,3,4,5", new Object[] {verbosityString});
			} else {
				// The result is clamped to 1..5. For example, "9" gives 5, and "0" or "-3" gives
				// 1.
				connectionSettings.verbosity = Math.min(Math.max(StringUtils.toInt(verbosityString, 1), 1), 5);
			}
		}
		return connectionSettings.verbosity;
	}

	public boolean isDebugEnabled()
	{
		connectionSettings.load(this);
		boolean debugEnabled;
		// A debugEnabled value that was never set counts as false.
		if (connectionSettings.debugEnabled != null)
			debugEnabled = connectionSettings.debugEnabled;
		else {
			debugEnabled = false;
		}
		return debugEnabled;
	}

	@Override
	public ConnectionCapabilities getCache() {
		return new ConnectionCapabilities(this);
	}

	/**
	 * Services are matched by exact class identity. Asking for a subtype or supertype returns
	 * null, as does any request before extensions are set.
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
		if(serviceType == FormatExtension.class) {
			return this.extensions.bulkInfoColumns;
		}
		if(serviceType == ITableTypeExtension.class) {
			return this.extensions.tableTypeExtension;
		}
		if(serviceType == ColumnResolver.class) {
			return this.extensions.connectionHandler;
		}
		if(serviceType == DeleteKeyProvider.class) {
			return this.extensions.connectionExtension;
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
		MetadataListener metadataListener = getListener();
		if (metadataListener != null) {
			metadataListener.onStart();
		}
	}

	@Override
	public void sendRequest(String catalog, String schema, String table) throws Exception {
		// An empty catalog or schema is replaced by the connection's own before the table is built
		// for listeners.
		if(StringUtils.isNullOrEmpty(catalog))
			catalog = getCatalogName();
		if(StringUtils.isNullOrEmpty(schema))
			schema = getSchemaName();

		MetadataListener metadataListener = getListener();
		if (metadataListener != null) {
			metadataListener.onTable(SqlTable.createBuilder(catalog, schema, table).build());
		}
	}

	/**
	 *
	 * Searches for any MetadataListeners that should receive the column information
	 * and wraps them in a composite if there is at least one.
	 */
	public MetadataListener getListener() throws Exception {
		// The chain is walked through getNext until null. An object that is a ListenerSource
		// contributes the listener it supplies rather than itself, even if it is also a
		// MetadataListener.
		IDataAccess cursor = getDataAccess2();
		List<MetadataListener> listeners = new ArrayList<>();
		while(cursor != null) {
			if(cursor instanceof ListenerSource) {
				listeners.add(((ListenerSource)cursor).getMetadataListener());
			} else if (cursor instanceof MetadataListener) {
				listeners.add((MetadataListener)cursor);
			}
			cursor = cursor.getNext();
		}
		// Null rather than an empty composite lets callers skip notification entirely.
		if(listeners.size() == 0) {
			return null;
		}
		return new CompositeListener(listeners);
	}

	public IDataTypeExtension getDataTypeExtension() {
		return this.extensions == null ? null : this.extensions.dataTypeExtension;
	}

	public IProviderOptionsExtension getProviderOptionsExtension() {
		return this.extensions == null ? null : this.extensions.providerOptions;
	}

	public IFunctionResolver getFunctionResolver3() {
		return this.extensions == null ? null : this.extensions.functionResolver;
	}

	public FormatExtension getFormatExtension() {
		return this.extensions == null ? null : this.extensions.bulkInfoColumns;
	}

	public StringSplitter2 getNameMapper() {
		return this.extensions == null ? null : this.extensions.customCapabilities;
	}


	public String getDefaultSchema()
	{
		if (this.getBooleanOption(DbOptions.SupportsMultipleSchemas)) {
			return this.getLocation();
		} else {
			String schemaName = this.getSchemaName();
			// A null schema, the literal "JDBCODBC" or the customized default schema name all map
			// to the location itself. Any other schema is joined under the location.
			if (schemaName == null || StringUtils.equalsIgnoreCase(schemaName, "JDBCODBC") || StringUtils.equalsIgnoreCase(schemaName, this.getConnectionProperty("CustomizedDefaultSchemaName"))) {
				return this.getLocation();
			} else {
				return StringUtils.joinPath(this.getLocation(), schemaName, false);
			}
		}
	}

	String getSchemaSetting()
	{
		if (!this.getBooleanOption(DbOptions.AllowMultipleSchemas)) {
			return "";
		} else {
			String schemaSetting = this.getConnectionProperty("schema");
			if (schemaSetting == null || schemaSetting.length() <= 0) {
				schemaSetting = this.getConnectionProperty("profile");
				// A profile file such as "C:\p\sales.apip" is reduced to "sales". If that
				// conversion throws, the full profile value is kept.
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
		connectionSettings.load(this);
		// A missing server schema is reported as "".
		if (connectionSettings.serverSchema != null)
			return connectionSettings.serverSchema;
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
		connectionSettings.load(this);
		// A missing or empty server version is reported as "".
		if (!StringUtils.isNullOrEmpty(connectionSettings.serverVersion))
			return connectionSettings.serverVersion;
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
		return this.getBooleanSetting("UpperCaseIdentifiers", false);
	}

	/**
	 * Loads user settings from the properties.
	 */
	void loadSettingsFromProperties() throws Exception {
		// The three settings strings are applied in this fixed order. A name repeated in a later
		// string is set after the earlier one.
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
		for (Setting e : TableSupport.parseSettings(settingsString)) {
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
		String v = TableSupport.getEnvironmentVariable(name, (String)null, (ILogger)null);
		if (!StringUtils.isNullOrEmpty(v)) {
			this.logMessage(1, LogCategory.infoConnect, MessageFormatter.format("Environment Variable: {0}={1}", name, v));
		}

	}

	@Override
	public String getVersionString() {
		SessionRegistry builder = new SessionRegistry(this);
		builder.setOptions(8193);
		return builder.build();
	}

	public String getLogConnectionString()
	{
		return buildLogString((String)null);
	}

	public String buildLogString(String connStr)
	{
		// Hiding the whole string takes precedence over masking. Masking is on unless explicitly
		// disabled.
		if (this.getBooleanSetting("HideConnectionStringInLog", false)) {
			return "***connection string masked***";
		} else {
			boolean maskSensitive = this.getBooleanSetting("MaskSensitiveConnectionProperties", true);
			int options = 8449;
			if (maskSensitive) {
				// With masking, the options become 8449 | 0x1430, which is 13617.
				options |= 0x20 | 0x10 | 0x400 | 0x1000;
			}

			SessionRegistry builder;
			if (connStr == null) {
				builder = new SessionRegistry(this);
			} else {
				builder = new SessionRegistry(this, connStr);
			}

			builder.setOptions(options);
			return builder.build();
		}
	}

	public String getOAuthLogString()
	{
		SessionRegistry builder = new SessionRegistry(this);
		builder.setOptions(2817);
		// Extra application properties are added to the log string only when initiateoauth is OFF,
		// compared without regard to case.
		if (StringUtils.equalsIgnoreCase("OFF", this.getConnectionProperty("initiateoauth"))) {
			String[] appProperties = DriverConfig.getExtraProperties();
			for (String appProperty : appProperties) {
				builder.addProperty(appProperty);
			}
		}
		return builder.build();
	}
	//----------------------------------------------------------------------------------------------
	// Internal
	//----------------------------------------------------------------------------------------------

	public String getSessionId() throws ProviderException {
		return settings.getSessionId();
	}

	TableInfoList buildTableList(String owner, String schema, String table, String[] tableTypes, TableListOptions options) throws ProviderException {
		try {
			TableInfoList tableInfos = new TableInfoList();
			// Any failure, including from queryTables, is rethrown as a metadata-source
			// ProviderException.
			tableInfos.add(queryTables(owner, schema, table, tableTypes, options));
			return tableInfos;
		} catch (Exception e) {
			throw SqlErrors2.wrap(e, ErrorSource.METADATA);
		}
	}

	public TableInfoList getTablesAndViews(String owner, String schema, String table, boolean updatable) throws ProviderException {
		TableListOptions options = new TableListOptions();
		// Hidden tables are always excluded here and descriptions always included. Only
		// updatability comes from the caller.
		options.expandCatalogSchemas = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
		options.updatable = updatable;
		options.includeHidden = false;
		options.includeDescriptions = true;
		try {
			TableInfoList tableInfos = new TableInfoList();
			tableInfos.add(getTableInfos(owner, schema, table, options));
			tableInfos.add(getViewInfos(owner, schema, table, options));
			return tableInfos;
		} catch (Exception e) {
			throw SqlErrors2.wrap(e, ErrorSource.METADATA);
		}
	}

	TableInfoList buildTableListByType(String owner, String schema, String table, String[] tableTypes, TableListOptions options) throws ProviderException {
		boolean includeTables = true;
		boolean includeViews = false;
		if (tableTypes != null) {
			// A null type list means tables only. A non-null list includes only the types it
			// names, so a list naming neither yields an empty result.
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
			throw SqlErrors2.wrap(e, ErrorSource.METADATA);
		}
	}

	// Options
	@Override
	public Object getDbOption(DbOptions key){

		// When a provider options extension is present, it answers every option, including with
		// null. There is then no fallback to the global config for options it does not know.
		if(this.extensions != null && this.extensions.providerOptions != null){
			return this.extensions.providerOptions.getConfig(key);
		}
		return ConfigHolder.instance.getConfigAsObject(key);
	}

	public String getStringOption(DbOptions key) {
		return getStringOption(key, "");
	}

	@Override
	public String getStringOption(DbOptions key, String defaultValue){
		Object retorno = getDbOption(key);

		// A String[] option is joined with commas. Any other type, or null, yields the caller's
		// default.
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
	 * Only null is replaced by the default here. The typed getters above also replace values of
	 * the wrong type.
	 */
	public Object getOptionOrDefault(DbOptions key, Object defaultValue){
		Object retorno = getDbOption(key);
		if( retorno == null){
			return defaultValue;
		}
		return retorno;
	}

	public java.util.Hashtable<String, String> getTableNames() throws Exception
	{
		if (certHelper != null) {
			return certHelper.getTableNames();
		}
		return null;
	}

	public List<String> getTableTypes2() throws Exception {
		if (certHelper != null) {
			return certHelper.getTableTypes();
		}
		return null;
	}

	public String getConnectionString(boolean includePassword) throws Exception
	{
		if (certHelper != null) {
			return certHelper.getConnectionString(includePassword);
		}
		return null;
	}

	@Override
	public boolean isSupported(String OP){
		// The map is filled in a local variable and assigned to flagCache only once complete, so a
		// reader never sees a partly built map. The second null check inside the lock stops two
		// threads that both saw null from building it twice. The cache is static, so every
		// connection shares the capability list read on first use.
		if(flagCache == null) {
			synchronized (BLOB_LOCK) {
				if(flagCache == null) {
					HashMap<String, Boolean> cache = new HashMap<String, Boolean>();
					String[] split = StringUtils.split(DriverConfig.getCapabilities(), true, ",", true);
					if(split != null){
						for(String op : split){
							cache.put(op, true);
						}
					}
					flagCache = cache;
				}
			}
		}
		// The match is an exact key lookup against the tokens taken from the capability string. An
		// operation not in that string reports false.
		return flagCache.containsKey(OP);
	}

	public boolean isFeatureEnabled(String OP){
		return StringUtils.containsToken(DriverConfig.getOperators(), OP);
	}

	@Override
	public JdbcConnection getSession()
	{
		return this;
	}


	/************************************************************
	 * BatchFactory
	 *************************************************************/
	public IBatchOperationMgr createBatchManager(SqlStatement statement) throws ProviderException
	{

		// The event is logged before any manager is built. A DriverException from logEvent
		// therefore aborts creation.
		if (statement instanceof SqlInsertStatement)
			logEvent(2, "INSERT");
		else if (statement instanceof SqlUpdateStatement)
			logEvent(4, "UPDATE");
		else if (statement instanceof SqlDeleteStatement)
			logEvent(16, "DELETE");
		else if (statement instanceof SqlUpsertStatement)
			logEvent(8, "UPSERT");

		IBatchOperationMgr batchOperation;
		// "General" mode uses GeneralBatchManager regardless of which bulk operations are
		// available.
		if(StringUtils.equalsIgnoreCase("General", this.getStringOption(DbOptions.BatchOperationMode))) {
			batchOperation =  new GeneralBatchManager(this);
		} else {

			int bulkImplementationFlags = 0;

			String[] splits = this.getBulkOperationTypes(statement);

			// Bulk is chosen only when the list contains the bulk operation matching this
			// statement's own type. For example, BULK_UPDATE alone does not make an insert bulk.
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

		// Null-handling options 1 and 2 are applied only to managers that accept options. Other
		// managers are returned without them.
		if (batchOperation instanceof ConfigurableBatchManager) {
			((ConfigurableBatchManager)batchOperation).setOption(1, BatchUpdateGuard.getNullHandlingFlags(this, 1));
			((ConfigurableBatchManager)batchOperation).setOption(2, BatchUpdateGuard.getNullHandlingFlags(this, 2));
		}
		return batchOperation;
	}

	public String[] getBulkOperationTypes(SqlStatement statement) {
		String[] splits = null;
		StringSplitter2 splitter = this.getNameMapper();
		if (splitter != null) {
			// With a splitter, a statement or table that is missing gives null, which leads to the
			// default manager.
			if (statement == null || statement.getTable() == null) {
				return null;
			}

			SqlTable table = statement.getTable();
			String catalog = table.getCatalog();
			// An empty catalog or schema on the table is filled from the connection property whose
			// name the CatalogProperty or SchemaProperty option gives. If that option is empty, it
			// stays empty.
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

			if(splitter instanceof StatementSplitter) {
				splits = ((StatementSplitter)splitter).getBulkOperationsForStatement(this, statement, catalog, schema, table.getName());
			} else {
				splits = splitter.getBulkOperations(catalog, schema, table.getName());
			}
		} else {
			// Without a splitter, bulk operations come from the driver capability list. The result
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
			splits = list.toArray(new String[list.size()]);
		}
		return splits;
	}

	@Override
	public int getConnectionMode() {
		return connectionMode;
	}

	public boolean isOperationAllowed(int operation) {
		return TableSupport.isOperationAllowed(this, operation);
	}

	public void checkPermission(String key, String value) throws ProviderException {
		TableSupport.checkPermission((ConnectionBase) this, key, value);
	}

	public void logEvent(int operation, String name) throws DriverException {
		TableSupport.logEvent(this, operation, name);
	}

	public MetaContext getPseudoColumns() throws Exception {
		// The PseudoColumns property is parsed once. Later changes to the property are not seen.
		if (resultCache == null) {
			resultCache = MetaContext.parse(getConnectionProperty("PseudoColumns"));
		}
		return resultCache;
	}

	public void setMetadataProvider(MetadataProvider metadataProvider) {
		this.metadataProvider = metadataProvider;
	}

	@Override
	public void fireEvent(String name, int code, String detail, boolean flag) {
		if (metadataProvider != null) {
			metadataProvider.fireEvent(name, code, detail, flag);
		}
	}

	public ValueMode getEmptyValueMode() {
		return emptyValueMode;
	}

	public ValueMode getAccessMode() {
		return accessMode;
	}

	/**
	 * Both names are resolved lazily and cached, falling back to "Acme" and "UserViews". A null
	 * catalog matches any catalog, while the schema must match the views schema without regard to
	 * case.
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

	String getSqlKeywords() {
		String keywords = "ALTER, AND, ANY, ASC, AUTO_INCREMENT, AUTOINCREMENT, BETWEEN, BY, CACHE, CALL, CASE, CHECKCACHE, CREATE, COLLATE, COMMIT, CONSTRAINT, CROSS, CURRENT, CURRENT_DATE, CURRENT_TIMESTAMP, CURRENT_TIME, DEFAULT, DELETE, DESC, DISTINCT, DROP, EACH, ELSE, END, EXCEPT, EXISTS, FIRST, FOLLOWING, FROM, FALSE, GETDELETED, GROUP, HAVING, IF, INNER, INSERT, INTERSECT, IS, IN, INNER, INTERSECT, INTERVAL, INTO, JOIN, KILL, LAST, LIMIT, LIKE, LOADMEMORYQUERY, MERGE, METAQUERY, MINUS, NOT, NATURAL, NULL, NULLS, ON, OFFSET, OR, ORDER, OUTER, OUTPUT, OVER, PARTITION, PRECEDING, PRIMARY, RANGE, REPLICATE, RESET, ROWS, SELECT, SOME, THEN, TRUE, UNBOUNDED, UNION, UNIQUE, UPSERT, VALUES, WHEN, WHERE, WITH";
		if (isLoggingEnabled()) {
			keywords = ConfigHolder.instance.getConfigAsString(DbOptions.SQLKeywords, keywords);
		}
		return keywords;
	}

	public ColumnSet getApiCallColumns() throws Exception {
		// The column set is built once. If the script is missing or yields no columns,
		// apiCallColumn stays null and the lookup is retried on the next call.
		if (getBooleanSetting("ShowAPICallColumn", false) && apiCallColumn == null) {
			SqlPlanner planner = getSqlPlanner();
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

}
