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
import cdata.sql.ISupportClose;
import cdata.sql.ITableTypeExtension;
import cdata.sql.SchemaInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class JdbcConnection implements ConnectionContext2, MetadataProvider {

  public static final Object LOCK = new Object();
  private static AtomicLong nextId = new AtomicLong(1);

  public static final String PRODUCT_NAME = "Acme";
  public static final String CONNECTION_OBJECT_KEY = "connectionobject";
  public static final String LOG_FILE_KEY = "CDATA_LOG_FILE";
  public static final String LOG_VERBOSITY_KEY = "CDATA_LOG_VERBOSITY";
  public static final int DEFAULT_FLAGS = 0;
  public static final int FLAG_BIT_65536 = 65536;
  public static final int ONE_MEGABYTE = 1024 * 1024;
  public static final String DEFAULT_TIMEOUT = "600";
  public static final int MAX_IDENTIFIER_LENGTH = 767;

  private static HashMap<String, Boolean> flagCache;

  private static final Object CERT_LOCK = new Object();
  private static boolean initialized = false;

  public int currentIndex = -1;
  protected QueryCacheConfig settings;
  protected Hashtable<String, Object> properties = new Hashtable<String, Object>();
  protected LocaleSettings settings2 = new LocaleSettings();
  protected SettingsCache connectionSettings;
  private DataTypeMapper dataCache;
  private IDataAccess dataAccess;
  private Dialect dialect;
  private String queryId = "Q-Id";
  private ILogger logger;
  private String cachedCatalog;
  private String cachedSchema;
  private ConnectionPool cacheAccess;
  private Hashtable rawProperties;
  private boolean connected = false;
  private SessionHandler sessionHandler = null;
  private ConnectionProfile profile = null;
  private int connectionId;
  private boolean inTransaction = false;
  PropertyMode emptyValueMode = PropertyMode.DEFAULT_EMPTY_VALUE;
  PropertyMode accessMode = PropertyMode.DEFAULT_ACCESS;
  private FunctionRegistry functionRegistry;
  private ValueConverter2 culture;
  private ValueConverter2 connectionOptions;
  private ValueConverter2 ddlProvider;
  private Tracer tracer;
  private Extensions extensions;
  private String schemaCacheKey;
  private String catalogCacheKey;
  private String currentSchema;
  private String[] hiddenProperties;
  private static DefaultSettings defaultSettings;
  private CredentialStore globalFactory;
  private static ConnectionFactory globalFactory2;
  private boolean loggingActive;
  private ClusterManager clusterManager;
  private SchemaProvider schemaProvider;
  private AccessCache connectionHelper;
  private MetaContext resultCache;

  class CompositeListener implements MetadataListener {
    private final List<MetadataListener> listeners;

    public CompositeListener(List<MetadataListener> listeners) {
      this.listeners = listeners;
    }

    @Override
    public void onTableInfo(TableInfo tableInfo) throws Exception {
      // A null list makes every event a no-op. Listeners run in list order, and an exception from
      // one stops the rest.
      if (listeners != null) {
        for (MetadataListener listener : listeners) listener.onTableInfo(tableInfo);
      }
    }

    @Override
    public void notifyColumns(SqlTable t, ColumnInfo[] columns) throws Exception {
      if (listeners != null) {
        for (MetadataListener listener : listeners) listener.notifyColumns(t, columns);
      }
    }

    @Override
    public void onStart() throws Exception {
      if (listeners != null) {
        for (MetadataListener listener : listeners) listener.onStart();
      }
    }

    @Override
    public void onEnd() throws Exception {
      if (listeners != null) {
        for (MetadataListener listener : listeners) listener.onEnd();
      }
    }

    @Override
    public void onTable(SqlTable table) throws Exception {
      if (listeners != null) {
        for (MetadataListener listener : listeners) listener.onTable(table);
      }
    }
  }

  class Extensions {
    public IProviderOptionsExtension providerOptions;
    public IDataTypeExtension dataTypeExtension;
    public DataTypeMapper backend;
    public IFunctionResolver functionResolver;
    public BulkExtension bulkInfoColumns;
    public CapabilitiesExtension customCapabilities;
    public ITableTypeExtension tableTypeExtension;
    public ConnectionExtensionHandler connectionHandler;
    public ConnectionExtension connectionExtension;
  }

  public ColumnMetadataResult getTableMetadata(
      String catalog, String schema, String tableName, boolean reset, boolean tableValuedOnly)
      throws CodedException {
    ColumnQueryOptions options = new ColumnQueryOptions();
    // Metadata is always read fresh here. Only reset is left to the caller.
    options.fromCache = false;
    options.reset = reset;
    options.tableValuedOnly = tableValuedOnly;
    try {
      return new ColumnMetadataResult(getColumnInfos(catalog, schema, tableName, options));
    } catch (Exception e) {
      throw ErrorBuilder.wrap(e, ErrorSource.METADATA);
    }
  }

  public ProcedureListResult getProcedures3(
      String catalog, String schema, String procedureName, boolean reset) throws CodedException {
    ProcedureQueryOptions options = new ProcedureQueryOptions();
    options.fromCache = false;
    options.reset = reset;
    options.sorted = GlobalConfig.instance.getConfigAsBoolean(DbOptions.SortProcedures, true);
    try {
      return new ProcedureListResult(listProcedures(catalog, schema, procedureName, options));
    } catch (Exception e) {
      throw ErrorBuilder.wrap(e, ErrorSource.METADATA);
    }
  }

  public ProcedureParametersResult getProcedureParameterInfo(
      String catalog, String schema, String procedure, boolean includeColumnInfo) throws Exception {
    SpParameterInfo[] parameters;
    // Only the lookup is wrapped as a METADATA error. Building the result is not.
    try {
      parameters = getProcedureParameters(catalog, schema, procedure);
    } catch (Exception e) {
      throw ErrorBuilder.wrap(e, ErrorSource.METADATA);
    }

    return new ProcedureParametersResult(parameters);
  }

  /** Returns the cachecatalog, null if empty */
  public String getCacheCatalog() {
    String value = getConnectionProperty("cachecatalog");
    return Util.isNullOrEmpty(value) ? null : value;
  }

  /** Returns the cacheschema, null if empty */
  public String getCacheSchema() {
    String value = getConnectionProperty("cacheschema");
    return Util.isNullOrEmpty(value) ? null : value;
  }

  void releaseResources() throws Exception {
    // Telemetry is reported while the connection state is still intact, before anything below is
    // torn down.
    if (!getCache().isDisabled()) {
      TelemetryReporter tr = ProductInfo.getTelemetryReporter();
      if (tr != null) {
        tr.report(this, 3);
      }
    }
    getLogger2().flush();
    settings.clear();
    if (tracer != null) {
      tracer.dispose();
    }
    if (cacheAccess != null) {
      cacheAccess.close();
    }
    if (profile != null) {
      profile.close();
    }
    if (connectionHelper != null) {
      connectionHelper.clear();
    }
    if (globalFactory instanceof ISupportClose) {
      ISupportClose handle1 = (ISupportClose) globalFactory;
      handle1.close();
    }
    ConnectionRegistry.unregister(this);
    // This uses a fresh table instead of clearing the old one, so anyone still holding the old
    // table keeps its contents.
    properties = new Hashtable<String, Object>();
    resultCache = null;
    connected = false;
    dataAccess = null;
    connectionHelper = null;
    connectionOptions = null;
    culture = null;
    ddlProvider = null;
    cacheAccess = null;
    // -1 marks a released connection.
    connectionId = -1;
    inTransaction = false;
    dataCache = null;
    schemaCacheKey = null;
    catalogCacheKey = null;
    currentSchema = null;
    hiddenProperties = null;
    rawProperties = null;
    cachedCatalog = null;
    cachedSchema = null;
    globalFactory = null;
  }

  @Override
  public ConnectionSettings getColumnMetadata() {
    return new StatementFactory();
  }

  void applyLocation() throws CodedException {
    String location = getLocation();

    // An http location is left as it is and never written back or checked on disk.
    if (Util.equalsIgnoreCase("http", Util.getUriScheme(location))) {
      return;
    }

    boolean setTransaction = false;
    String defaultLocation = Util.resolvePath(ProductInfo.getSetting("DefaultLocation"));

    // Only the product's default location counts as managed. For it, inTransaction is set and
    // missing directories are created. Any other location is used as given.
    if (!Util.isNullOrEmpty(location) && location.equals(defaultLocation)) {
      inTransaction = true;
      setTransaction = true;
    }

    if (setTransaction && !Util.exists(location)) {
      try {
        Util.createDirectory(defaultLocation);
      } catch (Exception e) {
        // If the default directory cannot be created, the stored Location becomes empty. The empty
        // value then skips the directory step below.
        location = "";
      }
    }

    setProperty("Location", location);

    String defaultSchema = getDefaultSchema();
    // When multiple schemas are allowed and the default schema lies outside the location, the
    // schema's own directory is used instead of the location's directory.
    boolean allowMultiple =
        isOptionEnabled(DbOptions.AllowMultipleSchemas) && !Util.isSubPath(defaultSchema, location);
    if (!Util.isNullOrEmpty(location)) {
      String value = Util.getDirectoryName(allowMultiple ? defaultSchema : location);
      if (!Util.exists(value) && setTransaction) {
        try {
          Util.createDirectory(value);
        } catch (Exception e) {
          // creating the directory is best effort
        }
      }
    }
  }

  /** Throws if QueryPassthrough is set while the User Defined Views file exists. */
  void validatePassthroughSettings() throws CodedException {
    String udvFilePath = getUserDefinedViewsPath();
    if (udvFilePath != null && Util.exists(udvFilePath) && isQueryPassthrough()) {
      throw ErrorBuilder.createFormatted(
          ErrorSource.CORE, "QueryPassthrough cannot be set when the User Defined Views file exists: {0}",
          new Object[] {udvFilePath});
    }
  }

  private void initialize(boolean minimal) throws Exception {
    loadSettingsFromProperties();
    extensions = new Extensions();
    loadExtensions();
    // The minimal path only loads and configures extensions. It skips validation, location setup,
    // logging and the provider connection, and it leaves connected false.
    if (minimal) {
      configureExtensions();
      return;
    }
    validateProperties();
    configureExtensions();

    if (getBooleanSetting("EnableFIPSMode", false)) {
      enableFipsMode();
      ProductInfo.refreshSecurityProviders();
    }

    settings2.setClientLocale(getClientLocale());
    settings2.setLocale(getLocale());
    applyLocation();
    validatePassthroughSettings();
    // Runtime settings must load before applyDynamicProperties. That step only fills in keys that
    // are still missing, so values from the runtime file win over sys_connect defaults.
    loadRuntimeSettings();
    applyDynamicProperties();
    normalizeCertificateProperties();
    connectionHelper = new AccessCache(this);
    settings.initialize();
    functionRegistry.initialize();
    dialect = resolveDialect();
    prepareDialect();
    prepareMetadata();

    initLogging();
    initFileUtil();
    initOAuthContexts();
    finishSetup();

    logConnectionProperties();
    initStatistics();
    if (getBooleanSetting("TransportConnectOnOpen", true)) {
      // The connection must succeed before the default catalog and schema are looked up, because
      // both are read from the live provider.
      connect2();
      loadDefaultCatalogAndSchema();
    }
    configureCustomFunctions();
    initProfile();

    // This is set last, so an exception from any earlier step leaves the connection marked as not
    // connected.
    connected = true;
  }

  /** Log connection for tracking */
  private void logConnectionInfo() {
    // Nothing is sent when the cache reports disabled or no telemetry reporter exists.
    if (getCache().isDisabled()) {
      return;
    }
    TelemetryReporter reporter = ProductInfo.getTelemetryReporter();
    if (reporter == null) {
      return;
    }

    if (isOptionEnabled(DbOptions.AllowMultipleSchemas)) {
      String schemaProp = getStringOption(DbOptions.SchemaProperty);
      if (Util.isNullOrEmpty(schemaProp)) {
        schemaProp = "Schema";
      }

      boolean reportSchema = false;
      ResolvedConnector connector = ProductInfo.getPropertyDefinitions("jdbc");
      while (connector != null && connector.next()) {
        // Column 0 holds the property name. The schema is reported only when that row's fifth
        // column is non-empty.
        if (Util.equalsIgnoreCase(schemaProp, connector.get(0))) {
          reportSchema = !Util.isNullOrEmpty(connector.get(4));
          break;
        }
      }

      if (reportSchema) {
        reporter.setTag(5, getSchemaName());
      }
    }

    if (!Util.isNullOrEmpty(getConnectionProperty("authscheme"))) {
      reporter.setTag(4, getConnectionProperty("authscheme"));
    }

    if (profile != null) {
      reporter.setTag(2, "PROFILE=" + profile.getName());
    }

    String clientId = getConnectionProperty("_embedded_clientid");
    if (Util.isNullOrEmpty(clientId)) {
      return;
    }
    // The client id is cut to at most 10 characters. A 14-character id sends only its first 10.
    reporter.setTag(6, clientId.substring(0, Math.min(clientId.length(), 10)));
  }

  /**
   * Runs at most once per JVM because it changes process-wide security providers. The first check
   * skips the lock once setup is done. The second check, inside CERT_LOCK, stops a thread that was
   * waiting on the lock from installing the providers again. initialized is set only after every
   * step succeeds, so a failed attempt is tried again on the next connection.
   */
  private void enableFipsMode() throws Exception {
    if (initialized) {
      return;
    }

    synchronized (CERT_LOCK) {

      if (initialized) {
        return;
      }

      // This must be set before the registrar is asked about approved-only mode. If the JVM did
      // not already start with it, the check below still rejects the setup.
      System.setProperty("org.bouncycastle.fips.approved_only", "true");

      final String cryptoServicesRegistrar = "org.bouncycastle.crypto.CryptoServicesRegistrar";
      boolean inApprovedMode;
      // The library is reached by reflection, so bc-fips is needed only when FIPS mode is turned
      // on. A missing class shows up here as a coded error.
      try {
        inApprovedMode = (Boolean) Class.forName(cryptoServicesRegistrar)
                .getMethod("isInApprovedOnlyMode")
                .invoke(null);
      } catch (Exception e) {
        throw ErrorBuilder.create(ErrorSource.CORE, "Could not find BouncyCastle CryptoServicesRegistrar. Check that bc-fips is on your classpath.");
      }

      if (!inApprovedMode) {
        throw ErrorBuilder.create(ErrorSource.CORE, "BouncyCastle is not enforcing FIPS approved-only mode. Set org.bouncycastle.fips.approved_only=true using VM arguments.");
      }

      // Provider positions are 1-based, while the array from getProviders is 0-based. BCJSSE is
      // always inserted at insertPosition + 1, so it lands right after BCFIPS.
      int insertPosition = -1;
      Provider bcFipsProvider = Security.getProvider("BCFIPS");
      Provider bcJsseProvider = Security.getProvider("BCJSSE");

      if (bcFipsProvider == null) {
        // With no BCFIPS installed, BCFIPS goes in at position 1 and BCJSSE at position 2.
        insertPosition = 1;
        Security.insertProviderAt((Provider) Class.forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider").getConstructor().newInstance(), insertPosition);
      } else if (bcJsseProvider == null) {
        Provider[] installedProviders = Security.getProviders();
        for (int i = 0; i < installedProviders.length; i++) {
          if (installedProviders[i] == bcFipsProvider) {
            // BCFIPS at array index 2 is at provider position 3, so BCJSSE is inserted at position
            // 4. If both providers are already installed, insertPosition stays -1 and nothing is
            // inserted.
            insertPosition = i + 1;
            break;
          }
        }
      }

      if (bcJsseProvider == null) {
        try {
          Security.insertProviderAt((Provider) Class.forName("org.bouncycastle.jsse.provider.BouncyCastleJsseProvider").getConstructor(String.class).newInstance("fips:BCFIPS"), insertPosition + 1);
        } catch (ClassNotFoundException e) {
          throw ErrorBuilder.create(ErrorSource.CORE, "Could not find BouncyCastleJsseProvider. Check that bctls-fips is on your classpath.");
        }
      }

      initialized = true;
    }
  }

  public void setRawProperties(Hashtable props) {
    this.rawProperties = props;
  }

  public void setProperty(String key, Object value) {
    // The lookup key is lowercased and has all whitespace removed, so "Cache Schema" and
    // "cacheschema" name the same entry.
    String normalizedKey = Util.replaceAll(Util.toLower(key), "\\s+", "");

    // A null value stores nothing, but it still invalidates the settings cache below.
    if (value != null) {
      String catalogPropName = getStringOption(DbOptions.CatalogProperty);
      String schemaPropName = getStringOption(DbOptions.SchemaProperty);

      // Whichever property the provider names as its catalog or schema is also stored under the
      // fixed keys "catalog" and "schema", which the rest of the class reads.
      if (!Util.isNullOrEmpty(catalogPropName) && Util.equalsIgnoreCase(normalizedKey, catalogPropName)) {
        properties.put("catalog", value);
      } else if (!Util.isNullOrEmpty(schemaPropName) && Util.equalsIgnoreCase(normalizedKey, schemaPropName)) {
        properties.put("schema", value);
      }

      // This matches the raw key, not the normalized one, so only these exact lowercase spellings
      // are stored under both the canonical name and the given key. An empty string is ignored
      // here, so it never overwrites a credential that is already set.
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

    // Internal keys starting with "_" never invalidate connectionSettings. Any other change,
    // including a null value, forces the settings to be rebuilt.
    if (!normalizedKey.startsWith("_")) {
      connectionSettings.invalidate();
    }
  }

  public boolean isInternalProperty(String name) {
    String[] lookup = ProductInfo.getInternalProperties();
    for (int i = 0; i < lookup.length; i++) {
      if (Util.equalsIgnoreCase(name, lookup[i])) {
        return true;
      }
    }
    if (profile != null) {
      return profile.hasProperty(name);
    }
    return false;
  }

  public boolean isExternalTokenProperty(String propName, String value) {
    if (Util.isNullOrEmpty(value)) {
      return false;
    }
    if (Util.equalsIgnoreCase("OAuthSettingsLocation", propName) || Util.equalsIgnoreCase("CredentialsLocation", propName)) {
      return Util.startsWith(value, "externalToken://", true);
    }
    return false;
  }

  public boolean isReservedProperty(String name) {
    String[] lookup = ProductInfo.getReservedProperties();
    for (int i = 0; i < lookup.length; i++) {
      if (Util.equalsIgnoreCase(name, lookup[i])) {
        return true;
      }
    }
    return false;
  }

  public boolean isProviderProperty(String name) {
    String[] lookup = ProductInfo.getProviderProperties();
    for (int i = 0; i < lookup.length; i++) {
      if (Util.equalsIgnoreCase(name, lookup[i])) {
        return true;
      }
    }
    return false;
  }

  public boolean isHiddenProperty(String name) {
    if (Util.equalsIgnoreCase("HideProperties", name)) {
      return true;
    }
    // The HideProperties list is parsed on first use and cached. releaseResources clears the
    // cache. HideProperties itself is always hidden.
    if (hiddenProperties == null) {
      String entry = getConnectionProperty("HideProperties");
      if (!Util.isNullOrEmpty(entry)) {
        hiddenProperties = Util.split(entry, ",");
      } else {
        hiddenProperties = new String[0];
      }
    }
    return Util.indexOf(hiddenProperties, name) > -1;
  }

  public boolean isIgnoredProperty(String name) {
    String[] lookup = ProductInfo.getIgnoredProperties();
    for (int i = 0; i < lookup.length; i++) {
      if (Util.equalsIgnoreCase(name, lookup[i])) {
        return true;
      }
    }
    return false;
  }

  public boolean isCacheKeyProperty2(String name) {
    if (Util.equalsIgnoreCase("Logfile", name) ||
        Util.equalsIgnoreCase("LogPrefix", name) ||
        Util.equalsIgnoreCase("Verbosity", name) ||
        Util.equalsIgnoreCase("schemacacheduration", name) ||
        Util.equalsIgnoreCase("HideProperties", name) ||
        Util.equalsIgnoreCase("CustomizedLog", name) ||
        Util.equalsIgnoreCase("Other", name)) {
      return true;
    }
    String[] cacheKeyProperties = getStringArrayOption(DbOptions.CacheKeyProperties);
    // A null CacheKeyProperties option only means the fixed names above count.
    for (int i = 0; cacheKeyProperties != null && i < cacheKeyProperties.length; i++) {
      if (Util.equalsIgnoreCase(name, cacheKeyProperties[i])) {
        return true;
      }
    }
    return false;
  }

  public boolean isOemKeyProperty(String name) {
    if (Util.equalsIgnoreCase("rtk", name) || Util.equalsIgnoreCase("oemkey", name)) {
      return true;
    }
    return false;
  }

  public boolean isUnderscoreProperty(String name) {
    // Null or empty names are never treated as internal.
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
    String oemKey = getConnectionProperty("OEMKey");
    boolean licensed = false;
    // This needs both a non-empty OEMKey and one of four fixed app names, compared without case.
    if (!Util.isNullOrEmpty(oemKey)) {
      String cdataApp = getConnectionProperty("CDataApp");
      licensed =
          Util.equalsIgnoreCase("CloudHub", cdataApp)
              || Util.equalsIgnoreCase("DataSync", cdataApp)
              || Util.equalsIgnoreCase("ArcESB", cdataApp)
              || Util.equalsIgnoreCase("APIServer", cdataApp);
    }
    return licensed;
  }

  public int getTableTypeIndex(String tableType) {
    String[] types = getTableTypeExtension().getTableTypes();
    for (int i = 0; i < types.length; i++) {
      // This returns 0 for any listed type and 1 for every other type. It is not the position in
      // the list.
      if (Util.equalsIgnoreCase(types[i], tableType)) return 0;
    }
    return 1;
  }

  public ClusterManager getClusterManager(IDataAccess access) {
    // The manager is built once and then reused. The access passed on later calls is ignored. If
    // creation fails, null is returned and the field stays null, so the next call tries again.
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
          // Given an instance, a new object of its class is created. The given instance itself is
          // not used.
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

  private void logConnectionProperties() {
    if (rawProperties != null && logger != null) {
      Enumeration keys = rawProperties.keys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        if (isHiddenProperty(key)) {
          continue;
        }

        Object value = rawProperties.get(key);
        String valueString = value == null ? "" : Util.stringify(value);

        if (key != null
            && (key.equalsIgnoreCase("other")
                || key.equalsIgnoreCase("ssoproperties"))) {
          // Both of these hold nested property strings, so they go through buildLogString before
          // masking.
          valueString = buildLogString(valueString);
        }

        initProfile();
        String val;
        // Profile settings are masked by the profile, and every other value by the product's
        // sensitive-property list. The logged value is never the raw one.
        if (Util.equalsIgnoreCase(key, "profilesettings") && profile != null) {
          val = profile.maskSettings(valueString, "*****");
        } else {
          val = Util.maskValue(key, valueString, ProductInfo.getSensitiveProperties());
        }
        logMessage(2, LogTag.GENERAL, "Connection Property: {0} = {1}", key, val);
        warnDeprecatedProperty(key, val);
      }
    }
  }

  private void loadDefaultCatalogAndSchema() throws Exception {
    // Load the default Catalog
    if (getConnectionProperty("catalog") == null
        && !getBooleanOption(DbOptions.SupportsMultipleCatalogs, false)) {
      CatalogInfo[] catalogs = getCatalogs();
      // A catalog is filled in only when none is set and the provider supports just one catalog.
      // The first catalog returned is then used.
      if (catalogs != null && catalogs.length > 0) {
        setProperty("catalog", catalogs[0].getCatalogName());
      }
    }

    // Load the default Schema
    if (getConnectionProperty("schema") == null
        && !getBooleanOption(DbOptions.SupportsMultipleSchemas, false)) {
      // This runs after the catalog step, so it lists schemas of the catalog that may just have
      // been chosen above.
      SchemaInfo[] schemas = getSchemas(getCatalogName());
      if (schemas != null && schemas.length > 0) {
        setProperty("schema", schemas[0].getSchemaName());
      }
    }
    schemaCacheKey = resolveCatalog(true);
    catalogCacheKey = resolveSchema(true);
  }

  /** Enables logging data to a log file. */
  private void initLogging() throws Exception {
    int verbosity = resolveVerbosity(true);
    try {
      // A per-connection logger from an earlier open is dropped. The global logger is kept unless
      // a log file below replaces it.
      if (logger != GlobalLogger.get()) {
        this.logger = null;
      }
      String logFile = getLogFile();
      String modules = getLogModules();
      String prefix = getConnectionProperty("LogPrefix");
      Object customLog = getPropertyValue("CustomizedLog");
      // With a session handler and no log file, log events go to a sink named after this
      // connection's id.
      if (Util.isNullOrEmpty(logFile) && sessionHandler != null) {
        logFile = "SINKEVENT://" + getConnectionId();
      }
      LogListener listener;
      if (customLog != null && !(customLog instanceof String)) {
        if (!Util.startsWith(logFile, "CUSTOM://", true)) {
          logFile = "CUSTOM://";
        }
        listener = new LogListener(customLog);
      } else {
        listener = null;
      }
      if (!Util.isNullOrEmpty(logFile)) {
        if (sessionHandler != null) {
          setProperty("logfile", logFile);
          // Verbosity is written back as a number, with 3 used when it is missing or cannot be
          // parsed.
          setProperty("verbosity", Util.intToString(Util.parseInt(getConnectionProperty("Verbosity"), 3)));
        }
        if (Util.startsWith(logFile, "JAVASYNCLOG://", true)) {
          AsyncFileLogger writer =
              new AsyncFileLogger(
                  logFile,
                  verbosity,
                  getUserConnectionId() == null ? "NO_ID" : getUserConnectionId());
          writer.setName(ProductInfo.loggerName);
          writer.setModules(modules);
          writer.setPrefix(Util.isNullOrEmpty(prefix) ? null : prefix);
          logger = writer;
        } else {
          FileLogger writer =
              new FileLogger(
                  LogTargets.build(prefix, logFile, verbosity, getMaxLogFileSize(), getMaxLogFileCount()),
                  getUserConnectionId() == null ? "NO_ID" : getUserConnectionId());
          writer.setName(
              Util.startsWith(logFile, "JAVALOG://", true) ? ProductInfo.loggerName : "JDBCODBC");
          writer.setSessionHandler(this.sessionHandler);
          writer.setListener(listener);
          writer.setModules(modules);
          writer.setPrefix(Util.isNullOrEmpty(prefix) ? null : prefix);
          logger = writer;
        }
      }
      // The resolved target is stored back as Logfile, so later reads see the effective
      // destination.
      if (logFile != null && !logFile.equals(getConnectionProperty("Logfile"))) {
        setProperty("Logfile", logFile);
      }
    } catch (Exception e) {
      // A failure to set up logging must not stop the connection from opening.
    }
  }

  private void initFileUtil() throws Exception {
    boolean tmp = getBooleanSetting("EncryptTempFiles", false);
    String key = getConnectionProperty("OAuthEncryptKey");
    getTracer().register("fileutil", new FileUtility(key, tmp));
  }

  /**
   * Returns the resolved location. If location is null, attempts to resolve to the current
   * directory, throwing an exception if this resolution fails.
   *
   * @return The resolved location
   */
  private String getLocationOrCurrentDir() throws Exception {
    String location = getLocation();
    if (!Util.isNullOrEmpty(location)) {
      return location;
    }
    return new File(".").getCanonicalPath();
  }

  private Locale getClientLocale() throws CodedException {
    // Default ClientCulture to Current
    String clientCultureName = getConnectionProperty("ClientCulture");
    if (Util.isNullOrEmpty(clientCultureName)) {
      // When ClientCulture is empty it defaults to "Current". culture, by contrast, falls back to
      // the provider's CultureName option.
      String invariantCulture = "Invariant";
      clientCultureName = "Current";
    }

    return ValueConverter2.toClientLocale(clientCultureName);
  }

  private Locale getLocale() throws CodedException {
    String cultureName = getConnectionProperty("culture");
    if (Util.isNullOrEmpty(cultureName)) {
      cultureName = getStringOption(DbOptions.CultureName);
    }

    return ValueConverter2.toLocale(cultureName);
  }

  private String getMaxLogFileSize() {
    return getConnectionProperty("maxlogfilesize");
  }

  private int getMaxLogFileCount() {
    // The default is -1 when maxlogfilecount is not set.
    return getIntSetting("maxlogfilecount", -1);
  }

  private void loadRuntimeSettings() throws Exception {
    // This reads the normalized key directly, so it sees whatever setProperty stored as
    // "runtimesettings".
    String fileName = (String) properties.get("runtimesettings");
    if (fileName != null && fileName.length() > 0) {
      if (!Util.fileExists(new File(fileName))) {
        throw ErrorBuilder.createFormatted(
            ErrorSource.CORE, "Loading runtime settings failed. The file specified does not exist. File: {0}.",
            new Object[] {fileName});
      }

      String contents = ProtectedFile.readTextDefault(CapabilityChecker.getContext(this), fileName, 2);
      // Leading and trailing whitespace is trimmed by hand. An all-whitespace file gives first ==
      // length, and the substring comes out empty.
      int firstRealChar = 0;
      for (; firstRealChar < contents.length() && Character.isWhitespace(contents.charAt(firstRealChar));
          firstRealChar++) {}
      int lastRealChar = contents.length() - 1;
      for (; lastRealChar > firstRealChar && Character.isWhitespace(contents.charAt(lastRealChar));
          lastRealChar--) {}
      contents = contents.substring(firstRealChar, lastRealChar + 1);
      // Every line becomes one ';'-separated setting. "a=1\r\nb=2\n" becomes "a=1;b=2" after
      // trimming.
      contents = contents.replaceAll("\r\n", "\n").replaceAll("\n", ";");

      for (Setting runtimeSetting : CapabilityChecker.parseSettings(contents)) {
        setProperty(runtimeSetting.name, runtimeSetting.getValue());
      }
    }
  }

  // Adds defaults for the connection properties defined in sys_connect
  private void applyDynamicProperties() throws Exception {
    if (!getBooleanOption(DbOptions.HasDynamicProperty, false)) {
      return;
    }

    for (Row prop : getSysConnectProperties()) {
      String key = prop.getString("info:name");
      if (key != null) {
        key = Util.replaceAll(key.toLowerCase(), "\\s+", "");
        if (!properties.containsKey(key)) {
          String defaultValue = prop.getString("info:default");
          // This writes into properties without going through setProperty, so there is no per-key
          // invalidation and no catalog or schema aliasing. The single invalidate after the loop
          // covers all the additions. A null default is stored as "".
          properties.put(key, defaultValue == null ? "" : defaultValue);
        }
      }
    }

    connectionSettings.invalidate();
  }

  List<Row> getSysConnectProperties() throws Exception {
    List<Row> sysConnect = null;
    try {
      // A missing or failing sys_connect script is not an error. The caller just gets an empty
      // list.
      sysConnect = new ScriptDataAccess(this, null).readRows("sys_connect.rsd", true);
    } catch (CodedException e) {
      // no property definitions are available
    }

    List<Row> list = new ArrayList<Row>();
    if (sysConnect != null) {
      for (Row row : sysConnect) {
        // SUMMARY rows describe the script, not a property, so they are left out.
        if (!Util.equalsIgnoreCase("SUMMARY", row.getString("info:type"))) {
          list.add(row);
        }
      }
    }
    return list;
  }

  /** Opens the provider connection. */
  private void connect2() throws CodedException {
    long startTime = System.currentTimeMillis();
    try {
      // The data access is created only once. A reconnect reuses the existing instance.
      if (dataAccess == null) {
        dataAccess = createDefaultDataAccess();
      }
      dataAccess.connect();
    } catch (Exception e) {
      logMessage(1, LogTag.GENERAL, "Executed connect: Error: {0}", new Object[] {Util.getErrorMessage(e)});
      if (logger != null) {
        logger.log(2, LogTag.EXCEPTION, e);
      }
      // A coded error is rethrown unchanged. Anything else is wrapped as a CORE error after it is
      // logged.
      if (e instanceof CodedException) {
        throw (CodedException) e;
      }
      throw ErrorBuilder.wrap(e, ErrorSource.CORE);
    }
    long endTime = System.currentTimeMillis();
    // The time logged covers creation and connect, for example 1500 to 1742 ms gives "242 ms".
    logMessage(4, LogTag.GENERAL, "Success: ({0} ms)", new Object[] {Long.valueOf(endTime - startTime)});
  }
}
