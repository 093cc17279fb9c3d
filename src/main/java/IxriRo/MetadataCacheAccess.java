package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IndexInfo;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

/**
 * The metadata cache layer of the connection's access stack: each kind of metadata that the cache
 * features name is answered from the metadata cache database (DbMetadataCache) when it holds it,
 * and otherwise fetched from the next layer and stored there. It also hears the tables and
 * columns the connection learns while it runs queries. Keys always come from the next layer: the
 * cache database keeps none.
 */
public class MetadataCacheAccess extends ProxyIDataAccess implements MetadataCacheListener {
  private final JdbcConnection connection;
  private final CacheFeatures features;
  private final BaseMetadataCache cache;

  public MetadataCacheAccess(JdbcConnection connection, IDataAccess next) {
    super(connection, next);
    this.connection = connection;
    this.features = getCacheFeatures(connection);
    this.cache = new DbMetadataCache(connection, null);
  }

  /** CacheMetadata=true keeps every kind of metadata in the cache; without it none is kept. */
  public static CacheFeatures getCacheFeatures(JdbcConnection connection) {
    CacheFeatures f = new CacheFeatures();
    boolean on = connection.getBooleanSetting("CacheMetadata", false);
    f.catalogs = f.schemas = f.tables = f.views = f.columns = on;
    f.procedures = f.procedureParameters = f.primaryKeys = f.foreignKeys = f.indexes = on;
    return f;
  }

  @Override
  public void connect() throws Exception {
    cache.initialize();
  }

  @Override
  public void disconnect() throws Exception {
    try {
      cache.shutdown();
    } finally {
      dataAccess.disconnect();
    }
  }

  @Override
  public CatalogInfo[] getCatalogs() throws Exception {
    if (!features.catalogs) return dataAccess.getCatalogs();
    CatalogInfo[] cached = cache.getCatalogs();
    if (cached != null) return cached;
    CatalogInfo[] result = dataAccess.getCatalogs();
    cache.storeCatalogs(result);
    return result;
  }

  @Override
  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    if (!features.schemas) return dataAccess.getSchemas(catalog);
    SchemaInfo[] cached = cache.getSchemas(catalog);
    if (cached != null) return cached;
    SchemaInfo[] result = dataAccess.getSchemas(catalog);
    cache.storeSchemas(catalog, result);
    return result;
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
    if (!features.tables && !features.views) return dataAccess.getTables(catalog, schema, table, types);
    TableInfo[] cached = cache.getTables(catalog, schema, table, types);
    if (cached != null) return cached;
    TableInfo[] result = dataAccess.getTables(catalog, schema, table, types);
    cache.storeTables(catalog, schema, table, types, result);
    return result;
  }

  /** Column lookups by column name go to the next layer; whole tables come from the cache. */
  @Override
  public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
    if (!features.columns || column != null) return dataAccess.getColumns(catalog, schema, table, column);
    ColumnInfo[] cached = cache.getColumns(catalog, schema, table);
    if (cached != null) return cached;
    ColumnInfo[] result = dataAccess.getColumns(catalog, schema, table, null);
    cache.storeColumns(catalog, schema, table, result);
    return result;
  }

  @Override
  public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
    if (!features.indexes) return dataAccess.getIndexes(catalog, schema, table);
    IndexInfo[] cached = cache.getIndexes(catalog, schema, table);
    if (cached != null) return cached;
    IndexInfo[] result = dataAccess.getIndexes(catalog, schema, table);
    cache.storeIndexes(catalog, schema, table, result);
    return result;
  }

  @Override
  public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
    if (!features.procedures) return dataAccess.getProcedures(catalog, schema, procedure);
    SpInfo[] cached = cache.getProcedures(catalog, schema, procedure);
    if (cached != null) return cached;
    SpInfo[] result = dataAccess.getProcedures(catalog, schema, procedure);
    cache.storeProcedures(catalog, schema, procedure, result);
    return result;
  }

  @Override
  public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
    if (!features.procedureParameters) return dataAccess.getProcedureParameters(catalog, schema, procedure);
    SpParameterInfo[] cached = cache.getProcedureParams(catalog, schema, procedure);
    if (cached != null) return cached;
    SpParameterInfo[] result = dataAccess.getProcedureParameters(catalog, schema, procedure);
    cache.storeProcedureParams(catalog, schema, procedure, result);
    return result;
  }

  @Override
  public void onTableInfo(TableInfo info) throws Exception {
    if (features.tables) cache.storeTable(info);
  }

  @Override
  public void notifyColumns(SqlTable table, ColumnInfo[] columns) throws Exception {
    if (features.columns) cache.storeTableColumns(table, columns);
  }

  @Override
  public void onStart() {
  }

  @Override
  public void onEnd() {
  }

  /** A table that changed or went away: its cached rows are dropped, so the next lookup refetches it. */
  @Override
  public void onTable(SqlTable table) throws Exception {
    cache.invalidate(table.getCatalog(), table.getSchema(), table.getName(), "TABLE", "*");
  }
}
