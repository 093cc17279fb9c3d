package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.ILogger;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.util.Arrays;
import java.util.List;

/**
 * A store of a connection's metadata. A reader returns null when the lookup is not cached, so the
 * caller fetches from the source and hands the answer to the matching store method.
 */
abstract class BaseMetadataCache {
  protected final ConnectionBase connection;
  protected ILogger logger;
  /** The table types that a lookup without types stands for. */
  protected final List<String> tableTypes = Arrays.asList("TABLE", "VIEW");
  protected final String[] baseTableTypes = {"TABLE"};

  protected BaseMetadataCache(ConnectionBase connection) {
    this.connection = connection;
  }

  public void initialize() throws Exception {
    this.logger = connection.getLogger();
  }

  /** Catalog and schema names as the cache keys them: an empty name is no name. */
  protected String normalizeCatalog(String catalog) {
    return StringUtils.isNullOrEmpty(catalog) ? null : catalog;
  }

  protected String normalizeSchema(String schema) {
    return StringUtils.isNullOrEmpty(schema) ? null : schema;
  }

  public abstract void shutdown() throws Exception;
  public abstract void invalidate(String catalog, String schema, String table, String category, String type) throws Exception;
  public abstract void invalidateAll() throws Exception;
  public abstract CatalogInfo[] getCatalogs() throws Exception;
  public abstract SchemaInfo[] getSchemas(String catalog) throws Exception;
  public abstract TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception;
  public abstract SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception;
  public abstract SpInfo[] getFunctions(String catalog, String schema, String function) throws Exception;
  public abstract ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception;
  public abstract SpParameterInfo[] getProcedureParams(String catalog, String schema, String procedure) throws Exception;
  public abstract SpParameterInfo[] getFunctionParams(String catalog, String schema, String functionName) throws Exception;
  public abstract IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception;
  public abstract PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception;
  public abstract ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int type) throws Exception;
  public abstract void storeCatalogs(CatalogInfo[] info) throws Exception;
  public abstract void storeSchemas(String catalog, SchemaInfo[] info) throws Exception;
  public abstract void storeTables(String catalog, String schema, String table, String[] types, TableInfo[] info) throws Exception;
  public abstract void storeProcedures(String catalog, String schema, String procedure, SpInfo[] info) throws Exception;
  public abstract void storeFunctions(String catalog, String schema, String table, SpInfo[] info) throws Exception;
  public abstract void storeColumns(String catalog, String schema, String table, ColumnInfo[] info) throws Exception;
  public abstract void storeProcedureParams(String catalog, String schema, String table, SpParameterInfo[] parmInfo) throws Exception;
  public abstract void storeFunctionParams(String catalog, String schema, String table, SpParameterInfo[] parmInfo) throws Exception;
  public abstract void storeIndexes(String catalog, String schema, String table, IndexInfo[] infos) throws Exception;
  public abstract void storePrimaryKeys(String catalog, String schema, String table, PrimaryKeyInfo[] infos) throws Exception;
  public abstract void storeForeignKeys(String catalog, String schema, String table, int type, ForeignKeyInfo[] infos) throws Exception;
  public abstract long getExpireTime();
  public abstract Object fetch(String category, String catalog, String schema, String table) throws Exception;
  public abstract Object fetchRaw(String category, String catalog, String schema, String table) throws Exception;
  public abstract void storeTable(TableInfo table) throws Exception;
  public abstract void storeTableColumns(SqlTable table, ColumnInfo[] columns) throws Exception;
}
