package IxriRo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.ErrorSource;
import cdata.sql.IDataAccess;
import cdata.sql.IDataTypeExtension;
import cdata.sql.IFunctionResolver;
import cdata.sql.ILogger;
import cdata.sql.IProviderOptionsExtension;
import cdata.sql.ITableTypeExtension;
import cdata.sql.InfoUtilities;
import cdata.sql.MySQLDialect;
import cdata.sql.ResultDataType;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.TableInfo;
import cdata.sql.UnsignedDataTypes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class JdbcConnection implements ProviderConnection, MetadataProvider {
    
    // ================================================================
    // Constants
    // ================================================================
    
    public static final String CONNECTION_OBJECT_KEY = "connectionobject";
    public static final String LOG_FILE_KEY = "CDATA_LOG_FILE";
    public static final String LOG_VERBOSITY_KEY = "CDATA_LOG_VERBOSITY";
    
    public static final int DEFAULT_FLAGS = 0;
    /**
     * 1024 * 1024 bytes.
     */
    public static final int ONE_MEGABYTE = 1048576;
    
    // ================================================================
    // Static State
    // ================================================================
    
    public static final Object LOCK = new Object();

    private static HashMap<String, Boolean> flagCache;
    
    private static String[] cachedNames;
    
    /**
     * Identifiers are taken from 1 upward; 0 is never handed out.
     */
    private static AtomicLong nextId = new AtomicLong(1L);
    
    private static final Object BLOB_LOCK = new Object();
    private static final Object CERT_LOCK = new Object();
    
    private static boolean initialized = false;
    
    public int currentIndex = -1;
    
    // ================================================================
    // Instance Fields - Properties and Settings
    // ================================================================

    /** Connection properties */
    protected Hashtable<String, Object> properties = new Hashtable<>();
    
    protected DriverOptions settings2 = new DriverOptions();
    
    // ================================================================
    // Instance Fields - Data Components
    // ================================================================
    
    private DataTypeMapper dataCache;
    
    /** Data access layer */
    private IDataAccess dataAccess;
    
    /** Logger */
    private ILogger logger;
    
    private Authorizer authorizer = null;
    
    /** API profile */
    private ConnectionSource profileSettings = null;
    
    /** Granted provider permission flags */
    private int connectionId;
    
    private boolean inTransaction = false;
    
    /** Empty value mode */
    ValueMode emptyValueMode = ValueMode.DEFAULT_EMPTY_VALUE_MODE;
    
    /** Null value mode */
    ValueMode accessMode = ValueMode.DEFAULT_NULL_VALUE_MODE;
    
    // ================================================================
    // Instance Fields - Registered Components
    // ================================================================
    
    private FunctionRegistry functionRegistry;
    
    private ValueConverter2 culture;
    
    /** Registered extensions */
    private Extensions extensions;
    
    private String currentSchema;
    
    private String[] hiddenProperties;
    
    private static CredentialStoreFactory defaultSettings;
    
    private CredentialStore connectionHandle;
    
    private static OAuthRefresher globalFactory;
    
    private boolean loggingActive;
    
    /** Certificate helper */
    private S3ClientSession certHelper;
    
    /** Statistics collector */
    private StatisticsCollector statistics;
    
    // ================================================================
    // Inner Classes
    // ================================================================
    
    class CompositeListener implements MetadataCacheListener {
        private final List<MetadataCacheListener> listeners;
        
        public CompositeListener(final List<MetadataCacheListener> listeners) {
            this.listeners = listeners;
        }
        
        @Override
        public void onTableInfo(final TableInfo t) throws Exception {
            // A null list makes every callback a no-op. An exception from one listener stops the
            // rest and propagates to the caller.
            if (this.listeners != null) {
                for (final MetadataCacheListener l : this.listeners) {
                    l.onTableInfo(t);
                }
            }
        }
        
        @Override
        public void notifyColumns(final SqlTable table, final ColumnInfo[] columnInfos) throws Exception {
            if (this.listeners != null) {
                for (final MetadataCacheListener l : this.listeners) {
                    l.notifyColumns(table, columnInfos);
                }
            }
        }
        
        @Override
        public void onStart() throws Exception {
            if (this.listeners != null) {
                for (final MetadataCacheListener l : this.listeners) {
                    l.onStart();
                }
            }
        }
        
        @Override
        public void onEnd() throws Exception {
            if (this.listeners != null) {
                for (final MetadataCacheListener l : this.listeners) {
                    l.onEnd();
                }
            }
        }
        
        @Override
        public void onTable(final SqlTable table) throws Exception {
            if (this.listeners != null) {
                for (final MetadataCacheListener l : this.listeners) {
                    l.onTable(table);
                }
            }
        }
    }
    
    /**
     * Container for extension handlers.
     */
    class Extensions {
        public IProviderOptionsExtension providerOptions;
        public IDataTypeExtension dataTypeExtension;
        public DataTypeMapper backend;
        public IFunctionResolver functionResolver;
        public BulkInfoColumnsProvider bulkInfoColumns;
        public StringSplitter2 customCapabilities;
        public ITableTypeExtension tableTypeExtension;
        public ColumnResolver connectionHandler;
        public DeleteKeyProvider connectionExtension;
    }
    
    // ================================================================
    // Private Helpers
    // ================================================================
    
    private void disconnectSession() throws Exception {
        long start = System.currentTimeMillis();
        // A disconnect failure is logged and swallowed, never rethrown; the elapsed time is logged
        // only on success.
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
    
    private void configureCustomFunctions() throws CodedException {
        // Custom functions are disabled unless allowcustomfunctions is set.
        this.functionRegistry.setAllowCustomFunctions(this.getBooleanSetting("allowcustomfunctions", false));
    }

    private void ensureDataAccess() {
        // Created lazily. If creation fails, the error is logged and dataAccess stays null, so
        // callers must handle null.
        if (dataAccess == null) {
            try {
                dataAccess = createDefaultDataAccess();
            } catch (Exception e) {
                logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
            }
        }
    }

    private void initOAuthContexts() throws Exception {
        // With a bound store factory, the store comes from TokenStoreContext, or the default
        // context when that property is empty. Otherwise a per-connection store is created.
        if (defaultSettings != null) {
            String ctx = getStringProperty("TokenStoreContext");
            if (StringUtils.isNullOrEmpty(ctx)) {
                ctx = getDefaultTokenStoreContext();
            }
            connectionHandle = defaultSettings.getStore(ctx);
        } else {
            connectionHandle = this.createCredentialStore();
        }
        // loggingActive ends up true only when an external refresher is bound and
        // OAuthRefreshContext is set. Every other combination leaves it false.
        if (globalFactory != null) {
            if (StringUtils.isNullOrEmpty(getStringProperty("OAuthRefreshContext"))) {
                loggingActive = false;
                logMessage(1, LogTag.infoConnect, "Warning: OAuthRefreshContext was not set, ignoring external refresher.");
            } else {
                loggingActive = true;
            }
        } else {
            this.loggingActive = false;
            if (!StringUtils.isNullOrEmpty(this.getStringProperty("OAuthRefreshContext"))) {
                this.logMessage(1, LogTag.infoConnect, "Warning: OAuthRefreshContext was set but no external refresher is bound. Using internal refresher.");
            }
        }
    }

    private void normalizeCertificateProperties() throws Exception {
        // Normalize oauthjwtcert
        String certValue = getConnectionProperty("oauthjwtcert");
        // A certificate given as a file reference is read and stored inline as Base64, and its
        // type is switched to the BLOB form. If the type is unrecognized, the file reference is
        // kept unchanged.
        if (this.getCertHelper().isFileReference(certValue)) {
            String ext = certificateBlobType(getConnectionProperty("OAuthJWTCertType"));
            if (!StringUtils.isNullOrEmpty(ext)) {
                setConnectionProperty("OAuthJWTCertType", ext);
                setConnectionProperty("oauthjwtcert", StringUtils.encodeBase64(this.getCertHelper().readBytes(certValue)));
            }
        }
        // Normalize SSLClientCert
        certValue = getConnectionProperty("SSLClientCert");
        if (this.getCertHelper().isFileReference(certValue)) {
            String ext = certificateBlobType(getConnectionProperty("SSLClientCertType"));
            if (!StringUtils.isNullOrEmpty(ext)) {
                setConnectionProperty("SSLClientCertType", ext);
                setConnectionProperty("SSLClientCert", StringUtils.encodeBase64(this.getCertHelper().readBytes(certValue)));
            }
        }
        // Normalize SSLServerCert
        certValue = getConnectionProperty("SSLServerCert");
        if (this.getCertHelper().isFileReference(certValue)) {
            // The server certificate has no type property and is inlined as UTF-8 text, not
            // Base64.
            setConnectionProperty("SSLServerCert", StringUtils.toUtf8String(this.getCertHelper().readBytes(certValue)));
        }
    }

    private S3ClientSession getCertHelper() {
        // Created on first use and reused for every later certificate read on this connection.
        if (this.certHelper == null) {
            this.certHelper = new S3ClientSession(this);
        }
        return this.certHelper;
    }

    /**
     * value must be non-null. Both the FILE and BLOB spellings map to the BLOB form, so a stored
     * type is the same whether the data came from a file or was inline. Unknown types return null.
     */
    private static String certificateBlobType(String value) {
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

    private Dialect resolveDialect() {
        Dialect dialect = null;
        try {
            // Resolution order: the dialect class from the options, then the Dialect option (an
            // instance, or the string "MySQL" in any case), then the parser's default dialect.
            Class<?> dialectType = this.getOptions().getDialectClass();
            if (dialectType != null) {
                dialect = (Dialect) dialectType.newInstance();
            }
        } catch (Exception e) {
            // An instantiation failure is only logged, and resolution continues with the
            // fallbacks.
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

    private void loadProviderOptionsExtension() {
        try {
            Class<?> extensionType = (Class<?>) getOptionValue(DbOptions.ProviderOptionsExtensionClass);
            // registerExtension runs before initialize. If initialize throws, the extension stays
            // registered but providerOptions is not assigned.
            IProviderOptionsExtension instance = extensionType == null ? null : (IProviderOptionsExtension) extensionType.newInstance();
            if (instance != null) {
                this.registerExtension(instance);
                instance.initialize();
            }
            // Assigned even when null, which clears any earlier provider options extension.
            this.extensions.providerOptions = instance;
        } catch (Exception e) {
            logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
        }
    }

    private void loadExtensions() {
        // Each extension loads in its own try block, so one failing class is logged and the others
        // still load. A failed block leaves its field unchanged.
        try {
            Class<?> clazz2 = (Class<?>) this.getOptionValue(DbOptions.DataTypeExtensionClass);
            IDataTypeExtension instance2 = clazz2 == null ? null : (IDataTypeExtension) clazz2.newInstance();
            if (instance2 != null) {
                this.registerExtension(instance2);
            }
            this.extensions.dataTypeExtension = instance2;
        }
        catch (Exception e) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e));
        }

        // Load customized data type descriptor
        try {
            Class<?> clazz3 = (Class<?>) this.getOptionValue(DbOptions.CustomizedDataTypeDescriptor);
            final DataTypeDescriptor backend;
            if (clazz3 != null) {
                // A DataTypeDescriptor is always created, the default one when no class is
                // configured.
                backend = (DataTypeDescriptor) clazz3.newInstance();
            } else {
                backend = new DataTypeDescriptor();
            }
            // The connection is attached before registration.
            backend.setConnection(this);
            this.registerExtension(backend);
            this.extensions.backend = backend;
        }
        catch (Exception e2) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e2));
        }

        // Load function resolver extension
        try {
            Class<?> clazz4 = (Class<?>) this.getOptionValue(DbOptions.FunctionResolverExtension);
            final IFunctionResolver instance3 = (clazz4 == null) ? null : ((IFunctionResolver)clazz4.newInstance());
            // registerExtension is called here even when no class is configured and the instance
            // is null.
            this.registerExtension(instance3);
            this.extensions.functionResolver = instance3;
        }
        catch (Exception e3) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e3));
        }

        // Load bulk info columns extension
        try {
            Object optionValue = this.getOptionValue(DbOptions.ExternalBulkInfoColumns);
            // Taken only when the option value is a Class, so type is never null inside this
            // branch; any other value leaves bulkInfoColumns unchanged.
            if (optionValue instanceof Class) {
                Class<?> type = (Class<?>)optionValue;
                BulkInfoColumnsProvider ext = (type == null) ? null : ((BulkInfoColumnsProvider)type.newInstance());
                this.registerExtension(ext);
                this.extensions.bulkInfoColumns = ext;
            }
        }
        catch (Exception e4) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e4));
        }

        // Load customized capabilities
        try {
            Object optionValue = this.getOptionValue(DbOptions.CustomizedCapabilities);
            if (optionValue instanceof Class) {
                Class<?> type = (Class<?>)optionValue;
                StringSplitter2 feature = (type == null) ? null : ((StringSplitter2)type.newInstance());
                this.registerExtension(feature);
                this.extensions.customCapabilities = feature;
            }
        }
        catch (Exception e5) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e5));
        }

        // Load table type extension
        try {
            Class<?> clazz6 = (Class<?>) this.getOptionValue(DbOptions.CustomizedTableTypeExtension);
            final ITableTypeExtension instance4 = (clazz6 == null) ? null : ((ITableTypeExtension)clazz6.newInstance());
            if (instance4 != null) {
                this.registerExtension(instance4);
            }
            this.extensions.tableTypeExtension = instance4;
        }
        catch (Exception e6) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e6));
        }

        // Load update key column provider
        try {
            Class<?> clazz7 = (Class<?>)this.getOptionValue(DbOptions.UpdateQueryKeyColumnProvider);
            // Falls back to the default update key provider, so this field is null only if the
            // configured class fails to load.
            final ColumnResolver connection_handler = (clazz7 == null) ? new DefaultUpdateKeyColumnProvider() : ((ColumnResolver)clazz7.newInstance());
            if (connection_handler != null) {
                this.registerExtension(connection_handler);
            }
            this.extensions.connectionHandler = connection_handler;
        }
        catch (Exception e7) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e7));
        }

        // Load delete key column provider
        try {
            Class<?> clazz8 = (Class<?>)this.getOptionValue(DbOptions.DeleteQueryKeyColumnProvider);
            // Falls back to the default delete key provider, so this field is null only if the
            // configured class fails to load.
            final DeleteKeyProvider connection_extension = (clazz8 == null) ? new DefaultDeleteKeyColumnProvider() : ((DeleteKeyProvider)clazz8.newInstance());
            if (connection_extension != null) {
                this.registerExtension(connection_extension);
            }
            this.extensions.connectionExtension = connection_extension;
        }
        catch (Exception e8) {
            this.logMessage(1, LogTag.infoConnect, StringUtils.errorMessage(e8));
        }
    }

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

    private void initProfile() {
        // Resolved once per connection. A "profile" property ending in ".APIP" (case-insensitive)
        // wins; otherwise the location is used only if it has that suffix.
        if (this.profileSettings == null) {
            String candidate = this.getConnectionProperty("profile");
            if (!StringUtils.endsWith(candidate, ".APIP", true)) {
                String fallback = this.getLocation();
                if (StringUtils.endsWith(fallback, ".APIP", true)) {
                    this.profileSettings = new ProfilePackage(fallback);
                }
            } else {
                this.profileSettings = new ProfilePackage(candidate);
            }
        }
    }

    private void parseProviderPermissions() throws Exception {
        // Parse provider permissions
        String permsStr = this.getConnectionProperty("ProviderPermissions");
        // Starts with every bit set, so with no ProviderPermissions everything is granted. A plain
        // token ORed into all ones changes nothing; only '-' tokens have an effect, e.g. "-X"
        // clears just the bits that X maps to.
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

                int mapped = TableSupport.permissionFlag(permToken, 0);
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
            // Applied after the token list, so readonly overrides any explicit grant. From the
            // default -1 this gives 0xFFFFFD00, clearing the low bits 0x2ff while 0x400 and above
            // stay set.
            permFlags &= ~0x2ff;
        }

        // Stores the final permission mask, including the readonly override, before any of the
        // checks below run.
        this.connectionId = permFlags;

        // Logging to a file requires its permission
        String logPathOrUrl = this.getServerSchema();
        if (!StringUtils.isNullOrEmpty(logPathOrUrl) && LogDestination.typeOf(logPathOrUrl) == 1) {
            this.requirePermission(0x400, "Write to logfile");
        }

        // HTTP test files
        if (!this.isOptionFlagSet(0x4000)) {
            if (!StringUtils.isNullOrEmpty(this.getConnectionProperty("HTTPTestFile"))) {
                this.denyProperty("HTTPTestFile".toLowerCase());
            }
            if (!StringUtils.isNullOrEmpty(this.getConnectionProperty("GenerateHTTPTestFile"))) {
                this.denyProperty("GenerateHTTPTestFile".toLowerCase());
            }
            if (!StringUtils.isNullOrEmpty(this.getConnectionProperty("GenerateHTTPTestFileParams"))) {
                this.denyProperty("GenerateHTTPTestFileParams".toLowerCase());
            }
            if (!StringUtils.isNullOrEmpty(this.getConnectionProperty("GenerateHTTPTestFileStreamDir"))) {
                this.denyProperty("GenerateHTTPTestFileStreamDir".toLowerCase());
            }
        }

        // Disk access: cache location, record to file
        if (!this.isOptionFlagSet(0x2000)) {
            // Disk access for the cache is checked only for the embedded or file cache drivers,
            // and only when no cacheconnection is given.
            boolean readCacheLocation = (EmbeddedCacheDriver.isDriver(this.getConnectionProperty("cachedriver")) || FileCacheDriver.isDriver(this.getConnectionProperty("cachedriver")))
                    && StringUtils.isNullOrEmpty(this.getConnectionProperty("cacheconnection"));
            if (readCacheLocation) {
                String cacheLocation = this.getConnectionProperty("cachelocation");
                // An empty location or ":memory:" never touches the disk, so only a real path
                // combined with cachemetadata or autocache is rejected.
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
                this.denyProperty("RecordToFile".toLowerCase());
            }
        }
    }

    public String getStatFilePath() throws CodedException {
        String path = this.getLocation();
        File statFile = null;
        if (!StringUtils.isNullOrEmpty(path)) {
            File container = new File(path);
            // Inside a transaction a location folder named "schema" is replaced by its parent,
            // e.g. "/data/schema" resolves to "/data/stat.txt".
            if (this.inTransaction && StringUtils.equalsIgnoreCase(container.getName(), "schema")) {
                container = container.getParentFile();
            }
            if (container.isDirectory()) {
                statFile = new File(container, "stat.txt");
            } else {
                statFile = new File(container.getParent(), "stat.txt");
            }
            boolean usable = true;
            if (StringUtils.exists(statFile)) {
                Path statPath = statFile.toPath();
                // An existing stat file must be both readable and writable to be used.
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
        return statFile.getAbsolutePath();
    }

    private void initStatistics() throws CodedException {
        this.statistics = StatisticsFactory.create(this);
    }
    
    // ================================================================
    // Internal Methods
    // ================================================================
    
    /**
     * Check if property is a cache key.
     */
    private boolean isCacheKeyProperty(final String propName) {
        boolean result = false;
        final String keyProps = this.getStringOption(DbOptions.CacheKeyProperties);
        if (!StringUtils.isNullOrEmpty(keyProps)) {
            // Matching is by substring of the option text, and only the property name is
            // lowercased. For example, "user" matches a list containing "username".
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
        String catalog = null;
        final String catalogProp = this.getStringOption(DbOptions.CatalogProperty);
        if (StringUtils.isNullOrEmpty(catalogProp)) {
            catalog = this.getConnectionProperty("catalog");
        } else {
            catalog = this.getConnectionProperty(catalogProp);
        }
        // Defaults apply only when the property is absent (null). A property set to an empty
        // string skips them and ends as "".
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
        // This method never returns null; a missing catalog is returned as "".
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
        // A non-empty schema setting takes precedence over any connection property.
        String schema = this.getSchemaSetting();
        if (schema == null || schema.length() <= 0) {
            final String schemaProp = this.getStringOption(DbOptions.SchemaProperty);
            if (StringUtils.isNullOrEmpty(schemaProp)) {
                schema = this.getConnectionProperty("schema");
            } else {
                schema = this.getConnectionProperty(schemaProp);
            }
        }
        // As with the catalog, only null triggers the defaults. Unlike the catalog, an empty
        // string is returned as is, and with skipDefault the result can be null.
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
    private ColumnCollection combineTableColumns(final Hashtable<String, ColumnCollection> metadata) throws CodedException {
        final ColumnCollection allColumns = new ColumnCollection();
        // Hashtable enumeration order is unspecified, so the merged column order can differ from
        // the order the tables were added.
        final Enumeration<String> tableNames = metadata.keys();
        while (tableNames.hasMoreElements()) {
            final String tableName = tableNames.nextElement().toString();
            final ColumnCollection tableInfo = metadata.get(tableName);
            for (int i = 0; i < tableInfo.size(); ++i) {
                final ColumnInfo column = tableInfo.getAt(i);
                // A name and alias pair repeated in two different tables is rejected, not
                // deduplicated.
                if (allColumns.containsColumn(column.getColumnName(), column.getColumnAlias())) {
                    throw ErrorFactory.create(ErrorSource.CORE, "The column name [{0}] already exists.", new Object[] { column.getColumnName() });
                }
                allColumns.add(column);
            }
        }
        return allColumns;
    }
    
    private ColumnCollection buildResultColumns(final SqlStatement sql, final Hashtable<String, ColumnCollection> metadata) throws Exception {
        ColumnCollection allColumns = new ColumnCollection();
        for (final SqlColumn column : sql.getColumns()) {
            if (column instanceof SqlWildcardColumn) {
                final SqlTable table = column.getTable();
                if (table == null) {
                    // Metadata keys are expected in lowercase; lookups lowercase the table's valid
                    // name.
                    final String tableName = sql.getTable().getValidName().toLowerCase();
                    // An unqualified * whose statement table has no metadata entry merges the
                    // columns of every table, so a name shared by two tables raises an error.
                    if (!metadata.containsKey(tableName)) {
                        allColumns = this.combineTableColumns(metadata);
                    } else {
                        allColumns = metadata.get(tableName);
                    }
                }
                else {
                    // A qualified wildcard for a table with no metadata contributes no columns.
                    if (!metadata.containsKey(table.getValidName().toLowerCase())) {
                        continue;
                    }
                    allColumns = metadata.get(table.getValidName().toLowerCase());
                }
            }
            else if (column instanceof SqlGeneralColumn) {
                final SqlTable table = column.getTable();
                ColumnInfo columnInfo = null;
                final String columnName = column.getColumnName();
                if (table == null) {
                    final String sqlTable = (sql.getTable() == null) ? null : sql.getTable().getValidName().toLowerCase();
                    if (sqlTable != null && metadata.containsKey(sqlTable)) {
                        final ColumnCollection tableInfo = metadata.get(sqlTable);
                        if (tableInfo.containsName(columnName)) {
                            columnInfo = tableInfo.getByName(columnName);
                        }
                    }
                }
                else {
                    final SqlTable sqlTable = sql.getResolvedTable(table.getValidName());
                    if (sqlTable != null) {
                        final String tableName2 = sqlTable.getValidName().toLowerCase();
                        if (metadata.containsKey(tableName2)) {
                            final ColumnCollection tableInfo2 = metadata.get(tableName2);
                            // The column name is resolved through the statement, so an aliased
                            // table reference maps to the real table's column.
                            if (tableInfo2.containsName(sql.getResolvedColumn(table.getName(), columnName).getColumnName())) {
                                columnInfo = tableInfo2.getByName(sql.getResolvedColumn(table.getName(), columnName).getColumnName());
                            }
                        }
                    }
                }
                // A column that cannot be found in the metadata is left out of the result without
                // an error.
                if (columnInfo != null) {
                    // Copies every property of the metadata column but uses the select-list alias
                    // as its name.
                    allColumns.add(new ColumnInfo(columnInfo.getOrdinal(), columnInfo.getCatalogName(), columnInfo.getSchemaName(), columnInfo.getTableName(), column.getAlias(), columnInfo.getDataType(), columnInfo.getBinaryDataType(), columnInfo.getColumnSize(), columnInfo.getPrecision(), columnInfo.getScale(), columnInfo.getIsDbGenerated(), columnInfo.getIsOwnedByDB(), columnInfo.getIsHidden(), columnInfo.getIsNullable(), columnInfo.getIsReadonly(), columnInfo.getIsKey(), columnInfo.getIsAutoIncrement(), columnInfo.getDescription(), columnInfo.getReference(), InfoUtilities.cloneExtraInfo(columnInfo)));
                }
            }
            else {
                // Computed column: derive its type from the expression
                final Expression expression = this.getDataSourceInfo().createExpression(column);
                final SqlModifierImpl rtMeta = new SqlModifierImpl(metadata);
                final ColumnCollection dictionay = rtMeta.resolveColumns(column);
                final ResultDataType resultType = expression.getResultType(new MetadataResolver(this, sql, dictionay.getColumns()));
                // A computed column has ordinal 0, no catalog, schema or table, and all flags
                // false. An unsigned result type is reported as its signed counterpart.
                allColumns.add(new ColumnInfo(0, null, null, null, column.getAlias(), UnsignedDataTypes.convertToSignedDataType(resultType.DataType), 0, resultType.ColumnSize, resultType.Precision, resultType.Scale, false, false, false, false, false, false, false, null, null, null));
            }
        }
        return allColumns;
    }
}
