package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataTypeExtension;
import cdata.sql.IFunctionResolver;
import cdata.sql.IProviderOptionsExtension;
import cdata.sql.IRelationalDataAccess;
import cdata.sql.ITableTypeExtension;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.SchemaInfo;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class JdbcConnection implements ConnectionContext2, MetadataProvider {

  public static final Object LOCK = new Object();

  private static AtomicLong nextId = new AtomicLong(1L);

  public static final String PRODUCT_NAME = "CData";

  public static final String CONNECTION_OBJECT_KEY = "connectionobject";
  public static final String LOG_FILE_KEY = "CDATA_LOG_FILE";
  public static final String LOG_VERBOSITY_KEY = "CDATA_LOG_VERBOSITY";

  public static final int DEFAULT_FLAGS = 0;

  public static final int NOT_FOUND = -1;

  public static final int ONE_MEGABYTE = (1024 * 1024);

  public static final String DEFAULT_TIMEOUT = "600";

  public static final int MAX_IDENTIFIER_LENGTH = 767;

  private static HashMap<String, Boolean> flagCache = null;

  private static String[] cachedNames = null;

  protected Hashtable<String, Object> properties = new Hashtable<String, Object>();

  protected ConnectionSettings settings2 = new ConnectionSettings();

  private DataTypeMapper dataCache;

  private IDataAccess dataAccess;
  private String cachedSchema;

  private boolean connected = false;

  private int connectionId;

  AccessMode accessMode = AccessMode.DEFAULT;

  private ValueConverter2 connectionOptions;

  private ClusterManager clusterManager;

  private QueryContext3 viewStore;

  private ResultSetHelper connectionHelper;

  class Extensions {
    public DataTypeMapper backend;
    public BulkInfoColumns bulkInfoColumns;
    public ConnectionExtension connectionExtension;
    public ConnectionHandler connectionHandler;
    public CustomCapabilities customCapabilities;
    public IDataTypeExtension dataTypeExtension;
    public IFunctionResolver functionResolver;
    public ITableTypeExtension tableTypeExtension;
    public IProviderOptionsExtension providerOptions;
  }

  class CompositeListener implements MetadataCacheListener {

    private final List<MetadataCacheListener> listeners;
    
    public CompositeListener(List<MetadataCacheListener> b1) {
      this.listeners = b1;
    }

    @Override
    public void onTableInfo(TableInfo ti) throws Exception {
      // A null list makes every callback a no-op. Listeners run in list order, and an exception
      // from one skips the rest.
      if (listeners != null) {
        for (MetadataCacheListener hkd1 : listeners) {
          hkd1.onTableInfo(ti);
        }
      }
    }

    @Override
    public void notifyColumns(SqlTable table, ColumnInfo[] columns) throws Exception {
      if (listeners != null) {
        for (MetadataCacheListener hkd1 : listeners) {
          hkd1.notifyColumns(table, columns);
        }
      }
    }

    @Override
    public void onStart() throws Exception {
      if (listeners != null) {
        for (MetadataCacheListener hkd1 : listeners) {
          hkd1.onStart();
        }
      }
    }

    @Override
    public void onEnd() throws Exception {
      if (listeners != null) {
        for (MetadataCacheListener hkd1 : listeners) {
          hkd1.onEnd();
        }
      }
    }

    @Override
    public void onTable(SqlTable sd) throws Exception {
      if (listeners != null) {
        for (MetadataCacheListener hkd1 : listeners) {
          hkd1.onTable(sd);
        }
      }
    }
  }

  private static final HashMap<String, ValidationRule[]> metadataCache =
      new HashMap<String, ValidationRule[]>();

  private CatalogInfo[] loadCatalogs(String catalog, boolean isMultipleCatalogs) throws Exception {
    
    NameFilter cbc1 = NameFilter.parse(catalog, "CatalogName", true);

    // Only kind 1 turns the filter value into a literal name. Every other kind leaves the name
    // unresolved here.
    if (cbc1.kind == 1) { 
      catalog = cbc1.value;
    } else {
      catalog = null;
    }

    CatalogListBuilder ctListBuilder = new CatalogListBuilder();
    boolean enforceCatalogFilter = getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
    // Catalog resolution order: an exact name from the filter, then the property named by the
    // CatalogProperty option, then the "catalog" property. Without multiple-catalog support,
    // getCatalogName() is used instead.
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
      // Filters are attached only when no concrete catalog was resolved. A filter of kind 0 is
      // never added.
      if (catalog == null) {
        List fb = new ArrayList();
        if (cbc1.kind != 0) {
          fb.add(cbc1);
        }
        if (fb.size() > 0) {
          ctListBuilder.setFilters(fb);
        }
      }
    } catch (Exception ex1) {
      if ((ErrorClassifier.isFatalForMetadata2(ex1) && isMultipleCatalogs)
          || isFatalException(this, ex1)) {
        throw ErrorFactory.wrap(ex1,
            ErrorSource.METADATA);
      }
    }
    return ctListBuilder.toArray();
  }

  private SchemaInfo[] loadSchemas(String catalog, String schema, boolean isMultipleSchemas) throws Exception {
    return loadSchemasFiltered(catalog, schema, isMultipleSchemas, false);
  }

  private SchemaInfo[] loadSchemasFiltered(String catalog, String schema,
      boolean isMultipleCatalogs, boolean isMultipleSchemas) throws Exception {
    
    NameFilter cbc1 = NameFilter.parse(catalog, "CatalogName", true);
    NameFilter cbc2 = NameFilter.parse(schema, "SchemaName", true);
    Object lv = null;

    if (cbc1.kind == 1) { 
      catalog = cbc1.value;
    } else {
      catalog = null;
    }
    if (cbc2.kind == 1) {
      schema = cbc2.value;
    } else {
      schema = null;
    }

    SchemaListBuilder scListBuilder = new SchemaListBuilder();

    // These two options choose the branch taken below. Both default to false when unset.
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
      // With both catalogs and schemas supported, schemas are queried unless both names are known.
      // Query results are then kept only where the schema name matches, ignoring case, or where no
      // schema was resolved.
      if (enforceCatalogFilter && enforceSchemaFilter) {
        SchemaInfo[] schemas = null;
        if (catalog == null || schema == null) {
          schemas = querySchemas(catalog,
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
        // With catalogs only, each catalog yields one entry carrying the resolved schema, which
        // may be null.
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
          // With schemas only, the query is made with a null catalog.
          SchemaInfo[] schemas = querySchemas(null, isMultipleSchemas);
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

      // User-defined views add their schemas only when that catalog and schema pair is not already
      // listed. The stored views source is added before the file source.
      if (isMultipleCatalogs && !this.settings2.isViewsDisabled()) {
        if (!StringUtils.isNullOrEmpty(getUserDefinedViewsPath())) {
          UserViewCollector qr = new UserViewCollector(this, null);

          if (getPropertyValue("UserDefinedViewsStore") != null) {
            Object userViews = getPropertyValue("UserDefinedViewsStore");
            qr.addSource(new StoredViewSource(this, userViews));
          }
          qr.addSource(ViewDefinitionLoader.load(this, getUserDefinedViewsPath()));
          if (qr.hasSchemas()) {
            for (SchemaInfo view : qr.getSchemas()) {
              if (scListBuilder.indexOf(view.getCatalogName(), view.getSchemaName()) == NOT_FOUND)
                scListBuilder.add(view);
            }
          }
        }
      }
      // Filters are attached only when no concrete schema was resolved. Filters of kind 0 are
      // skipped.
      if (schema == null) {
        List fb = new ArrayList();
        if (cbc1.kind != 0) {
          fb.add(cbc1);
        }
        if (cbc2.kind != 0) {
          fb.add(cbc2);
        }
        if (fb.size() > 0) {
          scListBuilder.setFilters(fb);
        }
      }
    } catch (Exception ex1) {
      if ((ErrorClassifier.isFatalForMetadata2(ex1) && isMultipleSchemas)
          || isFatalException(this, ex1)) {
        throw ErrorFactory.wrap(ex1,
            ErrorSource.METADATA);
      }
    }
    return scListBuilder.toArray();
  }

  private ResultSetHelper getDataAccessHolder() {
    if (connectionHelper == null) {
      connectionHelper = new ResultSetHelper(this);
    }
    return connectionHelper;
  }

  private IDataAccess getDataAccess2() throws Exception {
    return getDataAccessMode(true);
  }

  private IDataAccess getDataAccessMode(boolean readOnly) throws Exception {
    ResultSetHelper holder = getDataAccessHolder();
    long mode = holder.currentFlags;
    // XOR toggles the bit rather than setting it. With currentFlags 0x03 the result is 0x13, and
    // with 0x13 it is 0x03.
    if (!readOnly) {
      // flip the 0x10 mode bit
      mode = (mode ^ (0x10)); 
    }
    return holder.getDataAccess(mode);
  }

  private IDataAccess getDefaultDataAccess() throws Exception {
    if (this.connectionHelper == null) {
      this.connectionHelper = new ResultSetHelper(this);
    }
    // This uses baseFlags, not currentFlags, so a mode chosen through getDataAccessMode does not
    // affect it.
    return this.connectionHelper.getDataAccess(
        this.connectionHelper.baseFlags);
  }

  private ColumnInfo[] getKeyColumns2(String catalog,
                                             String schema, String table) throws Exception {

    ColumnListBuilder indices =
        getIndexesFiltered(catalog, schema, table, true);

    ColumnListBuilder hb = new ColumnListBuilder();

    // Index columns are requested with the flag true, and only those marked as key are kept.
    for (ColumnInfo idx: indices.toArray()) {
      if (idx.getIsKey()) {
        hb.add(idx);
      }
    }
    return hb.toArray();
  }

  private ForeignKeyInfo[] getForeignKeys2(String catalog, String schema,
      String table,
      boolean multipleCatalogs) throws Exception {

    ColumnInfo[] columnInfo = null;

    try {
      ColumnListOptions opts = new ColumnListOptions();
      opts.includeReferences = true;
      opts.includeHidden = false;
      opts.resolveReferences = true;
      // When multiple catalogs are in use, fatal metadata errors propagate. Otherwise
      // isFatalException decides, and non-fatal errors leave columnInfo null.
      opts.throwOnFatal = multipleCatalogs;

      columnInfo = getColumnInfos(catalog,
          schema, table, opts);
    } catch (Exception ex) {
      if ((ErrorClassifier.isFatalForMetadata2(ex) && multipleCatalogs)
          || isFatalException(this, ex)) {
        throw ex;
      }
    }
    // With no column info, the shared empty array is returned, never null.
    if (columnInfo == null)
      return JdbcTypes.EMPTY_FOREIGN_KEYS;

    ForeignKeyListBuilder builder = null;

    // One cache is shared by every conversion in this call.
    Hashtable cache = new Hashtable();

    for (int i = 0; i < columnInfo.length; i++) {
      ColumnInfo c = columnInfo[i];
      if (!StringUtils.isNullOrEmpty(c.getReference())) {
        // The builder is created only on the first column with a reference. If no column has one,
        // the shared empty array is returned.
        if (builder == null) {
          builder = new ForeignKeyListBuilder();
        }
        builder.add(TableSupport.toForeignKey(c, cache));
      }
    }
    if (builder == null) {
      return JdbcTypes.EMPTY_FOREIGN_KEYS;
    }
    return builder.toArray();
  }

  private static boolean isAnyFeatureEnabled(FeatureFlags ostf) {
    return ostf.supportsSelect || ostf.supportsOrderBy || ostf.supportsAggregates ||
        ostf.supportsJoins || ostf.supportsGroupBy || ostf.supportsInsert || ostf.supportsDistinct ||
        ostf.supportsLimit || ostf.supportsLimit || ostf.supportsUpdate ||
        ostf.supportsDelete;
  }

  private QueryContext3 getViewStore() {
    if (this.viewStore == null) {
      this.viewStore = new QueryContext3(this, null);
    }
    return this.viewStore;
  }

  public DatabaseInfo getDatabaseInfo() {
    DatabaseInfo cv = null;
    try {
      // A version string that fails to parse yields a default DatabaseInfo, so the result is never
      // null.
      cv = DatabaseInfo.parse(getVersionString(), null, null);
    } catch (Exception e) {
      cv = new DatabaseInfo();
    }
    return cv;
  }

  private ProcedureDefinition findView(String catalog, String schema,
      String table, String query) throws Exception {
    if (table == null) {
      return null;
    }
    QueryContext3 qs = getViewStore();
    // The lookup key is table, a dot, then query. For example, "Orders" and "q" give "Orders.q".
    ProcedureDefinition view = qs.findDefinition(table + "." + query);
    if (view == null) {
      return null;
    }
    List m = qs.getMetadataRows(view);
    // A definition with no metadata rows is treated as not found.
    if (m.size() <= 0) {
      return null;
    }
    Row md = (Row) m.get(0);
    String catalogName = md.getValue("other:catalog");
    // A mismatch rejects the view only when both the requested and the stored names are non-null.
    // Comparison ignores case. The same applies to the schema below.
    if (catalog != null && catalogName != null && !StringUtils.equalsIgnoreCase(catalog, catalogName)) {
      return null;
    }
    String schemaName = md.getValue("other:schema");
    if (schema != null && schemaName != null && !StringUtils.equalsIgnoreCase(schema, schemaName)) {
      return null;
    }
    String procName = md.getValue("info:name");
    // The stored name must equal the requested table, ignoring case, or null is returned.
    if (!StringUtils.equalsIgnoreCase(table, procName))
      return null;

    return view;
  }

  private static ColumnListBuilder copyColumnList(ColumnListBuilder columns) throws CodedException {

    List fb = new ArrayList();
    if (columns != null) {

      for (int i = 0; i < columns.size(); i++) {

        ColumnInfo c = (ColumnInfo) columns.get(i);

        // Each copy gets its list position as ordinal, a binary type of 0 and no reference. By the
        // flag order used in createFrom, it is marked nullable and not key, hidden, read-only or
        // generated. A null list yields an empty builder.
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
    return new ColumnListBuilder((ColumnInfo[]) fb.toArray(
        new ColumnInfo[fb.size()]));
  }

  private static void setPropertyIgnoreCase(Hashtable props, String name,
      String value) {
    // Keys are stored lowercased, so "Logfile" becomes "logfile". A null value removes the key
    // instead of storing null.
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
    // This is a linear, case-insensitive scan over the names built on first use.
    for (int i = 0; i < cachedNames.length; i++) {
      if (StringUtils.equalsIgnoreCase(cachedNames[i], name)) {
        return true;
      }
    }
    return false;
  }

  private static void initKnownProperties() {
    if (cachedNames == null) {

      cachedNames = new String[]{"Logfile",
          "Verbosity", "schemacacheduration",
          "other"};
    }
  }

  static String nextUniqueId() {
    // The counter starts at 1 and is incremented before being read, so the first id is "2".
    // AtomicLong gives concurrent callers distinct values.
    return nextId.incrementAndGet() + "";
  }

  private static int indexOfValue(String[] values, String candidate) {
    if (values != null) {
      for (int i = 0; i < values.length; i++) {
        if (StringUtils.equalsIgnoreCase(values[i], candidate)) {
          return i;
        }
      }
    }
    // Null or absent input gives -1, the same value as NOT_FOUND.
    return NOT_FOUND;
  }

  private static boolean isSpecialStatus(NameFilter cbc1) {
    return cbc1.kind == 4 ||
        cbc1.kind == 2 ||
        cbc1.kind == 3 ||
        cbc1.kind == 5 ||
        cbc1.kind == 6;
  }

  public static boolean isFatalException(ConnectionContext2 context, Exception e) {
    boolean isFatal = false;
    ErrorReportLevel level = TableSupport.getErrorLevel(context);
    // At level Fatal only metadata-fatal errors count, at All every error counts, and at any other
    // level none do. Non-fatal errors are logged at level 1.
    switch (level) {
      case Fatal:
        isFatal = ErrorClassifier.isFatalForMetadata2(e);
        break;
      case All:
        isFatal = true;
        break;
    }
    if (!isFatal)
      context.logMessage(1, LogCategory.sqlTransaction, ErrorMessages3.describe(e));
    return isFatal;
  }

  public void validateProperties() throws CodedException {

    List valid = getPropertyDefinitions();
    // Validation is skipped when there are no property definitions. Rules from the static cache
    // are applied first, then rules from the option map. Collected errors are thrown once, at the
    // end.
    if (valid != null && valid.size() != 0) {

      PropertyValidator validator =
          new PropertyValidator(properties, valid,
          this.getValueConverter());
      validator.validateAll(metadataCache);
      validator.validateAll(
          (HashMap) getOption(DbOptions.ConnectionPropertyToValidationRulesMap, (Object) null));

      CodedException e = validator.getErrors();
      if (e != null) {
        throw e;
      }
    }
  }

  private void warnDeprecatedProperty(String key, Object value) {
    if (value instanceof String) {
      int index = DriverConfig.indexOfProperty(key);
      // A warning is logged only for string values differing, ignoring case, from the table entry
      // at index plus formatVersion. An index of -1 means no entry.
      if (index >= 0 && !StringUtils.equalsIgnoreCase(DriverConfig.propertyTable[index + DriverConfig.formatVersion], (String) value)) {
        logMessage(1, LogCategory.infoConnect, "Warning: The property {0} has been deprecated, and will be removed in future versions of {1}. To make sure this connection keeps working, please unset this property. Explanation: {2}", key, DriverConfig.productName, DriverConfig.propertyTable[index + DriverConfig.nameIndex]);
      }
    }
  }

  class FilteringDataAccess extends ProxyIDataAccess implements IRelationalDataAccess {

    private JdbcConnection connection;

    public FilteringDataAccess(IDataAccess basis,
        JdbcConnection connection) {
      super(connection, basis);
      this.connection = connection;
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
      // The start is logged at level 2. Here success is also logged at level 2, while the other
      // methods log completion at level 1.
      connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing catalog query"));
      long started = System.currentTimeMillis();
      try {
        CatalogInfo[] result = getNext().getCatalogs();
        if (result != null) {
          connection.metadataRules.load(connection);
          // When catalogs are unsupported, a non-null result becomes an empty array. A null result
          // stays null and is logged as 0 results. The rules are loaded before the flag is read.
          if (!connection.metadataRules.supportsCatalogs) result = new CatalogInfo[]{};
        }
        long ended = System.currentTimeMillis();
        // Elapsed time is wall-clock milliseconds. For example, started 1000 and ended 1250 log
        // "(250 ms)".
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
          MetadataRules rules = connection.getLazyState();
          // The empty branch returns the schema rows as given when there is nothing to null out or
          // fold. Otherwise a new array is built, so the array from the next layer is left
          // unchanged.
          if (!(rules.foldCase || !rules.supportsCatalogs || !rules.supportsSchemas)) {
          } else {
            SchemaInfo[] modified = new SchemaInfo[rv.length];
            for (int i = 0; i < rv.length; i = i + 1) {
              SchemaInfo row = rv[i];
              String catalogName = row.getCatalogName();
              String schemaName = row.getSchemaName();
              boolean needsLowercase = false;
              if (!rules.supportsCatalogs && catalogName != null) {
                catalogName = null;
                needsLowercase = true;
              }
              if (!rules.supportsSchemas && schemaName != null) {
                schemaName = null;
                needsLowercase = true;
              }
              if (rules.foldCase) {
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
    public TableInfo[] getTables(String c, String s, String tableName, String[] tableTypes) throws Exception {
      connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing table schema query: [{0}]", new Object[]{tableName == null ? "<NULL>" : tableName
          }));
      long started = System.currentTimeMillis();
      try {
        TableInfo[] rv = getFilteredTables(c, s, tableName, tableTypes);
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
        MetadataRules rules = connection.getLazyState();
        boolean fullMetaData =
            (JdbcConnection.indexOfValue((String[]) connection.getDbOption(DbOptions.QueryFullMetadata), "Columns") > -1);
        // The empty branch passes rows through untouched when case folding is off, catalogs and
        // schemas are both supported, and full column metadata was not requested.
        if (!(rules.foldCase || !rules.supportsCatalogs || !rules.supportsSchemas || fullMetaData)) {
        } else {
          int currentOrdinal = 0;
          for (int i = 0; i < rv.length; i = i + 1) {
            ColumnInfo row = rv[i];

            String catalog = row.getCatalogName();
            String schema = row.getSchemaName();
            String tableName = row.getTableName();
            String columnName = row.getColumnName();
            int ordinal = row.getOrdinal();

            // needsLowercase is set by any change, not only case folding. Rows with no change keep
            // their original object.
            boolean needsLowercase = false;
            if (!rules.supportsCatalogs && catalog != null) {
              catalog = null;
              needsLowercase = true;
            }
            if (!rules.supportsSchemas && schema != null) {
              schema = null;
              needsLowercase = true;
            }
            if (rules.foldCase) {
              catalog = StringUtils.normalizeCase(catalog);
              schema = StringUtils.normalizeCase(schema);
              tableName = StringUtils.normalizeCase(tableName);
              columnName = StringUtils.normalizeCase(columnName);
              needsLowercase = true;
            }

            // renumber ordinals per table when full metadata is requested
            if (fullMetaData) {
              // Ordinals restart at 0 whenever catalog, schema or table differs from the previous
              // row (compared ignoring case). Rows A.x, A.y, B.z get 0, 1, 0. Rows of one table
              // must be adjacent, or counting restarts partway through.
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
              // Table and column names are passed as both name and alias, so any alias from the
              // next layer is replaced by the possibly folded name. This writes into the array
              // returned by getNext().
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
  }
}
