package IxriRo;

import cdata.sql.AlterTableAction;
import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.ILangDictionaryProxy;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ResultDataType;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlAlterOptions;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ScriptedMetadataConnection extends BaseScriptDataAccess
{
  /**
   * Re-entry guard shared by getColumns and connect: while one of them is generating schema files,
   * this is true, so a getColumns or connect call made on this instance during generation skips
   * the generation block. It is always reset in a finally block.
   */
  private boolean schemaGenerating = false;
  /**
   * Holds -1 until executeQuery reads the methods list from the data script's header; after that,
   * getCapabilities' result is stored here and applied to later queries without reading the script
   * again.
   */
  private int statementMethod = -1;
  /**
   * Static and lazily filled by initColumnNames, so all instances share one array; it is the name
   * list handed to the AttributeCollector in buildColumnInfos, while every other collector in this
   * class is built with null.
   */
  private static String[] columnNames;
  /**
   * Accepted values of the GenerateSchemaFiles connection property; the code here tests only
   * SCHEMA_ON_USE (in getColumns) and SCHEMA_ON_START (in connect), comparing case-insensitively.
   */
  public static final String SCHEMA_NEVER = "Never";
  public static final String SCHEMA_ON_USE = "OnUse";
  public static final String SCHEMA_ON_START = "OnStart";
  public static final String SCHEMA_ON_CREATE = "OnCreate";

  /**
   * The delegate must be a EngineConnectionContext. Any other IDataConnection fails the cast with a
   * ClassCastException at construction.
   */
  public ScriptedMetadataConnection(IDataConnection delegate, IDataAccess context)
  {
    super( (EngineConnectionContext) delegate, context );
  }

  /**
   * Appends ".rsd" and asks the query context for that script; a missing script yields null, and
   * callers treat null or empty text as "no script" and either fall back to the delegate or throw.
   * MetadataSources is not checked here, so each caller that honours it must skip this call
   * itself.
   */
  private String readSysScript(String sysScriptName) throws CodedException {
    String schemaScriptName = sysScriptName + ".rsd";
    // check if table exists in the QueryContext
    ScriptResource table = getQueryContext().findScript(schemaScriptName, 7);
    if(table == null) {
      return null;
    }

    // read script
    return table.column;
  }

  @Override
  public boolean getAutoCommit() throws Exception
  {
    // The script takes priority over the delegate: when sys_transaction exists it is asked with
    // Verb GETAUTOCOMMIT and only the first returned row is read. With no rows, or with neither a
    // script nor a delegate, the result stays true.
    String script = readSysScript("sys_transaction");

    boolean result = true;
    if (!StringUtils.isNullOrEmpty(script)) {
      Hashtable args = new Hashtable();
      args.put("Verb", "GETAUTOCOMMIT");
      List results = this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, args, 0, CallType.CALL_TABLE_META);
      if (results != null && results.size() > 0) {
        ResultRow res = (ResultRow)results.get(0);
        // true is passed as the default to StringUtils.toBoolean, so a row lacking an autocommit
        // value still reports autocommit on.
        result = StringUtils.toBoolean(res.getValue("autocommit"), true);
      }
    } else if(this.delegate != null) {
      result = this.delegate.getAutoCommit();
    }
    return result;
  }
  @Override
  public void setAutoCommit(boolean autocommit) throws Exception
  {
    // All transaction calls share the one sys_transaction script and differ only in the Verb
    // argument; here the flag travels as the string "true" or "false" under AutoCommit, and any
    // rows the script returns are ignored.
    String script = readSysScript("sys_transaction");

    if (!StringUtils.isNullOrEmpty(script)) {
      Hashtable args = new Hashtable();
      args.put("Verb", "SETAUTOCOMMIT");
      args.put("AutoCommit", autocommit ? "true" : "false");
      this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, args, 0, CallType.CALL_TABLE_META);
    } else if (this.delegate != null) {
      this.delegate.setAutoCommit(autocommit);
    } 
  }
  @Override
  public void beginTransaction() throws Exception
  {
    // Verb BEGIN; the delegate is called only when no sys_transaction script exists, never in
    // addition to it.
    String script = readSysScript("sys_transaction");

    if (!StringUtils.isNullOrEmpty(script)) {
      Hashtable args = new Hashtable();
      args.put("Verb", "BEGIN");
      this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, args, 0, CallType.CALL_TABLE_META);
    } else if (this.delegate != null) {
      this.delegate.beginTransaction();
    } 
  }
  @Override
  public void commitTransaction() throws Exception
  {
    // Verb COMMIT, following the same script-first, delegate-second order as beginTransaction.
    String script = readSysScript("sys_transaction");
    if (!StringUtils.isNullOrEmpty(script)) {
      Hashtable args = new Hashtable();
      args.put("Verb", "COMMIT");
      this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, args, 0, CallType.CALL_TABLE_META);
    } else if (this.delegate != null) {
      this.delegate.commitTransaction();
    } 
  }
  @Override
  public void rollbackTransaction() throws Exception
  {
    // Verb ROLLBACK; with neither a script nor a delegate the call silently does nothing.
    String script = readSysScript("sys_transaction");

    if (!StringUtils.isNullOrEmpty(script)) {
      Hashtable args = new Hashtable();
      args.put("Verb", "ROLLBACK");
      this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, args, 0, CallType.CALL_TABLE_META);
    } else if (this.delegate != null) {
      this.delegate.rollbackTransaction();
    } 
  }
  @Override
  public int getIsolationLevel() throws Exception
  {
    // Unlike the setter, this getter never consults sys_transaction; without a delegate it reports
    // -1.
    int result = -1;
    if (this.delegate != null)
      result = this.delegate.getIsolationLevel(); 
    return result;
  }
  @Override
  public void setIsolationLevel(int isoLevel) throws Exception {
    String script = readSysScript("sys_transaction");

    if (!StringUtils.isNullOrEmpty(script)) {
      Hashtable args = new Hashtable();
      args.put("Verb", "SETISOLATIONLEVEL");
      // Maps the numeric level to the SQL name the script receives; -1 and 65536 both become
      // REPEATABLE READ. For example setIsolationLevel(4096) sends IsolationLevel="READ
      // COMMITTED". Any other code throws before the script runs, whereas without a script the raw
      // code goes to the delegate unchecked.
      switch (isoLevel) {
        
        case -1:
        case 65536:
          args.put("IsolationLevel", "REPEATABLE READ");
        break;
          
        case 256:
          args.put("IsolationLevel", "READ UNCOMMITTED");
        break;
          
        case 4096:
          args.put("IsolationLevel", "READ COMMITTED");
        break;
          
        case 1048576:
          args.put("IsolationLevel", "SERIALIZABLE");
          break;
          
          default:
          throw ErrorFactory.createError(ErrorSource.RSB, "Feature is not supported.");
      } 
      this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, args, 0, CallType.CALL_TABLE_META);
      
    } else if (this.delegate != null) {
      this.delegate.setIsolationLevel(isoLevel);
    } 
  }
  @Override
  public void reset() throws Exception {}
  
  @Override
  public CatalogInfo[] getCatalogs() throws Exception {
    // Delegate catalogs are gathered first, but they are returned only together with the script
    // rows: when sys_catalogs is missing the method throws, whatever the delegate returned.
    List catalogs = new ArrayList();

    if(this.delegate != null) {
      CatalogInfo[] delegateCatalogs = this.delegate.getCatalogs();
      if(delegateCatalogs != null) {
        for(CatalogInfo catalog : delegateCatalogs) {
          catalogs.add(catalog);
        }
      }
    }

    String script = readSysScript("sys_catalogs");

    if (!StringUtils.isNullOrEmpty(script)) {
      // Runs with no input arguments under CALL_CONNECT; each returned row becomes one CatalogInfo
      // named by its BaseCatalogName, with its attributes gathered by a collector built without a
      // name list.
      List allResults = this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, (Hashtable)null, 0, CallType.CALL_CONNECT);
      if(allResults != null) {
        AttributeCollector attributeCollector = new AttributeCollector(null);
        for (ResultRow res : (List<ResultRow>) allResults) {
          String name = res.getValue("BaseCatalogName");
          List attributes = attributeCollector.collect(res);
          catalogs.add(new CatalogInfo(name, attributes));
        }
      }

      return (CatalogInfo[])catalogs.toArray(new CatalogInfo[catalogs.size()]);
    } else {
      throw ErrorFactory.createError(ErrorSource.RSB, "Invalid object name '{0}'.", new Object[] { "sys_catalogs.rsd" });
    }
  }

  @Override
  public SchemaInfo[] getSchemas(String catalog) throws Exception
  {
    // Same merge as getCatalogs: delegate schemas first, then one SchemaInfo per script row, and
    // an exception instead of a result when sys_schemas is missing.
    List schemas = new ArrayList();

    if(this.delegate != null) {
      SchemaInfo[] delegateSchemas = this.delegate.getSchemas(catalog);
      if(delegateSchemas != null) {
        for(SchemaInfo schema : delegateSchemas) {
          schemas.add(schema);
        }
      }
    }

    String script = readSysScript("sys_schemas");

    if (!StringUtils.isNullOrEmpty(script)) {
      Hashtable meta = new Hashtable();
      // The catalog is passed to the script only when given; rows are not filtered by catalog
      // here, so any narrowing is left to the script.
      if (catalog != null)
        meta.put("CatalogName", catalog); 
      List allResults = this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, meta, 0, CallType.CALL_CONNECT);
      if(allResults != null) {
        for (ResultRow res : (List<ResultRow>) allResults) {
          // Attributes here come from collectNonNullAttributes, a flat name/value list, rather
          // than from an AttributeCollector as in the other listing methods.
          List attributes = collectNonNullAttributes(res);
          schemas.add(
                  new SchemaInfo(
                          res.getValue("BaseCatalogName"),
                          res.getValue("BaseSchemaName"),
                          attributes
                          ));
        }
      }
      return (SchemaInfo[])schemas.toArray(new SchemaInfo[schemas.size()]);
    } else {
      throw ErrorFactory.createError(ErrorSource.RSB, "Invalid object name '{0}'.", new Object[] { "sys_schemas.rsd" });
    } 
  }

  @Override
  public TableInfo[]
  getTables(String catalog, String schema, String tableName, String[] type)
          throws Exception
  {
    // A non-null script result wins even when empty, so the delegate is asked only when sys_tables
    // is absent or MetadataSources is "User". For example, a script returning zero rows yields an
    // empty array and the delegate is never called.
    TableInfo[] scriptTables = null;
    String metaDataSources = this.context.getConnectionProperty("MetadataSources");
    if (StringUtils.isEqual(metaDataSources, "User")) {
      scriptTables = null;
    }
    else {
      scriptTables = getTablesFromScript(catalog, schema, tableName, type);
    }
    if (scriptTables != null) {
      return scriptTables;
    }

    if(this.delegate != null) {
      TableInfo[] nativeTables = this.delegate.getTables(catalog, schema, tableName, type);
      return nativeTables;
    }

    return new TableInfo[0];
  }

  @Override
  public ColumnInfo[]
  getColumns(String catalog, String schema, String tableName, String columnName)
          throws Exception
  {
    // The columnName filter reaches only the delegate; the script path loads every column of the
    // table.
    ColumnInfo[] scriptedColumns = null;
    String metaDataSources = this.context.getConnectionProperty("MetadataSources");
    if (StringUtils.isEqual(metaDataSources, "User")) {
      scriptedColumns = null;
    }
    else {
      scriptedColumns = getColumnsFromScript(catalog, schema, tableName);
    } 
    // The delegate is consulted only when getColumnsFromScript returned null, which happens only
    // when sys_tablecolumns is missing or MetadataSources is "User".
    ColumnInfo[] nativeColumns = null;

    if(null == scriptedColumns) {
      if(this.delegate != null) {
        nativeColumns = this.delegate.getColumns(catalog, schema, tableName, columnName);
        scriptedColumns = nativeColumns;
      }
    }

    // OnUse schema generation: runs only when GenerateSchemaFiles matches OnUse, the
    // _ignore_generateschemafiles setting is off, and some column list was obtained.
    if (!schemaGenerating){
      boolean bSchemaSessionStarted = false;
      try {
        schemaGenerating = true;
        String schemaGen = this.context.getConnectionProperty("GenerateSchemaFiles");
        boolean ignoreSetting = this.context.getBooleanSetting("_ignore_generateschemafiles", false);
        
        if (StringUtils.matchesIgnoreCase(SCHEMA_ON_USE, schemaGen) && !ignoreSetting && scriptedColumns != null) {
          
          // The sync root is locked only if it has a lock object; bSchemaSessionStarted records
          // that, so the finally block unlocks exactly when a lock was taken, even if
          // runCreateSchema throws.
          if (this.getSyncRoot().getLock() != null) {
            this.getSyncRoot().lock();
            bSchemaSessionStarted = true;
          } 
          // Only the previous column's catalog, schema and table are remembered, so
          // runCreateSchema runs once per run of consecutive columns from the same table. For
          // example, columns from tables A, A, B, A trigger three calls: A, B, then A again.
          String lastCatalog = null;
          String lastSchema = null;
          String lastTable = null;
          for (ColumnInfo column : scriptedColumns) {
            if (!StringUtils.isEqual(lastTable, column.getTableName()) || !StringUtils.isEqual(lastSchema, column.getSchemaName()) || !StringUtils.isEqual(lastCatalog, column.getCatalogName()))
            {
              runCreateSchema(column.getCatalogName(), column.getSchemaName(), column.getTableName());
              lastCatalog = column.getCatalogName();
              lastSchema = column.getSchemaName();
              lastTable = column.getTableName();
            } 
          } 
        } 
      } finally {
        if (bSchemaSessionStarted) {
          this.getSyncRoot().unlock();
        }
        // Cleared in finally so a failure during generation does not leave later getColumns or
        // connect calls permanently skipping generation.
        schemaGenerating = false;
      } 
    }

    // Never returns null: with no script result and no delegate the caller gets an empty array.
    return scriptedColumns != null ? scriptedColumns : new ColumnInfo[0];
  }

  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
    // Primary keys come only from the delegate; without one the result is null, not an empty
    // array.
    if (this.delegate != null) {
      return this.delegate.getPrimaryKeys(catalog, schema, table);
    }
    return null;
  }

  @Override
  public ForeignKeyInfo[]
  getForeignKeys(String catalog, String schema, String table, int keytype)
          throws Exception
  {
    // Foreign keys likewise come only from the delegate and are null without one.
    ForeignKeyInfo[] keys = null;
    if (this.delegate != null) {
      keys = this.delegate.getForeignKeys(catalog, schema, table, keytype);
    }
    return keys;
  }

  @Override
  public IndexInfo[]
  getIndexes(String catalog, String schema, String table)
          throws Exception
  {
    // Indexes come only from sys_indexes; there is no delegate fallback, so a missing script or
    // MetadataSources "User" ends in the unsupported error at the end of the method.
    List result = new ArrayList();
    String script = null;
    String metaDataSources = this.context.getConnectionProperty("MetadataSources");
    if (StringUtils.isEqual(metaDataSources, "User")) {
      script = null;
    } else {
      script = readSysScript("sys_indexes");
    }

    if (!StringUtils.isNullOrEmpty(script)) {
      List retVal = null;
      Hashtable meta = new Hashtable();
      if (catalog != null) {
        meta.put("CatalogName", catalog);
      }

      if(schema != null) {
        meta.put("SchemaName", schema);
      }

      if(table != null) {
        meta.put("TableName", table);
      }

      // Error handling repeated in each metadata query: when the CaseSensitive option is on and
      // the failure's code is "404", the message gets a case-sensitivity hint and is rethrown
      // still carrying code 404; every other CodedException is rethrown unchanged.
      try {
        retVal = this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, meta, 0, CallType.CALL_TABLE_META);
      }
      catch(CodedException ce) {
        if(this.context.getBooleanOption(DbOptions.CaseSensitive, false) && StringUtils.isEqual("404", ErrorFactory.errorCode((ErrorRecord)null, (Throwable)ce))) {
          String msg = ce.getMessage() + "\r\n" + MessageFormatter.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", DriverConfig.productName);
          throw ErrorFactory.wrapWithRecord(ce, new ErrorRecord.Builder()
                  .withSource(ErrorSource.RSB)
                  .withMessage(msg)
                  .withProperty("exception.code", "404")
                  .build());
        }
        throw ce;
      }

      // Each row's catalog and schema default to the connection's; a row's BaseCatalogName
      // overrides only when multiple catalogs or schemas are supported, and BaseSchemaName only
      // when multiple schemas are.
      boolean bMultSchemas = this.context.getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
      boolean bMultCatalogs = this.context.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);

      // Starts from the table argument and is overwritten by any row carrying TableName, so a row
      // without one reuses the previous row's table name.
      String tblName = table;
      Hashtable indexesMap = new Hashtable();

      int ordinalPos = 0;
      for (ResultRow res : (List<ResultRow>) retVal) {
        String cat = this.context.getCatalogName();
        String sch = this.context.getSchemaName();
        if (bMultSchemas || bMultCatalogs) {
          if (res.getValue("BaseCatalogName") != null) {
            cat = res.getValue("BaseCatalogName");
          }

          if (bMultSchemas && res.getValue("BaseSchemaName") != null) {
            sch = res.getValue("BaseSchemaName");
          }
        }
        if (res.getValue("TableName") != null) {
          tblName = res.getValue("TableName");
        }
        String colName = res.getValue("ColumnName");
        String indexName = res.getValue("IndexName");
        // IndexType falls back to 3 when missing or unparseable; a key row is always reported
        // unique regardless of IsUnique.
        int indexType = StringUtils.toInt(res.getValue("IndexType"), 3);
        boolean pk = StringUtils.toBoolean(res.getValue("IsKey"), false);
        boolean isUnique = pk ? true : StringUtils.toBoolean(res.getValue("IsUnique"), false);

        // Unnamed indexes get a synthesized name from catalog, schema, table and either
        // "PRIMARYKEY" or the column name, so all unnamed key rows of a table share one index
        // while each unnamed non-key column forms its own.
        if (StringUtils.isNullOrEmpty(indexName)) {
          indexName = TableSupport.combineNames(cat, sch, tblName, pk ? "PRIMARYKEY" : colName);
        }

        // indexesMap keeps the last ordinal given to each index name, so column positions count up
        // per index even when rows are interleaved. For example rows idx1/colA, idx2/colC,
        // idx1/colB get ordinals 0, 0 and 1.
        if (indexesMap.containsKey(indexName)) {
          ordinalPos = ((Integer)indexesMap.get(indexName)).intValue() + 1;
        } else {
          ordinalPos = 0;
        }

        // A missing sort order is reported as "A".
        String sortOrder = res.getValue("IndexSortOrder");
        if (sortOrder == null) {
          sortOrder = "A";
        }
        indexesMap.put(indexName, Integer.valueOf(ordinalPos));

        result.add(
                new IndexInfo(
                        toCatalogName(cat),
                        toSchemaName(sch),
                        tblName,
                        indexName,
                        colName,
                        isUnique,
                        pk,
                        indexType,
                        sortOrder,
                        ordinalPos,
                        null
                ));
      }

      return (IndexInfo[])result.toArray(new IndexInfo[result.size()]);
    }
    throw DriverErrors.createUnsupportedError(new ErrorRecord(ErrorSource.RSB, 0, "Get_indexes is not supported."));
  }

  @Override
  public SpInfo[]
  getProcedures(String catalog, String schema, String procname)
          throws Exception
  {
    // Script rows come first and delegate procedures are appended, so both sources are merged; the
    // procname filter is only passed on to the script and the delegate, not applied to rows here.
    List procedures = new ArrayList();
    String script = null;
    String metaDataSources = this.context.getConnectionProperty("MetadataSources");
    if (StringUtils.isEqual(metaDataSources, "User")) {
      script = null;
    } else {
      script = readSysScript("sys_sps");
    }

    if (!StringUtils.isNullOrEmpty(script)) {
      List allResults = null;
      Hashtable meta = new Hashtable();

      if (catalog != null) {
        meta.put("CatalogName", catalog);
      }

      if(schema != null) {
        meta.put("SchemaName", schema);
      }

      if(procname != null) {
        meta.put("ProcedureName", procname);
      }

      try {
        allResults = this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, meta, 0, CallType.CALL_TABLE_META);
      }
      catch(CodedException ce) {
        if(this.context.getBooleanOption(DbOptions.CaseSensitive, false) && StringUtils.isEqual("404", ErrorFactory.errorCode((ErrorRecord)null, (Throwable)ce))) {
          String msg = ce.getMessage() + "\r\n" + MessageFormatter.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", DriverConfig.productName);
          throw ErrorFactory.wrapWithRecord(ce, new ErrorRecord.Builder()
                  .withSource(ErrorSource.RSB)
                  .withMessage(msg)
                  .withProperty("exception.code", "404")
                  .build());
        }
        throw ce;
      }

      AttributeCollector attributeCollector = new AttributeCollector(null);

      for (ResultRow res : (List<ResultRow>) allResults) {
        String cat = res.getValue("BaseCatalogName");
        String sch = res.getValue("BaseSchemaName");
        String name = res.getValue("ProcedureName");
        String type = res.getValue("ProcedureType");
        // Rows without ProcedureType are reported as "PROCEDURE".
        if (StringUtils.isNullOrEmpty(type)) {
          type = "PROCEDURE";
        }
        String remarks = res.getValue("Description");

        // Case-insensitive client-side filter: with catalog "Main", a row with catalog "main" or
        // with no catalog is kept and a row with "Other" is dropped; the schema check below works
        // the same way.
        boolean isCatalogFound = true;
        if (catalog != null && cat != null && !catalog.equalsIgnoreCase(cat)) {
          isCatalogFound = false;
        }

        boolean isSchemaFound = true;
        if (schema != null && sch != null && !schema.equalsIgnoreCase(sch)) {
          isSchemaFound = false;
        }

        if (isCatalogFound && isSchemaFound) {
          List attributes = attributeCollector.collect(res);

          procedures.add(
                  new SpInfo(
                          toCatalogName(cat),
                          toSchemaName(sch),
                          name,
                          type,
                          remarks,
                          attributes
                  ));
        }
      }

    }

    if (this.delegate != null) {
      SpInfo[] spinfos = this.delegate.getProcedures(catalog, schema, procname);
      if(spinfos != null) {
        for(SpInfo sp : spinfos) {
          procedures.add(sp);
        }
      }
    }

    return (SpInfo[])procedures.toArray(new SpInfo[procedures.size()]);
  }

  @Override
  public SpParameterInfo[]
  getProcedureParameters(String catalog, String schema, String procname)
          throws Exception
  {
    // Unlike getProcedures, script and delegate are not merged: when sys_spparams yields a script
    // its rows are the whole answer, and the delegate is asked only when no script is used.
    String script = null;
    String metaDataSources = this.context.getConnectionProperty("MetadataSources");
    if (StringUtils.isEqual(metaDataSources, "User")) {
      script = null;
    } else {
      script = readSysScript("sys_spparams");
    }

    if (!StringUtils.isNullOrEmpty(script)) {
      Hashtable input = new Hashtable();
      RowFactory.createRow().setValue("description", "Stored procedure listing from sys script.");

      if (procname != null) {
        input.put("ProcedureName", procname);
      }

      if (catalog != null) {
        input.put("CatalogName", catalog);
      }

      if(schema != null) {
        input.put("SchemaName", schema);
      }

      List list = null;
      try {
        list = this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, input, 0, CallType.CALL_TABLE_META);
      }
      catch(CodedException ce) {
        if(this.context.getBooleanOption(DbOptions.CaseSensitive, false) && StringUtils.isEqual("404", ErrorFactory.errorCode((ErrorRecord)null, (Throwable)ce))) {
          String msg = ce.getMessage() + "\r\n" + MessageFormatter.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", DriverConfig.productName);
          throw ErrorFactory.wrapWithRecord(ce, new ErrorRecord.Builder()
                  .withSource(ErrorSource.RSB)
                  .withMessage(msg)
                  .withProperty("exception.code", "404")
                  .build());
        }
        throw ce;
      }

      // One counter runs across the whole result, so ordinals continue across procedures: rows
      // P1.a, P1.b, P2.x get 0, 1 and 2. Rows with an empty ProcedureName are skipped and take no
      // ordinal.
      int ordinal = 0;
      AttributeCollector attributeCollector = new AttributeCollector(null);

      List parameters = new ArrayList();
      for (ResultRow res : (List<ResultRow>) list) {
        String cat = res.getValue("BaseCatalogName");
        String sch = res.getValue("BaseSchemaName");
        String proc = res.getValue("ProcedureName");
        if (!StringUtils.isNullOrEmpty(proc)) {
          String name = res.getValue("ParameterName");
          String paramType = res.getValue("Direction");
          String datatype = res.getValue("DataTypeName");
          String length = res.getValue("ColumnSize");
          // A missing ColumnSize is passed on as the string "2000".
          if (StringUtils.isNullOrEmpty(length)) {
            length = "2000";
          }
          String scale = res.getValue("NumericScale");
          String description = res.getValue("Description");
          // Defaults for missing flags: nullable true, required false, sensitive false.
          boolean isNullable = StringUtils.toBoolean(res.getValue("IsNullable"), true);
          boolean isRequired = StringUtils.toBoolean(res.getValue("IsRequired"), false);
          boolean isSensitive = StringUtils.toBoolean(res.getValue("IsSensitive"), false);

          List attributes = attributeCollector.collect(res);

          parameters.add(
                  DataTypes.createParameter(
                          this.toCatalogName(cat), this.toSchemaName(sch), proc, name,
                          paramType, isNullable, isRequired, isSensitive, datatype,
                          length, scale, description, ordinal++, attributes
                  ));
        }
      }

      return (SpParameterInfo[])parameters.toArray(new SpParameterInfo[parameters.size()]);
    }

    if (this.delegate != null) {
      return this.delegate.getProcedureParameters(catalog, schema, procname);
    }
    return new SpParameterInfo[0];
  }

  @Override
  public SpInfo[] getFunctions(String catalog, String schema, String funcName) throws Exception {
    // Mirrors getProcedures: script rows filtered by catalog and schema, then delegate functions
    // appended; every script row is typed "FUNCTION" regardless of its contents.
    List functions = new ArrayList();
    String script = null;
    String metaDataSources = this.context.getConnectionProperty("MetadataSources");
    if (StringUtils.isEqual(metaDataSources, "User")) {
      script = null;
    } else {
      script = readSysScript("sys_functions");
    }

    if (!StringUtils.isNullOrEmpty(script)) {
      List allResults = null;
      Hashtable meta = new Hashtable();

      if (catalog != null) {
        meta.put("CatalogName", catalog);
      }

      if(schema != null) {
        meta.put("SchemaName", schema);
      }

      if(funcName != null) {
        meta.put("FunctionName", funcName);
      }

      try {
        allResults = this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, meta, 0, CallType.CALL_TABLE_META);
      }
      catch(CodedException ce) {
        if(this.context.getBooleanOption(DbOptions.CaseSensitive, false) && StringUtils.isEqual("404", ErrorFactory.errorCode((ErrorRecord)null, (Throwable)ce))) {
          String msg = ce.getMessage() + "\r\n" + MessageFormatter.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", DriverConfig.productName);
          throw ErrorFactory.wrapWithRecord(ce, new ErrorRecord.Builder()
                  .withSource(ErrorSource.RSB)
                  .withMessage(msg)
                  .withProperty("exception.code", "404")
                  .build());
        }
        throw ce;
      }

      AttributeCollector attributeCollector = new AttributeCollector(null);

      for (ResultRow res : (List<ResultRow>) allResults) {
        String cat = res.getValue("BaseCatalogName");
        String sch = res.getValue("BaseSchemaName");
        String func = res.getValue("FunctionName");
        String description = res.getValue("Description");

        // Same case-insensitive filter as getProcedures; a row with no catalog or schema always
        // passes.
        boolean isCatalogFound = true;
        if (catalog != null && cat != null && !catalog.equalsIgnoreCase(cat)) {
          isCatalogFound = false;
        }

        boolean isSchemaFound = true;
        if (schema != null && sch != null && !schema.equalsIgnoreCase(sch)) {
          isSchemaFound = false;
        }

        if (isCatalogFound && isSchemaFound) {
          List attributes = attributeCollector.collect(res);

          functions.add(
                  new SpInfo(
                          toCatalogName(cat),
                          toSchemaName(sch),
                          func,
                          "FUNCTION",
                          description,
                          attributes
                  ));
        }
      }

    }

    if (this.delegate != null) {
      SpInfo[] spinfos = this.delegate.getFunctions(catalog, schema, funcName);
      if(spinfos != null) {
        for(SpInfo sp : spinfos) {
          functions.add(sp);
        }
      }
    }

    return (SpInfo[])functions.toArray(new SpInfo[functions.size()]);
  }

  @Override
  public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String funcname) throws Exception {
    // Mirrors getProcedureParameters with FunctionName as the key: script rows only when
    // sys_functionparameters is used, otherwise the delegate, otherwise an empty array.
    String script = null;
    String metaDataSources = this.context.getConnectionProperty("MetadataSources");
    if (StringUtils.isEqual(metaDataSources, "User")) {
      script = null;
    } else {
      script = readSysScript("sys_functionparameters");
    }

    if (!StringUtils.isNullOrEmpty(script)) {
      List list = null;
      Hashtable meta = new Hashtable();

      if (catalog != null) {
        meta.put("CatalogName", catalog);
      }

      if(schema != null) {
        meta.put("SchemaName", schema);
      }

      if(funcname != null) {
        meta.put("FunctionName", funcname);
      }

      try {
        list = this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, meta, 0, CallType.CALL_TABLE_META);
      }
      catch(CodedException ce) {
        if(this.context.getBooleanOption(DbOptions.CaseSensitive, false) && StringUtils.isEqual("404", ErrorFactory.errorCode((ErrorRecord)null, (Throwable)ce))) {
          String msg = ce.getMessage() + "\r\n" + MessageFormatter.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", DriverConfig.productName);
          throw ErrorFactory.wrapWithRecord(ce, new ErrorRecord.Builder()
                  .withSource(ErrorSource.RSB)
                  .withMessage(msg)
                  .withProperty("exception.code", "404")
                  .build());
        }
        throw ce;
      }

      // Shared counter as in getProcedureParameters; rows with an empty FunctionName are skipped
      // without consuming an ordinal.
      int ordinal = 0;
      AttributeCollector attributeCollector = new AttributeCollector(null);

      List parameters = new ArrayList();
      for (ResultRow res : (List<ResultRow>) list) {
        String cat = res.getValue("BaseCatalogName");
        String sch = res.getValue("BaseSchemaName");
        String func = res.getValue("FunctionName");
        if (!StringUtils.isNullOrEmpty(func)) {
          String name = res.getValue("ParameterName");
          String paramType = res.getValue("Direction");
          String datatype = res.getValue("DataTypeName");
          String length = res.getValue("ColumnSize");

          if (StringUtils.isNullOrEmpty(length)) {
            length = "2000";
          }

          String scale = res.getValue("NumericScale");
          String description = res.getValue("Description");
          boolean isNullable = StringUtils.toBoolean(res.getValue("IsNullable"), true);
          boolean isRequired = StringUtils.toBoolean(res.getValue("IsRequired"), false);
          boolean isSensitive = StringUtils.toBoolean(res.getValue("IsSensitive"), false);
          List attributes = attributeCollector.collect(res);
          parameters.add(
                  DataTypes.createParameter(
                          toCatalogName(cat), toSchemaName(sch), func, name, paramType,
                          isNullable, isRequired, isSensitive, datatype,
                          length, scale, description, ordinal++, attributes
                  ));
        }
      }

      return (SpParameterInfo[])parameters.toArray(new SpParameterInfo[parameters.size()]);
    }

    if (this.delegate != null) {
      return this.delegate.getFunctionParameters(catalog, schema, funcname);
    }
    return new SpParameterInfo[0];
  }

  @Override
  public IResultSet executeQuery(IDataStatement stmt, QueryParameterCollection params, int fetchOptions) throws Exception {
    // Routes a statement: DDL goes to the sys_tables helpers, everything else to sys_data.rsd or
    // sys_call.rsd through the base executeScript, and any null result falls through to the
    // delegate at the end.
    IResultSet result = null;
    SqlParser parsedQuery = null;
    Hashtable args = null;
    SQLQuery query = stmt.getQuery();
    parsedQuery = query.getQuery();

    // Parameters are bound into the parsed query only when the fetch options are not prefetchable
    // and logging is disabled; otherwise the parsed query keeps its placeholders at this point.
    if(!FetchPolicy.isPrefetchable(fetchOptions) && !this.context.isLoggingEnabled() ) {
      TableSupport.bindParameters(
              parsedQuery,
              params,
              this.context.getTimeFormats()
      );
    }

    // Each DDL helper returns null when the sys_tables script is absent, which hands the statement
    // to the delegate below.
    if (parsedQuery.getCreateTable() != null) {
      result = createTable(query);
    } else if (parsedQuery.getDrop() != null) {
      result = dropTable(query);
    } else if (parsedQuery.getAlterTable() != null) {
      result = alterTable(query);
    } else {
      int commandType = query.getCommandType();
      String table = getTargetName(query, commandType);

      // The deleted-table prefix is stripped so the script's Table argument and the error messages
      // use the plain table name.
      if (SqlUtilities.isDeletedTable(table)) {
        table = DataTypes.stripDeletedPrefix(table);
      }

      // Only command type 1 without a stored-procedure call counts as a select and uses
      // sys_data.rsd; procedure calls and all other command types use sys_call.rsd. Both paths are
      // under the context location.
      boolean isSelect = commandType == 1 && !parsedQuery.IsStoredProcedure();
      String scriptName = null;
      if (isSelect) {
        scriptName = StringUtils.combinePath(this.context.getLocation(), "sys_data.rsd");
      } else {
        scriptName = StringUtils.combinePath(this.context.getLocation(), "sys_call.rsd");
      }

      // Pass-through queries get an empty argument table and skip validation and the capability
      // step entirely.
      boolean isPassThrough = TableSupport.supportsUnparsedQuery(this.context, query);

      if (isPassThrough) {
        args = new Hashtable();
      } else {
        // In this branch scriptName is always sys_call.rsd, because stored procedures and command
        // type 4 never qualify as selects.
        if (query.getCommandType() == 4 || parsedQuery.IsStoredProcedure()) {
          ProcedureParameterList inputParams = null;
          // Input parameters are available only when the statement wraps a ProcedureQuery;
          // otherwise null is handed to getProcedureArguments.
          if (stmt instanceof StatementWrapper) {
            BaseStatement bs = ((StatementWrapper)stmt).getInnerStatement();
            if (bs != null && bs instanceof ProcedureQuery) {
              inputParams = ((ProcedureQuery)bs).getInputParameters();
            }
          }

          // With ValidateStoredProcedureParameters on (the default) a missing call script means
          // the named procedure is rejected before any argument is built.
          if (this.context.getBooleanSetting("ValidateStoredProcedureParameters", true) && getQueryContext().findScript(scriptName, 7) == null) {
            throw ErrorFactory.createError(ErrorSource.RSB, "<{0}> is not a valid stored procedure.", new Object[] { table });
          }

          args = getProcedureArguments(query, params, inputParams);
        } else {
          // Table queries require a definition for the chosen script, otherwise the table name is
          // reported as invalid.
          if(getQueryContext().findDefinition(scriptName) == null) {
            throw ErrorFactory.createError(ErrorSource.RSB, "<{0}> is not a valid table.", new Object[] { table });
          }

          // Only when the RequiresInputArgs option is on are values from the query and parameters
          // extracted into the argument table.
          boolean requiresInputArgs = this.context.getBooleanOption(DbOptions.RequiresInputArgs, false);
          if (requiresInputArgs) {
            args = new StatementValueCollector(this.context).extractValues(query, params);
          } else {
            args = new Hashtable();
          } 

          // the statement method is read from the data script once and reused afterwards
          if (this.statementMethod == -1) {
            ScriptStore ctx = getQueryContext();
            ScriptResource definition = ctx.findScript(scriptName, 7);
            ScriptFile scriptFile = ctx.loadScript(definition);
            // statementMethod is set only when the script file and its header definition both
            // exist; otherwise it stays -1, no capabilities are applied this time, and the next
            // call tries again.
            if (scriptFile != null && scriptFile.header.getDefinition() != null) {
              ResultRow scriptRow = RowFactory.createRow();
              // The methods value is stored in a fresh row under "rsb:methods" and read back
              // before being parsed by getCapabilities.
              scriptRow.setValue("rsb:methods", scriptFile.header.getDefinition().methods);
              this.statementMethod = getCapabilities(scriptRow.getValue("rsb:methods"));
              applyCapabilities(query.getQuery(), this.statementMethod);
            } 
          } else {
            applyCapabilities(query.getQuery(), this.statementMethod);
          }
        }
      }
      // The script always receives the resolved table name under Table, added after any extracted
      // values so it overrides a value of the same key.
      if (args != null) {
        args.put("Table", table);
      }

      result = super.executeScript(stmt, query, params, fetchOptions, scriptName, args);
    }

    // Reached with a null result for DDL without sys_tables, or when the script run produced no
    // result.
    if (result == null && this.delegate != null) {
      result = this.delegate.executeQuery(stmt, params, fetchOptions);
    }
    return result;
  }

  @Override
  public void testConnection() throws Exception {
    // The delegate is tested first and its failure stops the method; a successful delegate test
    // does not skip the script-side test that follows.
    if (this.delegate != null) {
      this.delegate.testConnection();
    }

    // A handler class configured under TestConnectionOp takes precedence over sys_connect; it is
    // instantiated and executed through a fresh plan.
    Class clazz = (Class)this.context.getOptionValue(DbOptions.TestConnectionOp);
    FeedSource handler = null != clazz ? (FeedSource)StringUtils.newInstance(clazz) : null;

    if (null != handler) {
      getQueryContext().createPlan(null, null).execute(handler);
    } else {
      String script = readSysScript("sys_connect");

      if (!StringUtils.isNullOrEmpty(script)) {
        this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, (Hashtable)null, 0, CallType.CALL_CONNECT);
      } else {
        // Neither a handler nor sys_connect exists, so testing is reported unsupported with
        // exception code 600.
        ErrorRecord qera = new ErrorRecord.Builder()
                .withSource(ErrorSource.RSB)
                .withMessage(MessageFormatter.langDictionary, "This provider does not support testing connections.")
                .withProperty("exception.code", "600")
                .build();
        throw ErrorFactory.createErrorFromRecord(qera);
      }
    }
  }

  @Override
  public void connect() throws Exception {
    // The delegate connects first; a failure there throws before any script runs.
    if (this.delegate != null) {
      this.delegate.connect();
    }
    boolean usePooling = this.context.getBooleanOption(DbOptions.UseConnectionPooling, false);
    if (usePooling) {
      // Under connection pooling, sys_connect.rsd is found by file existence under the location or
      // in the script store rather than through readSysScript, and queryMeta receives the combined
      // path.
      String connectScript = "sys_connect.rsd";
      if(StringUtils.pathExists(StringUtils.combinePath(this.context.getLocation(), connectScript)) || getScriptStore().exists(connectScript)) {
        this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, StringUtils.combinePath(context.getLocation(), connectScript), (Hashtable)null, 0, CallType.CALL_CONNECT);
      }
    }
    // OnStart schema generation covers every listed table and view via
    // createSchemasForTables(null, null), using the same guard flag and lock handling as the OnUse
    // path in getColumns.
    if (!this.schemaGenerating)
    {
      boolean bSchemaSessionStarted = false;
      try {
        this.schemaGenerating = true;
        String schemaGen = this.context.getConnectionProperty("GenerateSchemaFiles");
        boolean ignoreSetting = this.context.getBooleanSetting("_ignore_generateschemafiles", false);
        
        if (StringUtils.matchesIgnoreCase(SCHEMA_ON_START, schemaGen) && !ignoreSetting) {
          
          if (this.getSyncRoot().getLock() != null) {
            this.getSyncRoot().lock();
            bSchemaSessionStarted = true;
          } 
          
          this.createSchemasForTables((String)null, (String)null);
        } 
      } finally {
        if (bSchemaSessionStarted) {
          this.getSyncRoot().unlock();
        }
        this.schemaGenerating = false;
      } 
    } 
  }
  @Override
  public void disconnect() throws Exception {
    // The delegate disconnects first and its errors propagate, skipping the script; errors from
    // sys_disconnect are only logged, so disconnect never fails because of the script.
    if (this.delegate != null) {
      this.delegate.disconnect();
    }

    try{
      String script = readSysScript("sys_disconnect");

      if(!StringUtils.isNullOrEmpty(script)) {
        this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, new Hashtable(), 0, CallType.CALL_DISCONNECT);
      }
    }
    catch(Exception ex) {
      this.context.logMessage(0, LogTag.infoConnect, NumericCodeException.formatException(ex));
    }
  }

  @Override
  protected IResultSet executeScript(IDataStatement stmt, SQLQuery query, QueryParameterCollection params, int fetchOptions, String table, Hashtable input)
          throws Exception
  {
    return super.executeScript(stmt, query, params, fetchOptions, table, input);
  }

  /**
   * Turns script rows into ColumnInfo entries: visible columns first in row order with ordinals
   * from 0, then hidden columns appended with ordinals continuing after the last visible one. The
   * input list is consumed: every slot is set to null as it is read, so callers must not reuse it.
   */
  public ColumnInfo[] buildColumnInfos(String table, List<ResultRow> list, boolean returnHiddenColumns) throws CodedException {
    List iVisible = new ArrayList();
    List iHidden = new ArrayList();
    int visibleOrdinal = 0;

    boolean bMultSchemas = this.context.getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
    boolean bMultCatalogs = this.context.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
    boolean normalizeschema = this.context.getBooleanSetting("Normalizeschema", false);

    // These carry over between rows: once a row overrides the catalog or schema, later rows
    // lacking those values keep the overridden value rather than returning to the connection
    // default.
    String tableCatalog = this.context.getCatalogName();
    String tableSchema = this.context.getSchemaName();

    boolean caseSafe = this.context.isUpperCaseIdentifiers();

    // columnNames must be filled before the collector is built, since the collector is given the
    // array itself.
    initColumnNames();
    AttributeCollector attributeCollector = new AttributeCollector(columnNames);

    DataTypeMapper dataTypeMapper = this.context.getDataTypeMapper();

    for (int i = 0; i < list.size(); i++) {
      ResultRow res = list.get(i);
      list.set(i, null);

      // SystemDataType is the fallback type name when DataTypeName is missing or empty.
      String rsbDataType = res.getValue("DataTypeName");
      if (StringUtils.isNullOrEmpty(rsbDataType)) {
        rsbDataType = res.getValue("SystemDataType");
      }

      String relationship = res.getValue("References");
      boolean isFK = !StringUtils.isNullOrEmpty(relationship);
      boolean pk = StringUtils.toBoolean(res.getValue("IsKey"), false);
      boolean readOnly = StringUtils.toBoolean(res.getValue("IsReadOnly"), false);
      boolean dbGenerated = StringUtils.toBoolean(res.getValue("IsDBGenerated"), false);
      boolean autoIncrement = StringUtils.toBoolean(res.getValue("IsAutoIncrement"), false);

      // Scale is taken from the first non-null of NumericScale, decimal_digits and scale;
      // precision likewise from NumericPrecision, then precision.
      String scale = res.getValue("NumericScale");
      if(scale == null)
        scale = res.getValue("NumericScale");

      if(scale == null)
        scale = res.getValue("decimal_digits");      

      if (scale == null) {
        scale = res.getValue("scale");
      }

      String precisionStr = res.getValue("NumericPrecision");
      if(precisionStr == null)
        precisionStr = res.getValue("precision");

      int retDataType = 0;
      int retColumnSize = 0;
      int retPrecision = 0;
      int retScale = 0;

      String dataType = toJdbcTypeName(rsbDataType);

      String columnSizeStr = res.getValue("ColumnSize");

      // "longvarchar" always uses maxLongVarCharSize; otherwise a missing or unparseable
      // ColumnSize becomes -1, while "255" becomes 255.
      int columnSize = StringUtils.isEqual("longvarchar", rsbDataType) ? maxLongVarCharSize : columnSizeStr == null ? -1 : StringUtils.toInt(columnSizeStr, -1);
      // Type names that toJdbcTypeName does not know are resolved by their local type code but
      // exposed as "string" with precision and scale 0; the mapper's column size is kept. Mapper
      // failures are wrapped as RSB errors.
      if (dataType == null) {
        int localType = DataTypes.getTypeCode(rsbDataType);
        ResultDataType type;
        try  {
          type = dataTypeMapper.resolveType(localType, Integer.valueOf(columnSize), precisionStr, scale, pk || isFK);
        }
        catch (Exception ex) {
          throw ErrorFactory.wrapError(ex, ErrorSource.RSB);
        }

        dataType = "string";
        retColumnSize = dataTypeMapper.getColumnSize(localType, type.ColumnSize, type.Scale, dataType, pk || isFK);
        retPrecision = 0;
        retScale = 0;
        // unknown types are exposed as VARCHAR
        retDataType = 12;
      } else {
        // Known types take column size, precision and scale straight from the mapper; key and
        // foreign-key columns are flagged to it in both branches.
        retDataType = DataTypes.getTypeCode(dataType);
        ResultDataType type;
        try {
          type = dataTypeMapper.resolveType(retDataType, Integer.valueOf(columnSize), precisionStr, scale, pk || isFK);
        }
        catch (Exception ex) {
          throw ErrorFactory.wrapError(ex, ErrorSource.RSB);
        }
        retColumnSize = type.ColumnSize;
        retPrecision = type.Precision;
        retScale = type.Scale;
      }

      // IsNullable is looked up before is_nullable; when both are missing, key columns default to
      // not nullable and other columns to nullable.
      String isNullableStr = res.getValue("IsNullable");
      if(isNullableStr == null)
        isNullableStr = res.getValue("is_nullable");

      boolean isNullable = StringUtils.toBoolean(isNullableStr, !pk);

      // When IsOwnedByDB is missing, it defaults to true only for read-only key columns.
      boolean isOwnedByDb = StringUtils.toBoolean(res.getValue("IsOwnedByDB"), pk && readOnly);
      boolean isHidden = StringUtils.toBoolean(res.getValue("IsHidden"), false);

      // With the Normalizeschema setting on, a row whose Normalized value is non-empty and parses
      // as false is treated as hidden, for example Normalized="false".
      if(!isHidden && normalizeschema){
        String normalized = res.getValue("Normalized");
        if(!StringUtils.isNullOrEmpty(normalized) && !StringUtils.toBoolean(normalized, true)) {
          isHidden = true;
        }
      }

      // Hidden columns dropped here take no ordinal, and their catalog and schema values do not
      // update the carried-over values below.
      if (!returnHiddenColumns && isHidden) {
        continue;
      }

      if (bMultCatalogs || bMultSchemas) {
        if (res.getValue("BaseCatalogName") != null) {
          tableCatalog = res.getValue("BaseCatalogName");
        }

        if (bMultSchemas && res.getValue("BaseSchemaName") != null) {
          tableSchema = res.getValue("BaseSchemaName");
        }
      }

      String tbl_catalog = res.getValue("TableName");
      if(tbl_catalog == null)
        tbl_catalog = table;

      String col_catalog = res.getValue("ColumnName");
      // With upper-case identifiers, catalog, schema, table and column names are upper-cased;
      // because catalog and schema carry over, they stay upper-cased for later rows.
      if (caseSafe) {
        if(tableCatalog != null)
          tableCatalog = tableCatalog.toUpperCase();

        if(tableSchema != null)
          tableSchema = tableSchema.toUpperCase();

        if(tbl_catalog != null)
          tbl_catalog = tbl_catalog.toUpperCase();

        if(col_catalog != null)
          col_catalog = col_catalog.toUpperCase();
      }
      // Hidden columns are built with ordinal 0 here and renumbered when appended after the
      // visible ones.
      int ordinal;
      if (isHidden) {
        ordinal = 0;
      } else {
        ordinal = visibleOrdinal++;
      }

      int typeCode = DataTypes.getJdbcType(dataType);

      String description = res.getValue("Description");
      List attributes = attributeCollector.collect(res);

      if (isHidden) {
        iHidden.add(
                new ColumnInfo(
                        0,
                        tableCatalog,
                        tableSchema,
                        tbl_catalog,
                        col_catalog,
                        retDataType,
                        typeCode,
                        retColumnSize,
                        retPrecision,
                        retScale,
                        dbGenerated,
                        isOwnedByDb,
                        isHidden,
                        isNullable,
                        readOnly,
                        pk,
                        autoIncrement,
                        description,
                        relationship,
                        attributes
                ));

        continue;
      }
      iVisible.add(
              new ColumnInfo(
                      ordinal++,
                      tableCatalog,
                      tableSchema,
                      tbl_catalog,
                      col_catalog,
                      retDataType,
                      typeCode,
                      retColumnSize,
                      retPrecision,
                      retScale,
                      dbGenerated,
                      isOwnedByDb,
                      isHidden,
                      isNullable,
                      readOnly,
                      pk,
                      autoIncrement,
                      description,
                      relationship,
                      attributes
              ));
    }

    // Hidden columns are copied with ordinals continuing from the visible count. For example
    // visible V1, hidden H1, visible V2 produce V1=0, V2=1, H1=2.
    for(ColumnInfo hidden : (List<ColumnInfo>)iHidden) {
      iVisible.add(
              ColumnInfo.createFrom(
                      hidden,
                      visibleOrdinal++,
                      hidden.getCatalogName(),
                      hidden.getSchemaName(),
                      hidden.getTableName(),
                      hidden.getTableAlias(),
                      hidden.getColumnName(),
                      hidden.getColumnAlias(),
                      hidden.getDataType(),
                      hidden.getBinaryDataType(),
                      hidden.getColumnSize(),
                      hidden.getPrecision(),
                      hidden.getScale(),
                      hidden.getIsDbGenerated(),
                      hidden.getIsOwnedByDB(),
                      hidden.getIsHidden(),
                      hidden.getIsNullable(),
                      hidden.getIsReadonly(),
                      hidden.getIsKey(),
                      hidden.getIsAutoIncrement(),
                      hidden.getDescription(),
                      hidden.getReference()
              ));
    }

    return (ColumnInfo[])iVisible.toArray(new ColumnInfo[iVisible.size()]);
  }

  /**
   * Returns null only when sys_tablecolumns is missing, which is what makes getColumns consult the
   * delegate; with SkipMetadataQuery on the script is not run and an empty, non-null array is
   * returned, so the delegate is not asked.
   */
  private ColumnInfo[] getColumnsFromScript(String catalog, String schema, String table) throws Exception {
    List list = new ArrayList();
    String script = readSysScript("sys_tablecolumns");

    if (!StringUtils.isNullOrEmpty(script)) {
      Hashtable input = new Hashtable();

      if (table != null) {
        input.put("TableName", table);
      }

      if (catalog != null) {
        input.put("CatalogName", catalog);
      }

      if(schema != null) {
        input.put("SchemaName", schema);
      }

      if ( list.size() == 0 && !this.context.getBooleanSetting("SkipMetadataQuery", false) ) {
        try{
          list = this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, input, 0, CallType.CALL_TABLE_META);
        }
        catch(CodedException ce) {
          if(this.context.getBooleanOption(DbOptions.CaseSensitive, false) && StringUtils.isEqual("404", ErrorFactory.errorCode((ErrorRecord)null, (Throwable)ce))) {
            String msg = ce.getMessage() + "\r\n" + MessageFormatter.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", DriverConfig.productName);
            throw ErrorFactory.wrapWithRecord(ce, new ErrorRecord.Builder()
                    .withSource(ErrorSource.RSB)
                    .withMessage(msg)
                    .withProperty("exception.code", "404")
                    .build());
          }
          throw ce;
        }
      }

      // Hidden columns are always requested, so getColumns reports them after the visible ones.
      return buildColumnInfos(table, list, true);
    }
    return null;
  }

  /**
   * Returns null only when sys_tables is missing; any other outcome, even zero rows, is a non-null
   * array that getTables returns as is.
   */
  private TableInfo[]
  getTablesFromScript(String catalog, String schema, String table, String[] type) throws Exception
  {
    String script = readSysScript("sys_tables");

    if (!StringUtils.isNullOrEmpty(script)) {
      Hashtable guiInputs = new Hashtable();
      if (catalog != null) {
        guiInputs.put("CatalogName", catalog);
      }

      if(schema != null) {
        guiInputs.put("SchemaName", schema);
      }

      if(table != null) {
        guiInputs.put("TableName", table);
      }

      if(type != null) {
        // The requested table types are passed to the script as a List built from the array.
        guiInputs.put("TableType", Arrays.asList(type));
      }

      List list = null;
      List tables = new ArrayList();
      if (list == null || list.size() < 1) {
        try {
          list = this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, script, guiInputs, 0, CallType.CALL_TABLE_META);
        }
        catch(CodedException ce) {
          if(this.context.getBooleanOption(DbOptions.CaseSensitive, false) && StringUtils.isEqual("404", ErrorFactory.errorCode((ErrorRecord)null, (Throwable)ce))) {
            String msg = ce.getMessage() + "\r\n" + MessageFormatter.format("Hint: {0} identifiers are case-sensitive. Please make sure that the catalog, schema, table and procedure names are spelled in the correct case.", DriverConfig.productName);
            throw ErrorFactory.wrapWithRecord(ce, new ErrorRecord.Builder()
                    .withSource(ErrorSource.RSB)
                    .withMessage(msg)
                    .withProperty("exception.code", "404")
                    .build());
          }
          throw ce;
        }
      }

      Hashtable deletedTables = new Hashtable();

      // Table names listed in the ReplicationSkipGetDeleted option are stored lower-cased and
      // later looked up by the normalized table name to force SupportGetDeleted off.
      String[] dTables = this.context.getStringArrayOption(DbOptions.ReplicationSkipGetDeleted);
      for(String s: dTables) {
        deletedTables.put(s.toLowerCase(), true);
      }

      AttributeCollector attributeCollector = new AttributeCollector(null);
      for (ResultRow res : (List<ResultRow>) list) {
        String tableType = res.getValue("TableType");
        // With a type filter, rows lacking a TableType are dropped and others are kept only when
        // StringUtils.contains finds their type among the requested ones; without a filter every
        // row passes to the catalog and schema checks.
        if (type == null || (!StringUtils.isNullOrEmpty(tableType) && StringUtils.contains(type, tableType))) {
          String cat = res.getValue("BaseCatalogName");
          String sch = res.getValue("BaseSchemaName");
          String tbl = res.getValue("TableName");
          String remarks = res.getValue("Description");
          boolean hidden = StringUtils.toBoolean(res.getValue("IsHidden"), false);

          boolean isCatalogFound = true;
          if (catalog != null && cat != null && !catalog.equalsIgnoreCase(cat)) {
            isCatalogFound = false;
          }

          boolean isSchemaFound = true;
          if (schema != null && sch != null && !schema.equalsIgnoreCase(sch)) {
            isSchemaFound = false;
          }

          if (isCatalogFound && isSchemaFound) {
            // SupportGetDeleted defaults to true and is written back into the row before the
            // attributes are collected, so the collected attributes carry the adjusted value.
            boolean flag = StringUtils.toBoolean(res.getValue("SupportGetDeleted"), true);
            if (flag && deletedTables.containsKey(StringUtils.normalizeKey(tbl))) {
              flag = false;
            }

            res.setValue("SupportGetDeleted", flag ? "true" : "false");

            List attributes = attributeCollector.collect(res);
            tables.add(
                    new TableInfo(
                            this.toCatalogName(cat),
                            this.toSchemaName(sch),
                            tbl,
                            tableType,
                            null,
                            remarks,
                            hidden,
                            attributes
                    ));
          }
        }
      }
      return (TableInfo[])tables.toArray(new TableInfo[tables.size()]);
    }

    return null;
  }

  /**
   * Returns null when sys_tables is missing so executeQuery falls back to the delegate; otherwise
   * the script receives the table name, the original query text and the column definition lists.
   */
  private IResultSet createTable(SQLQuery query) throws Exception {
    SqlParser parsedQuery = query.getQuery();
    String script = readSysScript("sys_tables");

    if (StringUtils.isNullOrEmpty(script)) {
      return null;
    }

    SqlCreateTableStatement create = parsedQuery.getCreateTable();
    Hashtable input = new Hashtable();
    input.put("table", create.getTableName());
    input.put("query", parsedQuery.getOriginal());
    putColumnDefinitions(input, create.getColumnDefinitions(), false);

    boolean bCounselor = false;
    // When operation 1 is allowed by the context, the method-support and existence checks below
    // are skipped and the script is run directly.
    if (this.context.isOperationAllowed(1)) {
      bCounselor = true;
    }

    if (!bCounselor) {
      // The first row of the script's info must list a "post" method (case-insensitive); otherwise
      // CREATE TABLE is rejected before the table list is checked.
      List list = this.queryRows(script, true);
      ResultRow methods = (ResultRow)list.get(0);
      String meth = methods.getValue("info:methods");
      if (meth == null || !meth.toLowerCase().contains("post")) {
        throw ErrorFactory.createError(ErrorSource.RSB, "The query cannot be executed: [CREATE TABLE] is not supported.");
      }

      // An existing table yields an empty, column-less result under IF NOT EXISTS and an error
      // otherwise.
      if (this.context.getTableList((String)null, (String)null, create.getTableName()).size() > 0) {
        if (create.getCreateIfNotExists()) {
          EmptyResultFactory factory = new EmptyResultFactory(this.context, null);
          return factory.setColumns(new ColumnInfo[0], new Vector<Vector>()).build();
        }
        throw ErrorFactory.createError(ErrorSource.RSB, "The table [{0}] already exists.", new Object[] { create.getTableName() });
      }
    }

    // The script runs against a temporary wrapped statement that is closed in finally even when
    // the script throws; success is reported as 0 rows affected.
    IDataStatement subStmt = new StatementWrapper(this.context, new SQLQuery(parsedQuery, 1, null, null));
    try {
      this.queryMeta(subStmt, subStmt.getQuery(), (QueryParameterCollection)null, 0, script, input, 1, CallType.CALL_TABLE_DATA);
      EmptyResultFactory factory = new EmptyResultFactory(this.context, null);
      return factory.setRowsAffected(0).build();
    }
    finally {
      subStmt.close();
    }
  }

  /**
   * Same flow as createTable, but the script must list a "delete" method and operation 4 bypasses
   * the checks.
   */
  private IResultSet dropTable(SQLQuery query) throws Exception {
    SqlParser parsedQuery = query.getQuery();
    String script = readSysScript("sys_tables");

    if (StringUtils.isNullOrEmpty(script)) {
      return null;
    }

    SqlDropStatement drop = parsedQuery.getDrop();
    Hashtable input = new Hashtable();
    input.put("table", drop.getTableName());
    input.put("query", parsedQuery.getOriginal());

    boolean bCounselor = false;
    if (this.context.isOperationAllowed(4)) {
      bCounselor = true;
    }

    if (!bCounselor) {
      List list = this.queryRows(script, true);
      ResultRow methods = (ResultRow)list.get(0);
      String meth = methods.getValue("info:methods");
      if (meth == null || !meth.toLowerCase().contains("delete")) {
        throw ErrorFactory.createError(ErrorSource.RSB, "The query cannot be executed: [DROP TABLE] is not supported.");
      }

      SqlTable name = drop.getTable();
      // A missing table yields -1 rows affected under IF EXISTS and an error otherwise.
      if (this.context.getTableList(name.getCatalog(), name.getSchema(), name.getName()).size() <= 0) {
        if (drop.getDropIfExist()) {
          EmptyResultFactory factory = new EmptyResultFactory(this.context, null);
          return factory.setRowsAffected(-1).build();
        }
        throw ErrorFactory.createError(ErrorSource.RSB, "The table [{0}] does not exist.", new Object[] { drop.getTableName() });
      }
    }

    IDataStatement subStmt = new StatementWrapper(this.context, new SQLQuery(parsedQuery, 1, null, null));
    try {
      this.queryMeta(subStmt, subStmt.getQuery(), (QueryParameterCollection)null, 0, script, input, 3, CallType.CALL_TABLE_DATA);
      EmptyResultFactory factory = new EmptyResultFactory(this.context, null);
      return factory.setRowsAffected(0).build();
    }
    finally {
      subStmt.close();
    }
  }

  private IResultSet alterTable(SQLQuery query) throws Exception {
    SqlParser parsedQuery = query.getQuery();
    // Unlike the other DDL helpers, script presence is checked by file existence under the
    // location or in the script store, and the file name itself is passed to queryRows and
    // queryMeta.
    String script = "sys_tables.rsd";
    String scriptPath = StringUtils.combinePath(this.context.getLocation(), script);
    if (!StringUtils.fileExists(new File(scriptPath)) && !getScriptStore().exists(script)) {
      return null;
    }

    SqlAlterTableStatement alter = parsedQuery.getAlterTable();
    Hashtable input = new Hashtable();
    input.put("table", alter.getTableName());
    input.put("query", parsedQuery.getOriginal());
    AlterTableAction action = alter.getAlterTableAction();
    // The alter option is passed as text; any other option leaves alteroption unset while the
    // script still runs.
    switch (action.getAlterOption()) {
      case ADD_COLUMN:
        input.put("alteroption", "ADD COLUMN");
        break;

      case ALTER_COLUMN:
        input.put("alteroption", "ALTER COLUMN");
        break;

      case DROP_COLUMN:
        input.put("alteroption", "DROP COLUMN");
        break;

      default:
        break;
    }

    // The column definitions are sent for every alter option; the flag is true only for DROP
    // COLUMN.
    putColumnDefinitions(input, action.getColumnDefinitions(), (action.getAlterOption() == SqlAlterOptions.DROP_COLUMN));

    boolean bCounselor = false;
    if (this.context.isOperationAllowed(2)) {
      bCounselor = true;
    }

    // Requires a "merge" method in the script's info unless operation 2 is allowed; a missing
    // table returns an empty result under IF EXISTS.
    if (!bCounselor) {
      List list = this.queryRows(script, true);
      ResultRow methods = (ResultRow)list.get(0);
      String meth = methods.getValue("info:methods");
      if (meth == null || !meth.toLowerCase().contains("merge")) {
        throw ErrorFactory.createError(ErrorSource.RSB, "The query cannot be executed: [ALTER TABLE] is not supported.");
      }

      SqlTable name = alter.getTable();
      if (this.context.getTableList(name.getCatalog(), name.getSchema(), name.getName()).size() <= 0) {
        if (alter.hasIfExists()) {
          EmptyResultFactory factory = new EmptyResultFactory(this.context, null);
          return factory.setColumns(new ColumnInfo[0], new Vector<Vector>()).build();
        }
        throw ErrorFactory.createError(ErrorSource.RSB, "The table [{0}] does not exist.", new Object[] { alter.getTableName() });
      }
    }

    IDataStatement subStmt = new StatementWrapper(this.context, new SQLQuery(parsedQuery, 1, null, null));
    try {
      this.queryMeta(subStmt, subStmt.getQuery(), (QueryParameterCollection)null, 0, script, input, 2, CallType.CALL_TABLE_DATA);
      EmptyResultFactory factory = new EmptyResultFactory(this.context, null);
      return factory.setRowsAffected(0).build();
    }
    finally {
      subStmt.close();
    }
  }

  /**
   * Sends the definitions as parallel lists, so index i in every list describes column i; key and
   * nullable flags become "true"/"false" strings. For example (id key, name) gives columnname [id,
   * name] and iskey ["true", "false"]. A null collection adds no keys.
   */
  private static void putColumnDefinitions(Hashtable input, SqlCollection<SqlColumnDefinition> columnDefinitions, boolean skipDatatypes) throws CodedException {
    if (columnDefinitions != null) {
      ArrayList columnNames = new ArrayList();
      ArrayList dataTypes = new ArrayList();
      ArrayList providerDataTypes = new ArrayList();
      ArrayList isKeys = new ArrayList();
      ArrayList columnSizes = new ArrayList();
      ArrayList scales = new ArrayList();
      ArrayList isNullable = new ArrayList();
      ArrayList defaultValues = new ArrayList();
      ArrayList autoIncrements = new ArrayList();
      for (SqlColumnDefinition def : columnDefinitions) {
        columnNames.add(def.ColumnName);
        dataTypes.add(def.DataType);
        providerDataTypes.add(def.ProviderDataType);
        isKeys.add(def.IsKey ? "true" : "false");
        columnSizes.add(def.ColumnSize);
        scales.add(def.Scale);
        isNullable.add(def.IsNullable ? "true" : "false");
        defaultValues.add(def.DefaultValue);
        autoIncrements.add(def.AutoIncrement);
      }
      input.put("columnname", columnNames);
      input.put("datatype", dataTypes);
      input.put("rsbdatatype", providerDataTypes);
      input.put("iskey", isKeys);
      input.put("columnsize", columnSizes);
      input.put("scale", scales);
      input.put("isnullable", isNullable);
      input.put("columndefault", defaultValues);
      input.put("autoincrement", autoIncrements);
    }
  }

  /**
   * Builds a flat list alternating name and value for each non-null value in the row. For example
   * A="1", B=null, C="x" gives [A, "1", C, "x"].
   */
  private static List<String> collectNonNullAttributes(ResultRow result) throws CodedException
  {
    String[] names = result.getNames();
    List list = new ArrayList();

    for(String name : names) {
      Object value = result.getValue(name, 0);
      if(null != value) {
        list.add(name);
        list.add(result.getValue(name, 0));
      }
    }

    return list;
  }

  /**
   * An empty list means a view; a single method without a comma must be GET. A comma list is
   * split, upper-cased and must contain GET: "GET,POST" gives ST_TABLE, while "POST" or "PUT,POST"
   * throws.
   */
  private static StatementType getStatementType(String methods) throws CodedException {
    if (StringUtils.isNullOrEmpty(methods)) {
      return StatementType.ST_VIEW;
    }

    if (!methods.contains(",")) {
      if (methods.equalsIgnoreCase("GET")) {
        return StatementType.ST_VIEW;
      }
      throw ErrorFactory.createError(ErrorSource.RSB, "Invalid method {0} found in the script.", new Object[] { methods });
    }

    Vector list = new Vector();
    String[] tokens = StringUtils.split(methods, true, ", ");
    for (String token : tokens) {
      list.add(token.toUpperCase());
    }

    if (list.contains("GET")) {
      return (list.size() > 1) ? StatementType.ST_TABLE : StatementType.ST_VIEW;
    }

    throw ErrorFactory.createError(ErrorSource.RSB, "Invalid method {0} found in the script.", new Object[] { methods });
  }

  /**
   * Returns null for null, "" when there is no dot, and otherwise the text from the last dot
   * including the dot, so "a.b.RSD" gives ".RSD"; the lower-case variant below turns that into
   * ".rsd".
   */
  private static String getExtension(String filename) {
    if (filename == null) {
      return null;
    }
    int index = filename.lastIndexOf('.');
    if (index == -1) {
      return "";
    }
    return filename.substring(index, filename.length());
  }

  private static String getLowerCaseExtension(String filename) {
    String result = null;
    String extension = getExtension(filename);
    if (extension != null) {
      result = extension.toLowerCase();
    } else {
      result = extension;
    } 
    return result;
  }
  /**
   * Fills the shared static array on first use only; later calls keep the existing array.
   */
  private static void initColumnNames() {
    if (columnNames == null)
      columnNames = new String[] { "IsKey", "IsReadOnly", "IsDBGenerated", "IsAutoIncrement", "NumericScale", "ColumnSize", "IsNullable", "TableName", "IsOwnedByDB", "IsHidden", "ColumnName", "BaseCatalogName", "BaseSchemaName", "Description", "References", "DataTypeName", "decimal_digits", "scale" }; 
  }
  /**
   * Generates a schema script file for one table unless its script source is already
   * FROM_SCRIPTINFO; a failure of that check is ignored and generation goes ahead. The file name
   * is the table name plus ".rsd" under the location, created if missing, and script failures are
   * logged, not thrown.
   */
  private void runCreateSchema(String catalog, String schema, String table)
          throws CodedException
  {
    this.context.logMessage(2048, LogTag.infoConnect, "CREATE SCHEMA");

    String scriptName = "CreateSchema";
    String filename = table + ".rsd";
    try {
      ScriptSourceType sst = DataTypes.getScriptSource(context.getLocation(), this.getScriptStore(), table);
      if (sst == ScriptSourceType.FROM_SCRIPTINFO) {
        return;
      }
    }
    catch (Exception ex) {}

    Hashtable input = new Hashtable();
    String fileNameCaption = "FileName";

    String path = this.context.getLocation();
    if (!StringUtils.pathExists(path)) {
      StringUtils.createDirectory(path);
    }

    input.put("TableName", table);
    input.put(fileNameCaption, StringUtils.combinePath(path, filename));

    // Schema and catalog are sent only when the matching multiple-schemas or multiple-catalogs
    // option is on; an empty value falls back to the schema or catalog connection property and is
    // omitted if that is empty too.
    if(this.context.getBooleanOption(DbOptions.SupportsMultipleSchemas, false)) {
      if (StringUtils.isNullOrEmpty(schema)) {
        schema = this.context.getConnectionProperty("schema");
      }

      if (!StringUtils.isNullOrEmpty(schema)) {
        input.put("SchemaName", schema);
      }
    }

    if(this.context.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false)) {
      if (StringUtils.isNullOrEmpty(catalog)) {
        catalog = this.context.getConnectionProperty("catalog");
      }

      if (!StringUtils.isNullOrEmpty(catalog)) {
        input.put("CatalogName", catalog);
      }
    }

    try {
      this.queryMeta((IDataStatement)null, (SQLQuery)null, (QueryParameterCollection)null, 0, scriptName + ".rsb", input, 1, CallType.CALL_TABLE_DATA);
    }
    catch (Exception ex) {
      this.context.logMessage(0, LogTag.infoConnect, StringUtils.getExceptionMessage(ex));
    } 
  }

  /**
   * Errors from listing tables or views are logged and leave that list empty, so generation
   * continues with whatever was listed; only TABLE entries from the table list and VIEW entries
   * from the view list are processed.
   */
  private void createSchemasForTables(String catalog, String schema)
          throws CodedException
  {
    TableInfoList tables = new TableInfoList();
    TableInfoList views = new TableInfoList();

    try {
      tables = this.context.getTablesFiltered(catalog, schema, null, false);
    }
    catch (Exception ex) {
      this.context.getLogger().log(0, LogTag.info, ex);
    }
    try {
      views = this.context.getViewsFiltered(catalog, schema, null, false);
    }
    catch (Exception ex) {
      this.context.getLogger().log(0, LogTag.info, ex);
    } 

    for (int i = 0; i < tables.size(); i++) {
      TableInfo info = tables.get(i);
      if (StringUtils.matchesIgnoreCase("TABLE", info.getTableType())) {
        runCreateSchema(info.getCatalogName(), info.getSchemaName(), info.getTableName());
      }
    } 
    for (int i = 0; i < views.size(); i++) {
      TableInfo info = views.get(i);
      if (StringUtils.matchesIgnoreCase("VIEW", info.getTableType()))
        runCreateSchema(info.getCatalogName(), info.getSchemaName(), info.getTableName()); 
    } 
  }
}
