/*
 * Keeps database metadata in six tables of a relational cache database, which it reaches through
 * the connection's real data access. Getters first read cached rows. When no rows match, they
 * consult a status row, where "F" marks a filled listing and "E" an empty one; they return null
 * when nothing is cached, so the caller fetches from the source. Store methods delete old rows,
 * batch-insert new ones and rewrite status in one transaction, rolling back and rethrowing on
 * failure. With pooling, each call opens its own connection; otherwise one read and one write
 * connection open lazily and stay open until shutdown. initialize must run first, because it
 * builds the cacheKey that fetch needs.
 */
package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.IRealDbDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Final subclass of BaseMetadataCache. The connection, logger, tableTypes, baseTableTypes,
 * normalizeCatalog and normalizeSchema used below are inherited from it. Across the status table,
 * "F" means a stored non-empty listing, "E" a stored empty one, and a missing row means not
 * cached.
 */
final class DbMetadataCache extends BaseMetadataCache {
   //--> Private Class Members
   private static KeyedLockPool cacheRegistry = new KeyedLockPool();
   //--> Private Instance Members
   private final StatusTable statusTable;
   private final ObjectTable objectsTable;
   private final ColumnTable columnsTable;
   private final SpParamsTable spParamsTable;
   private final FuncParamTable funcParamsTable;
   private final IndexMetadataTable indexesTable;
   /**
    * Location of the cache tables themselves, read from the cachecatalog and cacheschema
    * connection properties. It is separate from the catalog and schema arguments of the get and
    * store methods, which name the metadata being cached.
    */
   private String catalogName;
   private String schemaName;
   /**
    * Shared read connection, used when pooling is off. Being volatile lets the unsynchronized null
    * check in openReadAccess see a fully published value before the locked re-check runs.
    */
   private volatile IRealDbDataAccess readAccess;
   /**
    * Shared write connection for the non-pooling case. Its auto-commit is off, so each write
    * through it must end in commitTransaction or rollbackTransaction.
    */
   private volatile IRealDbDataAccess writeAccess;
   /**
    * Handler obtained from cacheRegistry on the first call to delegate(). It stays null until
    * then, and nothing in this class clears it.
    */
   private RefCountedHandler delegate;
   /**
    * Key into cacheRegistry, set by initialize. Until then it is null, and a call to delegate()
    * would acquire with a null key.
    */
   protected String cacheKey;
   /**
    * Comes from the CacheDbHasPoolingEnabled setting, default false. It chooses between a
    * connection per call and the two long-lived shared connections, and when true it also makes
    * shutdown do nothing.
    */
   private boolean poolingEnabled;

   /**
    * Builds the table descriptors only; nothing touches the database until initialize. A non-empty
    * prefix is joined with an underscore: prefix "app" gives "app_sys_metadata_status", while null
    * or "" gives "sys_metadata_status". All six tables share the same catalog, schema and prefix.
    */
   public DbMetadataCache(ConnectionBase connection, String tableNamePrefix) {
      super(connection);
      this.catalogName = this.connection.getConnectionProperty("cachecatalog");
      this.schemaName = this.connection.getConnectionProperty("cacheschema");
      this.poolingEnabled = this.connection.getBooleanSetting("CacheDbHasPoolingEnabled", false);
      String tablePrefix = StringUtils.isEmpty(tableNamePrefix) ? "" : tableNamePrefix + "_";
      this.statusTable = new StatusTable(SqlTable.createBuilder(this.catalogName, this.schemaName, tablePrefix + "sys_metadata_status").build());
      this.columnsTable = new ColumnTable(SqlTable.createBuilder(this.catalogName, this.schemaName, tablePrefix + "sys_metadata_columns").build());
      this.objectsTable = new ObjectTable(SqlTable.createBuilder(this.catalogName, this.schemaName, tablePrefix + "sys_metadata_objects").build());
      this.indexesTable = new IndexMetadataTable(SqlTable.createBuilder(this.catalogName, this.schemaName, tablePrefix + "sys_metadata_indexes").build());
      this.spParamsTable = new SpParamsTable(SqlTable.createBuilder(this.catalogName, this.schemaName, tablePrefix + "sys_metadata_spparams").build());
      this.funcParamsTable = new FuncParamTable(SqlTable.createBuilder(this.catalogName, this.schemaName, tablePrefix + "sys_metadata_funcparams").build());
      // Both connections start unset; openReadAccess and openWriteAccess create them on demand.
      this.readAccess = null;
      this.writeAccess = null;
   }

   /**
    * Callers pair this with releaseReadAccess in a finally block. Under pooling, each call yields
    * a fresh connection that the release disconnects. Otherwise the shared connection comes back,
    * and the release leaves it open.
    */
   private IRealDbDataAccess openReadAccess() throws Exception {
      if (this.poolingEnabled) {
         IRealDbDataAccess dataAccess = this.connection.getRealDataAccess(true);
         dataAccess.connect();
         // This option is applied only to per-call pooled connections; the shared read connection
         // keeps its defaults.
         dataAccess.setRetrieveColumnsOptions(0);
         return dataAccess;
      } else {
         if (this.readAccess == null) {
            // Double-checked creation. The outer check skips locking once the connection exists,
            // and the inner check stops two threads that both saw null from opening two
            // connections. The monitor is whatever fetch returns for ROOT, so cacheKey must
            // already be set.
            synchronized (this.fetch("ROOT", (String)null, (String)null, (String)null)) {
               if (this.readAccess == null) {
                  IRealDbDataAccess dataAccess = this.connection.getRealDataAccess(true);
                  dataAccess.connect();
                  // The connection is published only after connect succeeds, so other threads
                  // never receive an unconnected object. A failed connect leaves the field null
                  // for the next attempt.
                  this.readAccess = dataAccess;
               }
            }
         }

         return this.readAccess;
      }
   }

   /**
    * Counterpart of openReadAccess. Without pooling this does nothing, because the shared
    * connection lives until shutdown.
    */
   private void releaseReadAccess(IRealDbDataAccess dataAccess) throws Exception {
      if (this.poolingEnabled) {
         dataAccess.disconnect();
      }

   }

   /**
    * Same pattern as openReadAccess, except the connection comes from connectWriteAccess and so
    * has auto-commit off. When pooling is off, reads and writes therefore go through two separate
    * connections.
    */
   private IRealDbDataAccess openWriteAccess() throws Exception {
      if (this.poolingEnabled) {
         return this.connectWriteAccess();
      } else {
         if (this.writeAccess == null) {
            synchronized (this.fetch("ROOT", (String)null, (String)null, (String)null)) {
               if (this.writeAccess == null) {
                  // The field is assigned only when connectWriteAccess returns. Any failure there
                  // leaves it null and propagates to the caller.
                  this.writeAccess = this.connectWriteAccess();
               }
            }
         }

         return this.writeAccess;
      }
   }

   /**
    * Opens a connection fit for transactional writes, or throws a METADATA error. bClean stays
    * true until every check passes, so the finally block disconnects a half-prepared connection on
    * each failure path: a connect error, missing transaction support, or a failed setAutoCommit.
    */
   private IRealDbDataAccess connectWriteAccess() throws Exception {
      IRealDbDataAccess realDb = null;
      boolean bClean = true;

      IRealDbDataAccess connected;
      try {
         try {
            realDb = this.connection.getRealDataAccess(true);
            realDb.connect();
         } catch (Exception e) {
            // Wraps the connect failure in a message. realDb may already be non-null here, and the
            // finally block disconnects it.
            throw ErrorFactory.createErrorWithCause(ErrorSource.METADATA, e, "Error while connect to the write realDb.");
         }

         // Transactions are required because every store method relies on commit and rollback to
         // keep data rows and status rows consistent.
         if (!realDb.getRealDbOptions().SupportTransaction) {
            String message = "The realDB doesn't support transaction! The metadata cache failed!";
            if (this.logger != null) {
               this.logger.log(1, LogCategory.METADATA, message);
            }

            throw ErrorFactory.createErrorWithSource(ErrorSource.METADATA, message);
         }

         try {
            // With auto-commit off, the deletes, inserts and status updates of one store call form
            // a single unit until commitTransaction.
            realDb.setAutoCommit(false);
         } catch (Exception e) {
            throw ErrorFactory.createErrorWithCause(ErrorSource.METADATA, e, "Unable to disable the auto-commit feature.");
         }

         // Reached only after all checks pass. From here the connection belongs to the caller and
         // is no longer disconnected by the finally block.
         bClean = false;
         connected = realDb;
      } finally {
         if (bClean && realDb != null) {
            realDb.disconnect();
         }

      }

      return connected;
   }

   /**
    * Counterpart of openWriteAccess; it disconnects only under pooling. By the time it runs,
    * callers have already committed or rolled back.
    */
   private void releaseWriteAccess(IRealDbDataAccess dataAccess) throws Exception {
      if (this.poolingEnabled) {
         dataAccess.disconnect();
      }

   }

   /**
    * Must run before any get or store call. It builds cacheKey first, because the non-pooling
    * openReadAccess locks on fetch, and fetch acquires the registry handler by that key. It then
    * creates any cache tables that are missing.
    */
   @Override
   public void initialize() throws Exception {
      super.initialize();
      CacheKeyBuilder builder = new CacheKeyBuilder();
      // Casts the connection to JdbcConnection; any other ConnectionBase throws ClassCastException
      // here.
      builder.append(((JdbcConnection)this.connection).getOAuthLogString());
      this.cacheKey = builder.build();
      // Serializes initialize calls on this instance, so two concurrent calls cannot both try to
      // create the same cache tables.
      synchronized(this) {
         // A read connection is passed in, but ensureCacheTables opens its own write connection
         // for any CREATE statements.
         IRealDbDataAccess dataAccess = this.openReadAccess();

         try {
            this.ensureCacheTables(dataAccess, new CachedTable[]{this.statusTable, this.objectsTable, this.columnsTable, this.spParamsTable, this.funcParamsTable, this.indexesTable});
         } finally {
            this.releaseReadAccess(dataAccess);
         }

      }
   }

   /**
    * Does nothing under pooling, since no connection outlives a call. Otherwise it disconnects
    * each shared connection under the ROOT lock and releases the registry handler. The fields keep
    * their now-disconnected objects, so later open calls would hand those back.
    */
   @Override
   public void shutdown() throws Exception {
      if (!this.poolingEnabled) {
         if (this.readAccess != null) {
            synchronized(this.fetch("ROOT", (String)null, (String)null, (String)null)) {
               this.readAccess.disconnect();
            }
         }

         if (this.writeAccess != null) {
            synchronized(this.fetch("ROOT", (String)null, (String)null, (String)null)) {
               this.writeAccess.disconnect();
            }
         }

         // Releases the handler by key; the delegate field still refers to it.
         cacheRegistry.release(this.cacheKey);
      }
   }

   /**
    * Deletes cached data for a scope inside one write transaction. ROOT wipes all six tables and
    * ignores catalog, schema, table and type. TABLE with "*", "INDEXES" or "COLUMNS" calls
    * writeColumns or writeIndexes with null info; that deletes the table's rows and status rows
    * without inserting new status, so later reads see not cached. Other TABLE types and other
    * categories change nothing but still commit. A null category throws NullPointerException.
    */
   @Override
   public void invalidate(String catalog, String schema, String table, String category, String type) throws Exception {
      IRealDbDataAccess dataAccess = this.openWriteAccess();

      try {
         StatementExecutor executor;
         StatementExecutor deleteExec;
         // The six resets run in sequence, each closing its executor before the next starts.
         // Nothing is committed until all six succeed.
         if (category.equals("ROOT")) {
            executor = this.statusTable.resetStatement();

            try {
               executor.execute(dataAccess);
            } finally {
               executor.close();
            }

            deleteExec = this.objectsTable.resetStatement();

            try {
               deleteExec.execute(dataAccess);
            } finally {
               deleteExec.close();
            }

            deleteExec = this.columnsTable.resetStatement();

            try {
               deleteExec.execute(dataAccess);
            } finally {
               deleteExec.close();
            }

            deleteExec = this.indexesTable.resetStatement();

            try {
               deleteExec.execute(dataAccess);
            } finally {
               deleteExec.close();
            }

            deleteExec = this.spParamsTable.resetStatement();

            try {
               deleteExec.execute(dataAccess);
            } finally {
               deleteExec.close();
            }

            deleteExec = this.funcParamsTable.resetStatement();

            try {
               deleteExec.execute(dataAccess);
            } finally {
               deleteExec.close();
            }
         } else if (category.equals("TABLE")) {
            // TABLE needs a type. A null type is rejected before anything is deleted, and the
            // catch below rolls back.
            if (type == null) {
               throw ErrorFactory.createErrorWithSource(ErrorSource.METADATA, "Not Support.");
            }

            if (type.equals("*")) {
               // Example: "*" for table ORDERS clears both its column rows and its index rows,
               // together with their status entries.
               this.writeColumns(dataAccess, catalog, schema, table, (ColumnInfo[])null);
               this.writeIndexes(dataAccess, catalog, schema, table, (IndexInfo[])null);
            } else if (type.equals("INDEXES")) {
               this.writeIndexes(dataAccess, catalog, schema, table, (IndexInfo[])null);
            } else if (type.equals("COLUMNS")) {
               this.writeColumns(dataAccess, catalog, schema, table, (ColumnInfo[])null);
            }
         }

         // One commit covers the whole invalidation, so a ROOT reset either lands for all six
         // tables or is rolled back.
         dataAccess.commitTransaction();
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger.log(1, LogCategory.METADATA, "Error while insert IndexInfo into the cache database. " + StringUtils.describe(e));
         }

         try {
            dataAccess.rollbackTransaction();
         } catch (Exception e1) {
            if (this.logger != null) {
               this.logger.log(1, LogCategory.METADATA, "Error while rollback transaction. " + StringUtils.describe(e));
            }
         }

         throw e;
      } finally {
         this.releaseWriteAccess(dataAccess);
      }

   }

   @Override
   public void invalidateAll() throws Exception {
      // Same as invalidate with category ROOT; the "*" type is not read on that path.
      this.invalidate((String)null, (String)null, (String)null, "ROOT", "*");
   }

   /**
    * Rows come first: any cached catalog row is returned without checking status. With no rows,
    * status "E" gives an empty array. Any other status, including "F" or a missing row, gives null
    * so the caller refetches.
    */
   @Override
   public CatalogInfo[] getCatalogs() throws Exception {
      IRealDbDataAccess dataAccess = this.openReadAccess();

      CatalogInfo[] result;
      String status;
      try {
         StatementExecutor exec = this.objectsTable.selectCatalogs();

         try {
            IResultSet rs = exec.execute(dataAccess);
            result = this.objectsTable.readCatalogs(rs);
         } finally {
            exec.close();
         }

         if (result != null && result.length > 0) {
            return result;
         }

         // Both branches read the same status key, null catalog, schema and table under
         // ROOT/CATALOG, which is the key storeCatalogs writes.
         if (StatementSupport.supports(this.connection, "Catalogs")) {
            status = this.lookupStatus(dataAccess, "Catalogs", (String)null, (String)null);
         } else {
            status = this.queryStatus(dataAccess, (String)null, (String)null, (String)null, "ROOT", "CATALOG");
         }

         if (StringUtils.isEqual("E", status)) {
            return new CatalogInfo[0];
         }

         // Discards an empty or null row result, so the method reports not cached.
         result = null;
      } finally {
         this.releaseReadAccess(dataAccess);
      }

      return result;
   }

   /**
    * Unlike the other getters, this checks status before rows. No status gives null and "E" gives
    * an empty array. "F" reads the catalog's rows and returns them as they are, possibly empty.
    * Any other value gives null.
    */
   @Override
   public SchemaInfo[] getSchemas(String catalog) throws Exception {
      IRealDbDataAccess dataAccess = this.openReadAccess();

      try {
         String status;
         // With the "Schemas" capability, one global status covers every catalog, matching
         // storeSchemas. Otherwise the row is looked up by the catalog argument.
         if (StatementSupport.supports(this.connection, "Schemas")) {
            status = this.lookupStatus(dataAccess, "Schemas", (String)null, (String)null);
         } else {
            status = this.queryStatus(dataAccess, catalog, (String)null, (String)null, "CATALOG", "SCHEMA");
         }

         if (status == null) {
            return null;
         }

         if (StringUtils.isEqual("E", status)) {
            return new SchemaInfo[0];
         }

         if (!StringUtils.isEqual("F", status)) {
            return null;
         }

         // Reached only when the status is "F".
         StatementExecutor exec = this.objectsTable.selectSchemas(catalog);

         SchemaInfo[] schemas;
         try {
            IResultSet rs = exec.execute(dataAccess);
            schemas = this.objectsTable.readSchemas(rs);
         } finally {
            exec.close();
         }

         return schemas;
      } finally {
         this.releaseReadAccess(dataAccess);
      }
   }

   /**
    * Folds each requested type's status for the normalized catalog and schema with mergeStatus. A
    * merged "F" reads matching rows and a merged "E" yields an empty array. A merged null leads to
    * a row lookup only when a table name is given. Any other value yields null.
    */
   @Override
   public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
      IRealDbDataAccess dataAccess = this.openReadAccess();

      TableInfo[] result;
      StatementExecutor exec;
      IResultSet rs;
      try {
         String cacheCatalog = this.normalizeCatalog(catalog);
         String cacheSchema = this.normalizeSchema(schema);
         // A null filter means every known type, taken from the inherited tableTypes list.
         if (types == null) {
            types = tableTypes.toArray(new String[tableTypes.size()]);
         }

         String status = null;

         // Example with types TABLE and VIEW: statuses "F" and "E" merge to "F", so rows are read.
         // "E" and "E" stay "E". "E" followed by a missing row gives null.
         for(int i = 0; i < types.length; ++i) {
            String typeStatus = this.queryStatus(dataAccess, cacheCatalog, cacheSchema, (String)null, "SCHEMA", types[i]);
            status = i == 0 ? typeStatus : mergeStatus(status, typeStatus);
         }

         // No complete listing is recorded here. storeTables with a table name writes rows without
         // status, though, so a single named table can still be found.
         if (status == null) {
            if (table == null) {
               return null;
            }

            exec = this.objectsTable.selectTables(cacheCatalog, cacheSchema, table, types);

            try {
               rs = exec.execute(dataAccess);
               result = this.objectsTable.readTables(rs);
            } finally {
               exec.close();
            }

            // An empty lookup returns null rather than an empty array, which tells the caller to
            // fetch this table.
            if (result != null && result.length > 0) {
               return result;
            }

            return null;
         }

         // With a complete listing, the row result is returned as it is, even when the name filter
         // matches nothing.
         if (StringUtils.isEqual("F", status)) {
            exec = this.objectsTable.selectTables(cacheCatalog, cacheSchema, table, types);

            try {
               rs = exec.execute(dataAccess);
               return this.objectsTable.readTables(rs);
            } finally {
               exec.close();
            }
         }

         if (!StringUtils.isEqual("E", status)) {
            return null;
         }

         return new TableInfo[0];
      } finally {
         this.releaseReadAccess(dataAccess);
      }

   }

   /**
    * Rows come first, then status for an empty result. "E" gives an empty array; "F", a missing
    * status or any other value gives null. The catalog and schema are normalized before both the
    * row query and the per-schema status lookup.
    */
   @Override
   public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
      IRealDbDataAccess dataAccess = this.openReadAccess();

      SpInfo[] result;
      String status;
      try {
         String cacheCatalog = this.normalizeCatalog(catalog);
         String cacheSchema = this.normalizeSchema(schema);
         StatementExecutor exec = this.objectsTable.selectProcedures(cacheCatalog, cacheSchema, procedure);

         try {
            IResultSet rs = exec.execute(dataAccess);
            result = this.objectsTable.readProcedures(rs);
         } finally {
            exec.close();
         }

         if (result != null && result.length > 0) {
            return result;
         }

         // With the "Procedures" capability, the status is the single global SCHEMA/PROCEDURE row.
         // Otherwise it is keyed by the normalized catalog and schema, which matches how
         // storeProcedures writes it.
         if (StatementSupport.supports(this.connection, "Procedures")) {
            status = this.lookupStatus(dataAccess, "Procedures", (String)null, (String)null);
         } else {
            status = this.queryStatus(dataAccess, cacheCatalog, cacheSchema, (String)null, "SCHEMA", "PROCEDURE");
         }

         if (StringUtils.isEqual("E", status)) {
            return new SpInfo[0];
         }

         result = null;
      } finally {
         this.releaseReadAccess(dataAccess);
      }

      return result;
   }

   /**
    * Same flow as getProcedures but over function rows, using SCHEMA/FUNCTION as the status key
    * that storeFunctionStatus writes.
    */
   @Override
   public SpInfo[] getFunctions(String catalog, String schema, String function) throws Exception {
      IRealDbDataAccess dataAccess = this.openReadAccess();

      SpInfo[] result;
      String status;
      try {
         String cacheCatalog = this.normalizeCatalog(catalog);
         String cacheSchema = this.normalizeSchema(schema);
         StatementExecutor exec = this.objectsTable.selectFunctions(cacheCatalog, cacheSchema, function);

         try {
            IResultSet rs = exec.execute(dataAccess);
            result = this.objectsTable.readFunctions(rs);
         } finally {
            exec.close();
         }

         if (result != null && result.length > 0) {
            return result;
         }

         if (StatementSupport.supports(this.connection, "Functions")) {
            status = this.lookupStatus(dataAccess, "Functions", (String)null, (String)null);
         } else {
            status = this.queryStatus(dataAccess, cacheCatalog, cacheSchema, (String)null, "SCHEMA", "FUNCTION");
         }

         if (StringUtils.isEqual("E", status)) {
            return new SpInfo[0];
         }

         result = null;
      } finally {
         this.releaseReadAccess(dataAccess);
      }

      return result;
   }

   /**
    * Rows come first. With none, "F" returns the row result itself, which may be empty or null
    * depending on readColumns. "E" returns an empty array, and any other status, or none, returns
    * null.
    */
   @Override
   public ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception {
      IRealDbDataAccess dataAccess = this.openReadAccess();

      ColumnInfo[] result;
      String status;
      try {
         String cacheCatalog = this.normalizeCatalog(catalog);
         String cacheSchema = this.normalizeSchema(schema);
         StatementExecutor exec = this.columnsTable.selectColumns(cacheCatalog, cacheSchema, table);

         try {
            IResultSet rs = exec.execute(dataAccess);
            result = this.columnsTable.readColumns(rs);
         } finally {
            exec.close();
         }

         if (result != null && result.length > 0) {
            return result;
         }

         // With the "Columns" capability, writeColumns keeps one global TABLE/COLUMNS status
         // rather than one per table. Without it, the status is per table and is only ever "E".
         if (StatementSupport.supports(this.connection, "Columns")) {
            status = this.lookupStatus(dataAccess, "Columns", (String)null, (String)null);
         } else {
            status = this.queryStatus(dataAccess, cacheCatalog, cacheSchema, table, "TABLE", "COLUMNS");
         }

         if (!StringUtils.isEqual("F", status)) {
            if (StringUtils.isEqual("E", status)) {
               return new ColumnInfo[0];
            }

            return null;
         }
      } finally {
         this.releaseReadAccess(dataAccess);
      }

      return result;
   }

   /**
    * Rows come first. An empty result becomes an empty array only when the status is "E";
    * otherwise the method returns null.
    */
   @Override
   public SpParameterInfo[] getProcedureParams(String catalog, String schema, String procedure) throws Exception {
      IRealDbDataAccess dataAccess = this.openReadAccess();

      SpParameterInfo[] result;
      String status;
      try {
         String cacheCatalog = this.normalizeCatalog(catalog);
         String cacheSchema = this.normalizeSchema(schema);
         StatementExecutor exec = this.spParamsTable.selectParams(cacheCatalog, cacheSchema, procedure);

         try {
            IResultSet rs = exec.execute(dataAccess);
            result = this.spParamsTable.readParameters(rs);
         } finally {
            exec.close();
         }

         if (result != null && result.length > 0) {
            return result;
         }

         // With the "SPParameters" capability this reads the global parameter status that
         // storeProcedureParams writes.
         if (StatementSupport.supports(this.connection, "SPParameters")) {
            status = this.lookupStatus(dataAccess, "SPParameters", (String)null, (String)null);
         } else {
            // The status is keyed by the procedure name. storeProcedureParams writes only "E"
            // here, so this status only remembers procedures that have no parameters.
            status = this.queryStatus(dataAccess, cacheCatalog, cacheSchema, procedure, "PROCEDURE", "PROCEDUREPARAMETERS");
         }

         if (StringUtils.isEqual("E", status)) {
            return new SpParameterInfo[0];
         }

         result = null;
      } finally {
         this.releaseReadAccess(dataAccess);
      }

      return result;
   }

   /**
    * Same flow as getProcedureParams but over the function-parameter table.
    */
   @Override
   public SpParameterInfo[] getFunctionParams(String catalog, String schema, String functionName) throws Exception {
      IRealDbDataAccess dataAccess = this.openReadAccess();

      SpParameterInfo[] result;
      String status;
      try {
         String cacheCatalog = this.normalizeCatalog(catalog);
         String cacheSchema = this.normalizeSchema(schema);
         StatementExecutor exec = this.funcParamsTable.selectFuncParams(cacheCatalog, cacheSchema, functionName);

         try {
            IResultSet rs = exec.execute(dataAccess);
            result = this.funcParamsTable.readFuncParams(rs);
         } finally {
            exec.close();
         }

         if (result != null && result.length > 0) {
            return result;
         }

         // lookupStatus maps "Functions" to the SCHEMA/FUNCTION row that storeFunctionStatus
         // writes.
         if (StatementSupport.supports(this.connection, "Functions")) {
            status = this.lookupStatus(dataAccess, "Functions", (String)null, (String)null);
         } else {
            // Without the capability, the status is keyed per function under
            // FUNCTION/FUNCTIONPARAMETERS, where storeFunctionParamStatus writes only "E".
            status = this.queryStatus(dataAccess, cacheCatalog, cacheSchema, functionName, "FUNCTION", "FUNCTIONPARAMETERS");
         }

         if (StringUtils.isEqual("E", status)) {
            return new SpParameterInfo[0];
         }

         result = null;
      } finally {
         this.releaseReadAccess(dataAccess);
      }

      return result;
   }

   /**
    * Rows come first. An empty result becomes an empty array when the status is "E", and null
    * otherwise.
    */
   @Override
   public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
      IRealDbDataAccess dataAccess = this.openReadAccess();

      IndexInfo[] result;
      String status;
      try {
         String cacheCatalog = this.normalizeCatalog(catalog);
         String cacheSchema = this.normalizeSchema(schema);
         StatementExecutor exec = this.indexesTable.selectIndexes(cacheCatalog, cacheSchema, table);

         try {
            IResultSet rs = exec.execute(dataAccess);
            result = this.indexesTable.readIndexes(rs);
         } finally {
            exec.close();
         }

         if (result != null && result.length > 0) {
            return result;
         }

         if (StatementSupport.supports(this.connection, "Indexes")) {
            status = this.lookupStatus(dataAccess, "Indexes", (String)null, (String)null);
         } else {
            // Without the capability, the status row is per table, which matches what writeIndexes
            // stores.
            status = this.queryStatus(dataAccess, cacheCatalog, cacheSchema, table, "TABLE", "INDEX");
         }

         if (StringUtils.isEqual("E", status)) {
            return new IndexInfo[0];
         }

         result = null;
      } finally {
         this.releaseReadAccess(dataAccess);
      }

      return result;
   }

   /**
    * Primary keys are not cached. This returns an empty array for any input, and storePrimaryKeys
    * discards what it receives.
    */
   @Override
   public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
      return new PrimaryKeyInfo[0];
   }

   /**
    * Foreign keys are handled the same way: an empty array regardless of table or type.
    */
   @Override
   public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int type) throws Exception {
      return new ForeignKeyInfo[0];
   }

   /**
    * Replaces the whole cached catalog list in one transaction. It deletes every catalog row,
    * batch-inserts the new ones, then replaces the ROOT/CATALOG status with "F" or "E". An
    * exception from any step is logged, rolled back and rethrown.
    */
   @Override
   public void storeCatalogs(CatalogInfo[] info) throws Exception {
      IRealDbDataAccess dataAccess = this.openWriteAccess();

      try {
         List tables = new ArrayList();
         tables.add(this.statusTable.getTable());
         tables.add(this.objectsTable.getTable());

         // Locking is best effort. Any exception is swallowed, including a ClassCastException when
         // the access object is not a JdbcDataAccess, and the write continues unlocked.
         try {
            ((JdbcDataAccess)dataAccess).lockTables(tables, 2);
         } catch (Exception e) {
         }

         // Deleting first makes the store a replacement, so catalogs that vanished from the source
         // also vanish from the cache.
         StatementExecutor exec = this.objectsTable.deleteCatalogs();

         try {
            exec.execute(dataAccess);
         } finally {
            exec.close();
         }

         if (info != null && info.length > 0) {
            SqlParser parser = this.objectsTable.catalogInsertParser();
            // Row inserts go only through the batch interface. An access object without
            // IBatchOperationMgr skips this block, and the status steps below still run.
            if (dataAccess instanceof IBatchOperationMgr) {
               QueryParameter indexParam = new QueryParameter("p0", 4, null);
               QueryParameter catalogNameParam = new QueryParameter("p1", 12, null);
               QueryParameter extraInfoParam = new QueryParameter("p2", 12, null);
               // The timestamp is taken once, so every row in this batch shares the same create
               // time.
               QueryParameter createTimeParam = new QueryParameter("p3", 93, DateTimeValue.now());
               QueryParameterCollection parmCollection = new QueryParameterCollection(4);
               parmCollection.add(indexParam);
               parmCollection.add(catalogNameParam);
               parmCollection.add(extraInfoParam);
               parmCollection.add(createTimeParam);
               IBatchOperationMgr batchOperation = (IBatchOperationMgr)dataAccess;
               InfoSerializer serializer = new InfoSerializer();

               // The same parameter objects are refilled for each row. indexParam is a 1-based sequence,
               // so three catalogs get 1, 2 and 3.
               for(int i = 0; i < info.length; ++i) {
                  indexParam.setValue(1 + i);
                  catalogNameParam.setValue(info[i].getCatalogName());
                  extraInfoParam.setValue(serializer.serialize(info[i]));
                  batchOperation.addBatch((String)null, parser, parmCollection);
               }

               // clearBatch runs even when executeBatch throws, so no queued rows stay on a shared
               // write connection for the next store.
               try {
                  batchOperation.executeBatch();
               } finally {
                  batchOperation.clearBatch();
               }
            }
         }

         List inCol = new ArrayList();
         inCol.add("CATALOG");
         // Removes the old ROOT/CATALOG status before inserting the new one, so the insert below
         // does not stack a second value on the old one.
         exec = this.statusTable.deleteStatus((String)null, (String)null, (String)null, "ROOT", inCol);

         try {
            exec.execute(dataAccess);
         } finally {
            exec.close();
         }

         // Null and empty input both record "E", so an empty catalog list is remembered as
         // known-empty rather than unknown.
         String thisStatus = info != null && info.length > 0 ? "F" : "E";
         exec = this.statusTable.insertStatus((String)null, (String)null, (String)null, "ROOT", "CATALOG", thisStatus);

         try {
            exec.execute(dataAccess);
         } finally {
            exec.close();
         }

         // Unlocking happens before the commit, and its failures are ignored, just as with
         // locking.
         try {
            ((JdbcDataAccess)dataAccess).unlockTables();
         } catch (Exception e) {
         }

         dataAccess.commitTransaction();
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger.log(1, LogCategory.METADATA, "Error while insert CatalogInfo into the cache database. " + StringUtils.describe(e));
         }

         try {
            dataAccess.rollbackTransaction();
         } catch (Exception e1) {
            if (this.logger != null) {
               this.logger.log(1, LogCategory.METADATA, "Error while rollback transaction. " + StringUtils.describe(e));
            }
         }

         throw e;
      } finally {
         this.releaseWriteAccess(dataAccess);
      }

   }

   /**
    * Same shape as storeCatalogs, applied to one catalog's schemas. The row delete uses the
    * catalog argument as passed, while the status key uses either the normalized catalog or null.
    */
   @Override
   public void storeSchemas(String catalog, SchemaInfo[] info) throws Exception {
      IRealDbDataAccess dataAccess = this.openWriteAccess();

      try {
         List tables = new ArrayList();
         tables.add(this.statusTable.getTable());
         tables.add(this.objectsTable.getTable());

         try {
            ((JdbcDataAccess)dataAccess).lockTables(tables, 2);
         } catch (Exception e) {
         }

         StatementExecutor exec = this.objectsTable.deleteSchemas(catalog);

         try {
            exec.execute(dataAccess);
         } finally {
            exec.close();
         }

         if (info != null && info.length > 0) {
            SqlParser parser = this.objectsTable.schemaInsertParser();
            if (dataAccess instanceof IBatchOperationMgr) {
               QueryParameter indexParam = new QueryParameter("p0", 4, null);
               QueryParameter catalogNameParam = new QueryParameter("p1", 12, null);
               QueryParameter schemaNameParam = new QueryParameter("p2", 12, null);
               QueryParameter extraInfoParam = new QueryParameter("p3", 12, null);
               QueryParameter createTimeParam = new QueryParameter("p4", 93, DateTimeValue.now());
               QueryParameterCollection parmCollection = new QueryParameterCollection(5);
               parmCollection.add(indexParam);
               parmCollection.add(catalogNameParam);
               parmCollection.add(schemaNameParam);
               parmCollection.add(extraInfoParam);
               parmCollection.add(createTimeParam);
               IBatchOperationMgr batchOperation = (IBatchOperationMgr)dataAccess;
               InfoSerializer serializer = new InfoSerializer();

               for(int i = 0; i < info.length; ++i) {
                  indexParam.setValue(1 + i);
                  catalogNameParam.setValue(info[i].getCatalogName());
                  schemaNameParam.setValue(info[i].getSchemaName());
                  extraInfoParam.setValue(serializer.serialize(info[i]));
                  batchOperation.addBatch((String)null, parser, parmCollection);
               }

               try {
                  batchOperation.executeBatch();
               } finally {
                  batchOperation.clearBatch();
               }
            }
         }

         String cacheCatalog;
         // With the "Schemas" capability the status row is global, with a null catalog. Otherwise
         // it is keyed by the normalized catalog.
         if (StatementSupport.supports(this.connection, "Schemas")) {
            cacheCatalog = null;
         } else {
            cacheCatalog = this.normalizeCatalog(catalog);
         }

         List inCol = new ArrayList();
         inCol.add("SCHEMA");
         exec = this.statusTable.deleteStatus(cacheCatalog, (String)null, (String)null, "CATALOG", inCol);

         try {
            exec.execute(dataAccess);
         } finally {
            exec.close();
         }

         // Null or empty input records "E"; three schemas record "F".
         String thisStatus = info != null && info.length > 0 ? "F" : "E";
         exec = this.statusTable.insertStatus(cacheCatalog, (String)null, (String)null, "CATALOG", "SCHEMA", thisStatus);

         try {
            exec.execute(dataAccess);
         } finally {
            exec.close();
         }

         try {
            ((JdbcDataAccess)dataAccess).unlockTables();
         } catch (Exception e) {
         }

         dataAccess.commitTransaction();
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger.log(1, LogCategory.METADATA, "Error while insert CatalogInfo into the cache database. " + StringUtils.describe(e));
         }

         try {
            dataAccess.rollbackTransaction();
         } catch (Exception e1) {
            if (this.logger != null) {
               this.logger.log(1, LogCategory.METADATA, "Error while rollback transaction. " + StringUtils.describe(e));
            }
         }

         throw e;
      } finally {
         this.releaseWriteAccess(dataAccess);
      }

   }

   /**
    * Replaces cached tables that match the catalog, schema, name and types. Status is touched only
    * for a full listing, where table is null. A single-table store, such as the one storeTable
    * makes, writes rows alone and does not mark the schema's types as complete.
    */
   @Override
   public void storeTables(String catalog, String schema, String table, String[] types, TableInfo[] info) throws Exception {
      IRealDbDataAccess dataAccess = this.openWriteAccess();

      try {
         List tables = new ArrayList();
         tables.add(this.statusTable.getTable());
         tables.add(this.objectsTable.getTable());

         try {
            ((JdbcDataAccess)dataAccess).lockTables(tables, 2);
         } catch (Exception e) {
         }

         StatementExecutor exec = this.objectsTable.deleteTables(catalog, schema, table, types);

         try {
            exec.execute(dataAccess);
         } finally {
            exec.close();
         }

         if (info != null && info.length > 0) {
            SqlParser parser = this.objectsTable.tableInsertParser();
            if (dataAccess instanceof IBatchOperationMgr) {
               QueryParameter indexParam = new QueryParameter("p0", 4, null);
               QueryParameter catalogNameParam = new QueryParameter("p1", 12, null);
               QueryParameter schemaNameParam = new QueryParameter("p2", 12, null);
               QueryParameter tableNameParam = new QueryParameter("p3", 12, null);
               QueryParameter tableTypeParam = new QueryParameter("p4", 12, null);
               QueryParameter propertiesParam = new QueryParameter("p5", 12, null);
               QueryParameter remarkParam = new QueryParameter("p6", 12, null);
               QueryParameter isHiddenParam = new QueryParameter("p7", 16, null);
               QueryParameter extraInfoParam = new QueryParameter("p8", 12, null);
               QueryParameter createTimeParam = new QueryParameter("p9", 93, DateTimeValue.now());
               QueryParameterCollection parmCollection = new QueryParameterCollection(10);
               parmCollection.add(indexParam);
               parmCollection.add(catalogNameParam);
               parmCollection.add(schemaNameParam);
               parmCollection.add(tableNameParam);
               parmCollection.add(tableTypeParam);
               parmCollection.add(propertiesParam);
               parmCollection.add(remarkParam);
               parmCollection.add(isHiddenParam);
               parmCollection.add(extraInfoParam);
               parmCollection.add(createTimeParam);
               IBatchOperationMgr batchOperation = (IBatchOperationMgr)dataAccess;
               InfoSerializer serializer = new InfoSerializer();

               for(int i = 0; i < info.length; ++i) {
                  indexParam.setValue(1 + i);
                  catalogNameParam.setValue(info[i].getCatalogName());
                  schemaNameParam.setValue(info[i].getSchemaName());
                  tableNameParam.setValue(info[i].getTableName());
                  tableTypeParam.setValue(info[i].getTableType());
                  propertiesParam.setValue(info[i].getProperties());
                  remarkParam.setValue(info[i].getRemark());
                  isHiddenParam.setValue(info[i].getIsHidden());
                  extraInfoParam.setValue(serializer.serialize(info[i]));
                  batchOperation.addBatch((String)null, parser, parmCollection);
               }

               try {
                  if (info.length > 0) {
                     batchOperation.executeBatch();
                  }
               } finally {
                  batchOperation.clearBatch();
               }
            }
         }

         // For a full listing, each requested type gets its own status row. Example: types TABLE
         // and VIEW with two infos insert "F" for both, and an empty array inserts "E" for both.
         // Null info only deletes, leaving both types uncached.
         if (table == null) {
            String cacheCatalog = this.normalizeCatalog(catalog);
            String cacheSchema = this.normalizeSchema(schema);
            // Mirrors getTables, which reads status for the same default type list, so a null
            // filter on both sides addresses the same status rows.
            if (types == null) {
               types = tableTypes.toArray(new String[tableTypes.size()]);
            }

            List inCol = new ArrayList();

            int i;
            for(i = 0; i < types.length; ++i) {
               inCol.add(types[i]);
            }

            exec = this.statusTable.deleteStatus(cacheCatalog, cacheSchema, (String)null, "SCHEMA", inCol);

            try {
               exec.execute(dataAccess);
            } finally {
               exec.close();
            }

            if (info != null) {
               String thisStatus = info.length > 0 ? "F" : "E";

               for(i = 0; i < types.length; ++i) {
                  exec = this.statusTable.insertStatus(cacheCatalog, cacheSchema, (String)null, "SCHEMA", types[i], thisStatus);

                  try {
                     exec.execute(dataAccess);
                  } finally {
                     exec.close();
                  }
               }
            }
         }

         try {
            ((JdbcDataAccess)dataAccess).unlockTables();
         } catch (Exception e) {
         }

         dataAccess.commitTransaction();
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger.log(1, LogCategory.METADATA, "Error while insert TableInfo into the cache database. " + StringUtils.describe(e));
         }

         try {
            dataAccess.rollbackTransaction();
         } catch (Exception e1) {
            if (this.logger != null) {
               this.logger.log(1, LogCategory.METADATA, "Error while rollback transaction. " + StringUtils.describe(e));
            }
         }

         throw e;
      } finally {
         this.releaseWriteAccess(dataAccess);
      }

   }

   /**
    * Replaces cached procedure rows for the given scope. Status is rewritten only when no single
    * procedure is named. It is written globally with the "Procedures" capability and per
    * normalized schema without it, which matches getProcedures.
    */
   @Override
   public void storeProcedures(String catalog, String schema, String procedure, SpInfo[] info) throws Exception {
      IRealDbDataAccess dataAccess = this.openWriteAccess();

      try {
         List tables = new ArrayList();
         tables.add(this.statusTable.getTable());
         tables.add(this.objectsTable.getTable());

         try {
            ((JdbcDataAccess)dataAccess).lockTables(tables, 2);
         } catch (Exception e) {
         }

         StatementExecutor exec = this.objectsTable.deleteProcedures(catalog, schema, procedure);

         try {
            exec.execute(dataAccess);
         } finally {
            exec.close();
         }

         if (info != null && info.length > 0) {
            SqlParser parser = this.objectsTable.procedureInsertParser();
            if (dataAccess instanceof IBatchOperationMgr) {
               QueryParameter indexParam = new QueryParameter("p0", 4, null);
               QueryParameter catalogNameParam = new QueryParameter("p1", 12, null);
               QueryParameter schemaNameParam = new QueryParameter("p2", 12, null);
               QueryParameter procedureNameParam = new QueryParameter("p3", 12, null);
               QueryParameter procedureTypeParam = new QueryParameter("p4", 12, null);
               QueryParameter descriptionParam = new QueryParameter("p5", 12, null);
               QueryParameter extraInfoParam = new QueryParameter("p6", 12, null);
               QueryParameter createTimeParam = new QueryParameter("p7", 93, DateTimeValue.now());
               QueryParameterCollection parmCollection = new QueryParameterCollection(10);
               parmCollection.add(indexParam);
               parmCollection.add(catalogNameParam);
               parmCollection.add(schemaNameParam);
               parmCollection.add(procedureNameParam);
               parmCollection.add(procedureTypeParam);
               parmCollection.add(descriptionParam);
               parmCollection.add(extraInfoParam);
               parmCollection.add(createTimeParam);
               IBatchOperationMgr batchOperation = (IBatchOperationMgr)dataAccess;
               InfoSerializer serializer = new InfoSerializer();

               for(int i = 0; i < info.length; ++i) {
                  indexParam.setValue(1 + i);
                  catalogNameParam.setValue(info[i].getCatalogName());
                  schemaNameParam.setValue(info[i].getSchemaName());
                  procedureNameParam.setValue(info[i].getProcedureName());
                  procedureTypeParam.setValue(info[i].getProcedureType());
                  descriptionParam.setValue(info[i].getDescription());
                  extraInfoParam.setValue(serializer.serialize(info[i]));
                  batchOperation.addBatch((String)null, parser, parmCollection);
               }

               try {
                  batchOperation.executeBatch();
               } finally {
                  batchOperation.clearBatch();
               }
            }
         }

         if (procedure == null) {
            String cacheCatalog;
            String cacheSchema;
            if (StatementSupport.supports(this.connection, "Procedures")) {
               cacheCatalog = null;
               cacheSchema = null;
            } else {
               cacheCatalog = this.normalizeCatalog(catalog);
               cacheSchema = this.normalizeSchema(schema);
            }

            List inCol = new ArrayList();
            inCol.add("PROCEDURE");
            exec = this.statusTable.deleteStatus(cacheCatalog, cacheSchema, (String)null, "SCHEMA", inCol);

            try {
               exec.execute(dataAccess);
            } finally {
               exec.close();
            }

            // Null or empty input records "E" for the whole schema.
            String thisStatus = info != null && info.length > 0 ? "F" : "E";
            exec = this.statusTable.insertStatus(cacheCatalog, cacheSchema, (String)null, "SCHEMA", "PROCEDURE", thisStatus);

            try {
               exec.execute(dataAccess);
            } finally {
               exec.close();
            }
         }

         try {
            ((JdbcDataAccess)dataAccess).unlockTables();
         } catch (Exception e) {
         }

         dataAccess.commitTransaction();
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger.log(1, LogCategory.METADATA, "Error while insert TableInfo into the cache database. " + StringUtils.describe(e));
         }

         try {
            dataAccess.rollbackTransaction();
         } catch (Exception e1) {
            if (this.logger != null) {
               this.logger.log(1, LogCategory.METADATA, "Error while rollback transaction. " + StringUtils.describe(e));
            }
         }

         throw e;
      } finally {
         this.releaseWriteAccess(dataAccess);
      }

   }

   /**
    * Same transaction frame as the other stores, with rows and status handled by storeFunctionRows
    * and storeFunctionStatus. The table argument carries the function name.
    */
   @Override
   public void storeFunctions(String catalog, String schema, String table, SpInfo[] info) throws Exception {
      IRealDbDataAccess dataAccess = this.openWriteAccess();

      try {
         List tables = new ArrayList();
         tables.add(this.statusTable.getTable());
         tables.add(this.objectsTable.getTable());

         try {
            ((JdbcDataAccess)dataAccess).lockTables(tables, 2);
         } catch (Exception e) {
         }

         // Rows are written before status, both inside the lock and within the same uncommitted
         // transaction.
         this.storeFunctionRows(dataAccess, catalog, schema, table, info);
         this.storeFunctionStatus(dataAccess, catalog, schema, table, info);

         try {
            ((JdbcDataAccess)dataAccess).unlockTables();
         } catch (Exception e) {
         }

         dataAccess.commitTransaction();
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger.log(1, LogCategory.METADATA, "Error while insert TableInfo into the cache database. " + StringUtils.describe(e));
         }

         try {
            dataAccess.rollbackTransaction();
         } catch (Exception e1) {
            if (this.logger != null) {
               this.logger.log(1, LogCategory.METADATA, "Error while rollback transaction. " + StringUtils.describe(e));
            }
         }

         throw e;
      } finally {
         this.releaseWriteAccess(dataAccess);
      }

   }

   /**
    * Transaction wrapper for columns. It locks the status and column tables, lets writeColumns
    * replace rows and status, then unlocks and commits, rolling back on failure.
    */
   @Override
   public void storeColumns(String catalog, String schema, String table, ColumnInfo[] info) throws Exception {
      IRealDbDataAccess dataAccess = this.openWriteAccess();

      try {
         List tables = new ArrayList();
         tables.add(this.statusTable.getTable());
         tables.add(this.columnsTable.getTable());

         try {
            ((JdbcDataAccess)dataAccess).lockTables(tables, 2);
         } catch (Exception e) {
         }

         this.writeColumns(dataAccess, catalog, schema, table, info);

         try {
            ((JdbcDataAccess)dataAccess).unlockTables();
         } catch (Exception e) {
         }

         dataAccess.commitTransaction();
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger.log(1, LogCategory.METADATA, "Error while insert ColumnInfo into the cache database. " + StringUtils.describe(e));
         }

         try {
            dataAccess.rollbackTransaction();
         } catch (Exception e1) {
            if (this.logger != null) {
               this.logger.log(1, LogCategory.METADATA, "Error while rollback transaction. " + StringUtils.describe(e));
            }
         }

         throw e;
      } finally {
         this.releaseWriteAccess(dataAccess);
      }

   }

   /**
    * Replaces cached parameters for one procedure, named by the table argument. Afterwards the
    * status row is deleted and re-inserted as "E" only for an empty array. A non-empty or null
    * array leaves no status row, so getProcedureParams depends on finding the rows themselves.
    */
   @Override
   public void storeProcedureParams(String catalog, String schema, String table, SpParameterInfo[] parmInfo) throws Exception {
      IRealDbDataAccess dataAccess = this.openWriteAccess();

      try {
         List tables = new ArrayList();
         tables.add(this.statusTable.getTable());
         tables.add(this.spParamsTable.getTable());

         try {
            ((JdbcDataAccess)dataAccess).lockTables(tables, 2);
         } catch (Exception e) {
         }

         // Deletes by the raw catalog and schema, while the status steps below use normalized
         // values.
         StatementExecutor exec = this.spParamsTable.deleteParams(catalog, schema, table);

         try {
            exec.execute(dataAccess);
         } finally {
            exec.close();
         }

         if (parmInfo != null && parmInfo.length > 0) {
            SqlParser parser = this.spParamsTable.getInsertParser();
            if (dataAccess instanceof IBatchOperationMgr) {
               QueryParameter indexParam = new QueryParameter("p0", 4, null);
               QueryParameter ordinalParam = new QueryParameter("p1", 4, null);
               QueryParameter idParam = new QueryParameter("p2", 12, null);
               QueryParameter catalogNameParam = new QueryParameter("p3", 12, null);
               QueryParameter schemaNameParam = new QueryParameter("p4", 12, null);
               QueryParameter procedureNameParam = new QueryParameter("p5", 12, null);
               QueryParameter parameterNameParam = new QueryParameter("p6", 12, null);
               QueryParameter paramTypeParam = new QueryParameter("p7", 4, null);
               QueryParameter dataTypeParam = new QueryParameter("p8", 4, null);
               QueryParameter columnSizeParam = new QueryParameter("p9", 4, null);
               QueryParameter precisionParam = new QueryParameter("p10", 4, null);
               QueryParameter scaleParam = new QueryParameter("p11", 4, null);
               QueryParameter isNullableParam = new QueryParameter("p12", 16, null);
               QueryParameter isRequiredParam = new QueryParameter("p13", 16, null);
               QueryParameter dataTypeNameParam = new QueryParameter("p14", 12, null);
               QueryParameter descriptionParam = new QueryParameter("p15", 12, null);
               QueryParameter extraInfoParam = new QueryParameter("p16", 12, null);
               QueryParameter createTimeParam = new QueryParameter("p17", 93, DateTimeValue.now());
               QueryParameterCollection parmCollection = new QueryParameterCollection(18);
               parmCollection.add(indexParam);
               parmCollection.add(ordinalParam);
               parmCollection.add(idParam);
               parmCollection.add(catalogNameParam);
               parmCollection.add(schemaNameParam);
               parmCollection.add(procedureNameParam);
               parmCollection.add(parameterNameParam);
               parmCollection.add(paramTypeParam);
               parmCollection.add(dataTypeParam);
               parmCollection.add(columnSizeParam);
               parmCollection.add(precisionParam);
               parmCollection.add(scaleParam);
               parmCollection.add(isNullableParam);
               parmCollection.add(isRequiredParam);
               parmCollection.add(dataTypeNameParam);
               parmCollection.add(descriptionParam);
               parmCollection.add(extraInfoParam);
               parmCollection.add(createTimeParam);
               IBatchOperationMgr batchOperation = (IBatchOperationMgr)dataAccess;
               InfoSerializer serializer = new InfoSerializer();

               for(int i = 0; i < parmInfo.length; ++i) {
                  SpParameterInfo pInfo = parmInfo[i];
                  indexParam.setValue(1 + i);
                  // indexParam is the row sequence from 1. ordinalParam carries the parameter's own ordinal.
                  ordinalParam.setValue(pInfo.getOrdinal());
                  idParam.setValue(pInfo.getId());
                  catalogNameParam.setValue(pInfo.getCatalogName());
                  schemaNameParam.setValue(pInfo.getSchemaName());
                  procedureNameParam.setValue(pInfo.getProcedureName());
                  parameterNameParam.setValue(pInfo.getParameterName());
                  paramTypeParam.setValue(pInfo.getParamType());
                  dataTypeParam.setValue(pInfo.getDataType());
                  columnSizeParam.setValue(pInfo.getColumnSize());
                  precisionParam.setValue(pInfo.getPrecision());
                  scaleParam.setValue(pInfo.getScale());
                  isNullableParam.setValue(pInfo.getIsNullable());
                  isRequiredParam.setValue(pInfo.getIsRequired());
                  dataTypeNameParam.setValue(pInfo.getDataTypeName());
                  descriptionParam.setValue(pInfo.getDescription());
                  extraInfoParam.setValue(serializer.serialize(pInfo));
                  batchOperation.addBatch((String)null, parser, parmCollection);
               }

               try {
                  batchOperation.executeBatch();
               } finally {
                  batchOperation.clearBatch();
               }
            }
         }

         String cacheCatalog = this.normalizeCatalog(catalog);
         String cacheSchema = this.normalizeSchema(schema);
         // With the "SPParameters" capability, one global status row is kept instead of one per
         // procedure, and getProcedureParams reads it through lookupStatus.
         boolean supportSPParam = StatementSupport.supports(this.connection, "SPParameters");
         if (supportSPParam) {
            exec = this.statusTable.deleteStatus((String)null, (String)null, (String)null, "PROCEDURE", new String[]{"PROCEDUREPARAMETERS"});
         } else {
            exec = this.statusTable.deleteStatus(cacheCatalog, cacheSchema, table, "PROCEDURE", new String[]{"PROCEDUREPARAMETERS"});
         }

         try {
            exec.execute(dataAccess);
         } finally {
            exec.close();
         }

         // Example: an empty array stores "E", while five parameters store their rows and no
         // status.
         if (parmInfo != null && parmInfo.length == 0) {
            if (supportSPParam) {
               exec = this.statusTable.insertStatus((String)null, (String)null, (String)null, "PROCEDURE", "PROCEDUREPARAMETERS", "E");
            } else {
               exec = this.statusTable.insertStatus(cacheCatalog, cacheSchema, table, "PROCEDURE", "PROCEDUREPARAMETERS", "E");
            }

            try {
               exec.execute(dataAccess);
            } finally {
               exec.close();
            }
         }

         try {
            ((JdbcDataAccess)dataAccess).unlockTables();
         } catch (Exception e) {
         }

         dataAccess.commitTransaction();
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger.log(1, LogCategory.METADATA, "Error while insert SpParameterInfo into the cache database. " + StringUtils.describe(e));
         }

         try {
            dataAccess.rollbackTransaction();
         } catch (Exception e1) {
            if (this.logger != null) {
               this.logger.log(1, LogCategory.METADATA, "Error while rollback transaction. " + StringUtils.describe(e));
            }
         }

         throw e;
      } finally {
         this.releaseWriteAccess(dataAccess);
      }

   }

   /**
    * Same as storeProcedureParams but for functions, delegated to storeFunctionParamRows and
    * storeFunctionParamStatus inside one locked transaction.
    */
   @Override
   public void storeFunctionParams(String catalog, String schema, String table, SpParameterInfo[] parmInfo) throws Exception {
      IRealDbDataAccess dataAccess = this.openWriteAccess();

      try {
         List tables = new ArrayList();
         tables.add(this.statusTable.getTable());
         tables.add(this.funcParamsTable.getTable());

         try {
            ((JdbcDataAccess)dataAccess).lockTables(tables, 2);
         } catch (Exception e) {
         }

         this.storeFunctionParamRows(dataAccess, catalog, schema, table, parmInfo);
         this.storeFunctionParamStatus(dataAccess, catalog, schema, table, parmInfo);

         try {
            ((JdbcDataAccess)dataAccess).unlockTables();
         } catch (Exception e) {
         }

         dataAccess.commitTransaction();
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger.log(1, LogCategory.METADATA, "Error while insert SpParameterInfo into the cache database. " + StringUtils.describe(e));
         }

         try {
            dataAccess.rollbackTransaction();
         } catch (Exception e1) {
            if (this.logger != null) {
               this.logger.log(1, LogCategory.METADATA, "Error while rollback transaction. " + StringUtils.describe(e));
            }
         }

         throw e;
      } finally {
         this.releaseWriteAccess(dataAccess);
      }

   }

   /**
    * Locks the status and index tables and lets writeIndexes replace the rows and the per-table
    * status within one transaction.
    */
   @Override
   public void storeIndexes(String catalog, String schema, String table, IndexInfo[] infos) throws Exception {
      IRealDbDataAccess dataAccess = this.openWriteAccess();

      try {
         List tables = new ArrayList();
         tables.add(this.statusTable.getTable());
         tables.add(this.indexesTable.getTable());

         try {
            ((JdbcDataAccess)dataAccess).lockTables(tables, 2);
         } catch (Exception e) {
         }

         this.writeIndexes(dataAccess, catalog, schema, table, infos);

         try {
            ((JdbcDataAccess)dataAccess).unlockTables();
         } catch (Exception e) {
         }

         dataAccess.commitTransaction();
      } catch (Exception e) {
         if (this.logger != null) {
            this.logger.log(1, LogCategory.METADATA, "Error while insert IndexInfo into the cache database. " + StringUtils.describe(e));
         }

         try {
            dataAccess.rollbackTransaction();
         } catch (Exception e1) {
            if (this.logger != null) {
               this.logger.log(1, LogCategory.METADATA, "Error while rollback transaction. " + StringUtils.describe(e));
            }
         }

         throw e;
      } finally {
         this.releaseWriteAccess(dataAccess);
      }

   }

   /**
    * Discards its input; nothing is written for primary keys.
    */
   @Override
   public void storePrimaryKeys(String catalog, String schema, String table, PrimaryKeyInfo[] infos) throws Exception {
   }

   /**
    * Discards its input; nothing is written for foreign keys.
    */
   @Override
   public void storeForeignKeys(String catalog, String schema, String table, int type, ForeignKeyInfo[] infos) throws Exception {
   }

   /**
    * Returns the MetadataCacheDefaults constant. The DbCacheExpireTime setting applied in
    * ensureCacheTables does not change this value.
    */
   @Override
   public long getExpireTime() {
      return MetadataCacheDefaults.EXPIRE_TIME;
   }

   /** The shared handler for cacheKey, acquired on first use. */
   private synchronized RefCountedHandler delegate() {
      // Runs under this instance's monitor, so concurrent first calls acquire the handler only
      // once. It reads cacheKey at that moment, so a call before initialize would acquire with a
      // null key and keep that handler.
      if (this.delegate == null) {
         this.delegate = cacheRegistry.acquire(this.cacheKey);
      }
      return this.delegate;
   }

   /**
    * Forwards to the shared handler. The object returned for ROOT also serves as the monitor that
    * guards creating and disconnecting the shared connections.
    */
   @Override
   public Object fetch(String category, String catalog, String schema, String table) throws Exception {
      return this.delegate().sendRequest(category, catalog, schema, table);
   }

   /**
    * Raw variant, forwarded to sendRequestRaw on the same handler.
    */
   @Override
   public Object fetchRaw(String category, String catalog, String schema, String table) throws Exception {
      return this.delegate().sendRequestRaw(category, catalog, schema, table);
   }

   /**
    * Adds one table only when the cache does not already return it, using the table's own type as
    * the filter. When that type has no status, getTables looks the row up by name. The store
    * passes the table name, so no status rows change.
    */
   @Override
   public void storeTable(TableInfo table) throws Exception {
      TableInfo[] tbInfo = this.getTables(table.getCatalogName(), table.getSchemaName(), table.getTableName(), new String[]{table.getTableType()});
      if (tbInfo == null || tbInfo.length <= 0) {
         this.storeTables(table.getCatalogName(), table.getSchemaName(), table.getTableName(), new String[]{table.getTableType()}, new TableInfo[]{table});
      }
   }

   /**
    * Stores the columns only when getColumns returns null or an empty array; existing cached
    * columns are left untouched.
    */
   @Override
   public void storeTableColumns(SqlTable table, ColumnInfo[] columns) throws Exception {
      ColumnInfo[] colInfo = this.getColumns(table.getCatalog(), table.getSchema(), table.getName());
      if (colInfo == null || colInfo.length <= 0) {
         this.storeColumns(table.getCatalog(), table.getSchema(), table.getName(), columns);
      }
   }

   // Status codes: "F" = cached rows present, "E" = cached as empty, null = not cached.
   private static String mergeStatus(String left, String right) {
      // Combines per-type statuses in getTables. A null for the current type gives null for that
      // step. "F" anywhere after it gives "F". "E" keeps the status so far, so an earlier null
      // stays null; the caller takes the first type's status as is.
      // Examples: F then E gives F; E then E gives E.
      if (right == null) {
         return null;
      } else if (right.equals("E") && left == null) {
         return null;
      } else {
         return right.equals("F") ? "F" : left;
      }
   }

   /**
    * Shared by storeColumns and invalidate, so it neither locks nor commits; the caller owns the
    * transaction. Null info deletes rows and the status row without inserting either.
    */
   private void writeColumns(IRealDbDataAccess dataAccess, String catalog, String schema, String table, ColumnInfo[] info) throws Exception {
      StatementExecutor deleteExec = this.columnsTable.deleteColumns(catalog, schema, table);

      try {
         deleteExec.execute(dataAccess);
      } finally {
         deleteExec.close();
      }

      // An empty array skips the inserts but still reaches the status step below, where it is
      // recorded as "E".
      if (info != null && info.length > 0) {
         SqlParser parser = this.columnsTable.columnInsertParser();
         if (dataAccess instanceof IBatchOperationMgr) {
            QueryParameter ordinalParam = new QueryParameter("p0", 4, null);
            QueryParameter catalogNameParam = new QueryParameter("p1", 12, null);
            QueryParameter schemaNameParam = new QueryParameter("p2", 12, null);
            QueryParameter tableNameParam = new QueryParameter("p3", 12, null);
            QueryParameter columnNameParam = new QueryParameter("p4", 12, null);
            QueryParameter columnSizeParam = new QueryParameter("p5", 4, null);
            QueryParameter precisionParam = new QueryParameter("p6", 4, null);
            QueryParameter scaleParam = new QueryParameter("p7", 4, null);
            QueryParameter dataTypeParam = new QueryParameter("p8", 4, null);
            QueryParameter binaryDataTypeParam = new QueryParameter("p9", 4, null);
            QueryParameter isDbGeneratedParam = new QueryParameter("p10", 16, null);
            QueryParameter isOwnedByDBParam = new QueryParameter("p11", 16, null);
            QueryParameter isHiddenParam = new QueryParameter("p12", 16, null);
            QueryParameter isNullableParam = new QueryParameter("p13", 16, null);
            QueryParameter isReadonlyParam = new QueryParameter("p14", 16, null);
            QueryParameter isKeyParam = new QueryParameter("p15", 16, null);
            QueryParameter isAutoIncrementParam = new QueryParameter("p16", 16, null);
            QueryParameter descriptionParam = new QueryParameter("p17", 12, null);
            QueryParameter referenceParam = new QueryParameter("p18", 12, null);
            QueryParameter extraInfoParam = new QueryParameter("p19", 12, null);
            QueryParameter createTimeParam = new QueryParameter("p20", 93, DateTimeValue.now());
            QueryParameterCollection parmCollection = new QueryParameterCollection(21);
            parmCollection.add(ordinalParam);
            parmCollection.add(catalogNameParam);
            parmCollection.add(schemaNameParam);
            parmCollection.add(tableNameParam);
            parmCollection.add(columnNameParam);
            parmCollection.add(columnSizeParam);
            parmCollection.add(precisionParam);
            parmCollection.add(scaleParam);
            parmCollection.add(dataTypeParam);
            parmCollection.add(binaryDataTypeParam);
            parmCollection.add(isDbGeneratedParam);
            parmCollection.add(isOwnedByDBParam);
            parmCollection.add(isHiddenParam);
            parmCollection.add(isNullableParam);
            parmCollection.add(isReadonlyParam);
            parmCollection.add(isKeyParam);
            parmCollection.add(isAutoIncrementParam);
            parmCollection.add(descriptionParam);
            parmCollection.add(referenceParam);
            parmCollection.add(extraInfoParam);
            parmCollection.add(createTimeParam);
            IBatchOperationMgr batchOperation = (IBatchOperationMgr)dataAccess;
            InfoSerializer serializer = new InfoSerializer();

            for(int i = 0; i < info.length; ++i) {
               ColumnInfo cInfo = info[i];
               // Unlike the other inserts, p0 here carries the column's own ordinal rather than a
               // row counter.
               ordinalParam.setValue(cInfo.getOrdinal());
               catalogNameParam.setValue(cInfo.getCatalogName());
               schemaNameParam.setValue(cInfo.getSchemaName());
               tableNameParam.setValue(cInfo.getTableName());
               columnNameParam.setValue(cInfo.getColumnName());
               columnSizeParam.setValue(cInfo.getColumnSize());
               precisionParam.setValue(cInfo.getPrecision());
               scaleParam.setValue(cInfo.getScale());
               dataTypeParam.setValue(cInfo.getDataType());
               binaryDataTypeParam.setValue(cInfo.getBinaryDataType());
               isDbGeneratedParam.setValue(cInfo.getIsDbGenerated());
               isOwnedByDBParam.setValue(cInfo.getIsOwnedByDB());
               isHiddenParam.setValue(cInfo.getIsHidden());
               isNullableParam.setValue(cInfo.getIsNullable());
               isReadonlyParam.setValue(cInfo.getIsReadonly());
               isKeyParam.setValue(cInfo.getIsKey());
               isAutoIncrementParam.setValue(cInfo.getIsAutoIncrement());
               descriptionParam.setValue(cInfo.getDescription());
               referenceParam.setValue(cInfo.getReference());
               extraInfoParam.setValue(serializer.serialize(cInfo));
               batchOperation.addBatch((String)null, parser, parmCollection);
            }

            try {
               batchOperation.executeBatch();
            } finally {
               batchOperation.clearBatch();
            }
         }
      }

      String cacheCatalog = this.normalizeCatalog(catalog);
      String cacheSchema = this.normalizeSchema(schema);
      // With the "Columns" capability, the global TABLE/COLUMNS status is replaced with "F" or
      // "E". Without it, the per-table status is deleted and re-inserted only as "E" for an empty
      // array.
      boolean supportColumn = StatementSupport.supports(this.connection, "Columns");
      StatementExecutor exec;
      if (supportColumn) {
         exec = this.statusTable.deleteStatus((String)null, (String)null, (String)null, "TABLE", new String[]{"COLUMNS"});
      } else {
         exec = this.statusTable.deleteStatus(cacheCatalog, cacheSchema, table, "TABLE", new String[]{"COLUMNS"});
      }

      try {
         exec.execute(dataAccess);
      } finally {
         exec.close();
      }

      StatementExecutor m_exec = null;
      if (supportColumn) {
         if (info != null && info.length == 0) {
            m_exec = this.statusTable.insertStatus((String)null, (String)null, (String)null, "TABLE", "COLUMNS", "E");
         } else if (info != null && info.length > 0) {
            m_exec = this.statusTable.insertStatus((String)null, (String)null, (String)null, "TABLE", "COLUMNS", "F");
         }
      }

      // Example without the capability: four columns leave no status row, an empty array inserts
      // "E", and null inserts nothing.
      if (!supportColumn && info != null && info.length == 0) {
         m_exec = this.statusTable.insertStatus(cacheCatalog, cacheSchema, table, "TABLE", "COLUMNS", "E");
      }

      if (m_exec != null) {
         try {
            m_exec.execute(dataAccess);
         } finally {
            m_exec.close();
         }
      }

   }

   /**
    * Index counterpart of writeColumns, also used by invalidate, and it too leaves the commit to
    * the caller. Here the status is keyed per table whatever capabilities the connection has.
    */
   private void writeIndexes(IRealDbDataAccess dataAccess, String catalog, String schema, String table, IndexInfo[] info) throws Exception {
      StatementExecutor deleteExec = this.indexesTable.deleteIndexes(catalog, schema, table);

      try {
         deleteExec.execute(dataAccess);
      } finally {
         deleteExec.close();
      }

      if (info != null && info.length > 0) {
         SqlParser parser = this.indexesTable.indexInsertParser();
         if (dataAccess instanceof IBatchOperationMgr) {
            // Parameters are addressed by position rather than held in locals. Positions 0 to 11
            // are refilled for each row, and position 12 keeps the timestamp set when the
            // collection was built.
            QueryParameterCollection parmCollection = new QueryParameterCollection(13);
            parmCollection.add(new QueryParameter("p0", 4, null));
            parmCollection.add(new QueryParameter("p1", 4, null));
            parmCollection.add(new QueryParameter("p2", 12, null));
            parmCollection.add(new QueryParameter("p3", 12, null));
            parmCollection.add(new QueryParameter("p4", 12, null));
            parmCollection.add(new QueryParameter("p5", 12, null));
            parmCollection.add(new QueryParameter("p6", 12, null));
            parmCollection.add(new QueryParameter("p7", 12, null));
            parmCollection.add(new QueryParameter("p8", 16, null));
            parmCollection.add(new QueryParameter("p9", 16, null));
            parmCollection.add(new QueryParameter("p10", 4, null));
            parmCollection.add(new QueryParameter("p11", 12, null));
            parmCollection.add(new QueryParameter("p12", 93, DateTimeValue.now()));
            IBatchOperationMgr batchOperation = (IBatchOperationMgr)dataAccess;
            InfoSerializer serializer = new InfoSerializer();

            for(int i = 0; i < info.length; ++i) {
               IndexInfo indexInfo = info[i];
               // p0 is the 0-based position within this call, so three indexes get 0, 1 and 2.
               parmCollection.get(0).setValue(i);
               parmCollection.get(1).setValue(indexInfo.getOrdinal());
               parmCollection.get(2).setValue(indexInfo.getCatalogName());
               parmCollection.get(3).setValue(indexInfo.getSchemaName());
               parmCollection.get(4).setValue(indexInfo.getTableName());
               parmCollection.get(5).setValue(indexInfo.getColumnName());
               parmCollection.get(6).setValue(indexInfo.getIndexName());
               parmCollection.get(7).setValue(indexInfo.getSortOrder());
               parmCollection.get(8).setValue(indexInfo.getIsUnique());
               parmCollection.get(9).setValue(indexInfo.getIsprimary());
               parmCollection.get(10).setValue(indexInfo.getType());
               parmCollection.get(11).setValue(serializer.serialize(indexInfo));
               batchOperation.addBatch((String)null, parser, parmCollection);
            }

            try {
               batchOperation.executeBatch();
            } finally {
               batchOperation.clearBatch();
            }
         }
      }

      String cacheCatalog = this.normalizeCatalog(catalog);
      String cacheSchema = this.normalizeSchema(schema);
      deleteExec = this.statusTable.deleteStatus(cacheCatalog, cacheSchema, table, "TABLE", new String[]{"INDEX"});

      try {
         deleteExec.execute(dataAccess);
      } finally {
         deleteExec.close();
      }

      // Only an empty array records "E"; a non-empty array or null leaves no status row.
      if (info != null && info.length == 0) {
         StatementExecutor m_exec = this.statusTable.insertStatus(cacheCatalog, cacheSchema, table, "TABLE", "INDEX", "E");

         try {
            m_exec.execute(dataAccess);
         } finally {
            m_exec.close();
         }
      }

   }

   /**
    * Creates whichever cache tables are missing. A table counts as present only when getColumns
    * returns at least one column; a lookup exception is logged as a warning and the table is
    * treated as missing. All creations run on one write connection and commit together, so a
    * failure rolls all of them back and surfaces as a single METADATA error.
    */
   private void ensureCacheTables(IDataAccess dataAccess, CachedTable[] cachedTables) throws Exception {
      long expire_millis = 0L;
      // The setting is treated as minutes: 30 gives 30 * 60 * 1000 = 1,800,000 ms. Zero or a
      // negative value leaves expire_millis at 0.
      long expireTime = this.connection.getIntSetting("DbCacheExpireTime", 0);
      if (expireTime > 0L) {
         expire_millis = expireTime * 60L * 1000L;
      }

      List missingTables = new ArrayList();

      for(int i = 0; i < cachedTables.length; ++i) {
         boolean exists = false;
         CachedTable cachedTable = cachedTables[i];

         try {
            // Each table gets the expire value whether or not it already exists, because this runs
            // before the existence check.
            cachedTable.setExpireMillis(expire_millis);
            ColumnInfo[] columns = dataAccess.getColumns(cachedTable.getTable().getCatalog(), cachedTable.getTable().getSchema(), cachedTable.getTable().getName(), (String)null);
            exists = columns != null && columns.length > 0;
         } catch (Exception e) {
            if (this.logger != null) {
               this.logger.log(2, LogCategory.METADATA, "Warning. It's unable to find the table " + cachedTable.getTable().getFullName() + ". \r\n" + StringUtils.describe(e));
            }
         }

         if (!exists) {
            if (missingTables == null) {
               missingTables = new ArrayList();
            }

            missingTables.add(cachedTable);
         }
      }

      // With an empty list the loop is skipped and only an empty commit runs.
      if (missingTables != null) {
         IRealDbDataAccess writeAccess = this.openWriteAccess();

         try {
            for(int i = 0; i < missingTables.size(); ++i) {
               StatementExecutor exec = ((CachedTable)missingTables.get(i)).createTable();

               try {
                  exec.execute(writeAccess);
               } finally {
                  exec.close();
               }
            }

            writeAccess.commitTransaction();
         } catch (Exception e) {
            if (this.logger != null) {
               this.logger.log(1, LogCategory.METADATA, StringUtils.describe(e));
            }

            try {
               writeAccess.rollbackTransaction();
            } catch (Exception e1) {
               if (this.logger != null) {
                  this.logger.log(1, LogCategory.METADATA, StringUtils.describe(e));
               }
            }

            // The original exception is attached as the cause of the generic error.
            throw DriverErrors.createGenericError(new ErrorRecord(ErrorSource.METADATA, 0, "Unable to create cache tables."), e);
         } finally {
            this.releaseWriteAccess(writeAccess);
         }
      }

   }

   /**
    * Maps a table type to "T" when it appears in the inherited baseTableTypes list, and to "V"
    * otherwise. Example: if that list holds TABLE, then TABLE gives "T" and VIEW gives "V".
    */
   private String flagFor(String type) {
      return StringUtils.indexOf(baseTableTypes, type) > -1 ? "T" : "V";
   }

   /**
    * Reads the status for an exact key. Only the first column of the first row counts; no row
    * means null, which every getter treats as a miss.
    */
   private String queryStatus(IRealDbDataAccess dataAccess, String catalog, String schema, String table, String category, String type) throws Exception {
      StatementExecutor exec = this.statusTable.selectStatus(catalog, schema, table, category, type);

      try {
         IResultSet rs = exec.execute(dataAccess);
         return !rs.next() ? null : (String)rs.getValue(0, 12);
      } finally {
         exec.close();
      }
   }

   /**
    * Maps a capability name to its global status key, with null catalog, schema and table.
    * tableType matters only for "Tables". Any name not listed throws a METADATA error.
    */
   private String lookupStatus(IRealDbDataAccess dataAccess, String category, String tableType, String table) throws Exception {
      StatementExecutor exec;
      if (category.equals("Catalogs")) {
         exec = this.statusTable.selectStatus((String)null, (String)null, (String)null, "ROOT", "CATALOG");
      } else if (category.equals("Schemas")) {
         exec = this.statusTable.selectStatus((String)null, (String)null, (String)null, "CATALOG", "SCHEMA");
      } else if (category.equals("Tables")) {
         exec = this.statusTable.selectStatus((String)null, (String)null, (String)null, "SCHEMA", tableType);
      } else if (category.equals("Columns")) {
         exec = this.statusTable.selectStatus((String)null, (String)null, (String)null, "TABLE", "COLUMNS");
      } else if (category.equals("Procedures")) {
         exec = this.statusTable.selectStatus((String)null, (String)null, (String)null, "SCHEMA", "PROCEDURE");
      } else if (category.equals("Functions")) {
         exec = this.statusTable.selectStatus((String)null, (String)null, (String)null, "SCHEMA", "FUNCTION");
      } else if (category.equals("Indexes")) {
         exec = this.statusTable.selectStatus((String)null, (String)null, (String)null, "TABLE", "INDEX");
      } else {
         if (!category.equals("SPParameters")) {
            throw ErrorFactory.createErrorWithSource(ErrorSource.METADATA, "Unsupported.");
         }

         exec = this.statusTable.selectStatus((String)null, (String)null, (String)null, "PROCEDURE", "PROCEDUREPARAMETERS");
      }

      try {
         IResultSet rs = exec.execute(dataAccess);
         return !rs.next() ? null : (String)rs.getValue(0, 12);
      } finally {
         exec.close();
      }
   }

   /**
    * Deletes the function rows for the scope, then batch-inserts new ones through the objects
    * table's procedure row parser. It writes no status; storeFunctionStatus handles that.
    */
   private void storeFunctionRows(IRealDbDataAccess dataAccess, String catalog, String schema, String procedure, SpInfo[] info) throws Exception {
      StatementExecutor exec = this.objectsTable.deleteProcedureRows(catalog, schema, procedure);

      try {
         exec.execute(dataAccess);
      } finally {
         exec.close();
      }

      if (info != null && info.length > 0) {
         SqlParser parser = this.objectsTable.procedureRowParser();
         if (dataAccess instanceof IBatchOperationMgr) {
            QueryParameter indexParam = new QueryParameter("p0", 4, null);
            QueryParameter catalogNameParam = new QueryParameter("p1", 12, null);
            QueryParameter schemaNameParam = new QueryParameter("p2", 12, null);
            QueryParameter procedureNameParam = new QueryParameter("p3", 12, null);
            QueryParameter procedureTypeParam = new QueryParameter("p4", 12, null);
            QueryParameter descriptionParam = new QueryParameter("p5", 12, null);
            QueryParameter extraInfoParam = new QueryParameter("p6", 12, null);
            QueryParameter createTimeParam = new QueryParameter("p7", 93, DateTimeValue.now());
            QueryParameterCollection parmCollection = new QueryParameterCollection(10);
            parmCollection.add(indexParam);
            parmCollection.add(catalogNameParam);
            parmCollection.add(schemaNameParam);
            parmCollection.add(procedureNameParam);
            parmCollection.add(procedureTypeParam);
            parmCollection.add(descriptionParam);
            parmCollection.add(extraInfoParam);
            parmCollection.add(createTimeParam);
            IBatchOperationMgr batchOperation = (IBatchOperationMgr)dataAccess;
            InfoSerializer serializer = new InfoSerializer();

            for(int i = 0; i < info.length; ++i) {
               // Row counter starting at 1: two functions get 1 and 2.
               indexParam.setValue(1 + i);
               catalogNameParam.setValue(info[i].getCatalogName());
               schemaNameParam.setValue(info[i].getSchemaName());
               procedureNameParam.setValue(info[i].getProcedureName());
               procedureTypeParam.setValue(info[i].getProcedureType());
               descriptionParam.setValue(info[i].getDescription());
               extraInfoParam.setValue(serializer.serialize(info[i]));
               batchOperation.addBatch((String)null, parser, parmCollection);
            }

            try {
               batchOperation.executeBatch();
            } finally {
               batchOperation.clearBatch();
            }
         }
      }

   }

   /**
    * Writes status only for a full listing, where function is null; a single named function leaves
    * status alone. Null or empty info records "E", and non-empty info records "F".
    */
   private void storeFunctionStatus(IRealDbDataAccess dataAccess, String catalog, String schema, String function, SpInfo[] info) throws Exception {
      String thisStatus = info != null && info.length > 0 ? "F" : "E";
      if (function == null) {
         String cacheCatalog;
         String cacheSchema;
         if (StatementSupport.supports(this.connection, "Functions")) {
            cacheCatalog = null;
            cacheSchema = null;
         } else {
            cacheCatalog = this.normalizeCatalog(catalog);
            cacheSchema = this.normalizeSchema(schema);
         }

         List inCol = new ArrayList();
         inCol.add("FUNCTION");
         StatementExecutor exec = this.statusTable.deleteStatus(cacheCatalog, cacheSchema, (String)null, "SCHEMA", inCol);

         try {
            exec.execute(dataAccess);
         } finally {
            exec.close();
         }

         exec = this.statusTable.insertStatus(cacheCatalog, cacheSchema, (String)null, "SCHEMA", "FUNCTION", thisStatus);

         try {
            exec.execute(dataAccess);
         } finally {
            exec.close();
         }
      }

   }

   /**
    * Parameter-row half of storeFunctionParams: it deletes by scope, then batch-inserts. The
    * layout matches storeProcedureParams, with p0 as a 1-based counter and p1 as each parameter's
    * ordinal.
    */
   private void storeFunctionParamRows(IRealDbDataAccess dataAccess, String catalog, String schema, String procedure, SpParameterInfo[] info) throws Exception {
      StatementExecutor exec = this.funcParamsTable.deleteFuncParams(catalog, schema, procedure);

      try {
         exec.execute(dataAccess);
      } finally {
         exec.close();
      }

      if (info != null && info.length > 0) {
         SqlParser parser = this.funcParamsTable.paramInsertParser();
         if (dataAccess instanceof IBatchOperationMgr) {
            QueryParameter indexParam = new QueryParameter("p0", 4, null);
            QueryParameter ordinalParam = new QueryParameter("p1", 4, null);
            QueryParameter idParam = new QueryParameter("p2", 12, null);
            QueryParameter catalogNameParam = new QueryParameter("p3", 12, null);
            QueryParameter schemaNameParam = new QueryParameter("p4", 12, null);
            QueryParameter procedureNameParam = new QueryParameter("p5", 12, null);
            QueryParameter parameterNameParam = new QueryParameter("p6", 12, null);
            QueryParameter paramTypeParam = new QueryParameter("p7", 4, null);
            QueryParameter dataTypeParam = new QueryParameter("p8", 4, null);
            QueryParameter columnSizeParam = new QueryParameter("p9", 4, null);
            QueryParameter precisionParam = new QueryParameter("p10", 4, null);
            QueryParameter scaleParam = new QueryParameter("p11", 4, null);
            QueryParameter isNullableParam = new QueryParameter("p12", 16, null);
            QueryParameter isRequiredParam = new QueryParameter("p13", 16, null);
            QueryParameter dataTypeNameParam = new QueryParameter("p14", 12, null);
            QueryParameter descriptionParam = new QueryParameter("p15", 12, null);
            QueryParameter extraInfoParam = new QueryParameter("p16", 12, null);
            QueryParameter createTimeParam = new QueryParameter("p17", 93, DateTimeValue.now());
            QueryParameterCollection parmCollection = new QueryParameterCollection(18);
            parmCollection.add(indexParam);
            parmCollection.add(ordinalParam);
            parmCollection.add(idParam);
            parmCollection.add(catalogNameParam);
            parmCollection.add(schemaNameParam);
            parmCollection.add(procedureNameParam);
            parmCollection.add(parameterNameParam);
            parmCollection.add(paramTypeParam);
            parmCollection.add(dataTypeParam);
            parmCollection.add(columnSizeParam);
            parmCollection.add(precisionParam);
            parmCollection.add(scaleParam);
            parmCollection.add(isNullableParam);
            parmCollection.add(isRequiredParam);
            parmCollection.add(dataTypeNameParam);
            parmCollection.add(descriptionParam);
            parmCollection.add(extraInfoParam);
            parmCollection.add(createTimeParam);
            IBatchOperationMgr batchOperation = (IBatchOperationMgr)dataAccess;
            InfoSerializer serializer = new InfoSerializer();

            for(int i = 0; i < info.length; ++i) {
               SpParameterInfo pInfo = info[i];
               indexParam.setValue(1 + i);
               ordinalParam.setValue(pInfo.getOrdinal());
               idParam.setValue(pInfo.getId());
               catalogNameParam.setValue(pInfo.getCatalogName());
               schemaNameParam.setValue(pInfo.getSchemaName());
               procedureNameParam.setValue(pInfo.getProcedureName());
               parameterNameParam.setValue(pInfo.getParameterName());
               paramTypeParam.setValue(pInfo.getParamType());
               dataTypeParam.setValue(pInfo.getDataType());
               columnSizeParam.setValue(pInfo.getColumnSize());
               precisionParam.setValue(pInfo.getPrecision());
               scaleParam.setValue(pInfo.getScale());
               isNullableParam.setValue(pInfo.getIsNullable());
               isRequiredParam.setValue(pInfo.getIsRequired());
               dataTypeNameParam.setValue(pInfo.getDataTypeName());
               descriptionParam.setValue(pInfo.getDescription());
               extraInfoParam.setValue(serializer.serialize(pInfo));
               batchOperation.addBatch((String)null, parser, parmCollection);
            }

            try {
               batchOperation.executeBatch();
            } finally {
               batchOperation.clearBatch();
            }
         }
      }

   }

   /**
    * Status half of storeFunctionParams. With the "FunctionParameters" capability, one global
    * FUNCTION/FUNCTIONPARAMETERS row is replaced; without it, the row is per function. Only an
    * empty array writes "E"; non-empty or null input leaves no row.
    */
   private void storeFunctionParamStatus(IRealDbDataAccess dataAccess, String catalog, String schema, String function, SpParameterInfo[] info) throws Exception {
      String cacheCatalog = this.normalizeCatalog(catalog);
      String cacheSchema = this.normalizeSchema(schema);
      boolean supportParams = StatementSupport.supports(this.connection, "FunctionParameters");
      StatementExecutor exec;
      if (supportParams) {
         exec = this.statusTable.deleteStatus((String)null, (String)null, (String)null, "FUNCTION", new String[]{"FUNCTIONPARAMETERS"});
      } else {
         exec = this.statusTable.deleteStatus(cacheCatalog, cacheSchema, function, "FUNCTION", new String[]{"FUNCTIONPARAMETERS"});
      }

      try {
         exec.execute(dataAccess);
      } finally {
         exec.close();
      }

      if (info != null && info.length == 0) {
         if (supportParams) {
            exec = this.statusTable.insertStatus((String)null, (String)null, (String)null, "FUNCTION", "FUNCTIONPARAMETERS", "E");
         } else {
            exec = this.statusTable.insertStatus(cacheCatalog, cacheSchema, function, "FUNCTION", "FUNCTIONPARAMETERS", "E");
         }

         try {
            exec.execute(dataAccess);
         } finally {
            exec.close();
         }
      }

   }

}
