/*
 * Serves table, column, procedure and parameter metadata and runs queries by combining local
 * script definitions from a ScriptStore (.rsd files describe tables, .rsb files describe
 * procedures) with an optional wrapped dataAccess that is asked for whatever the local scripts do
 * not answer. Transaction and connection calls are forwarded to dataAccess when it is present.
 * getScriptInfo resolves a query's target to a script and caches the resulting ResultRow in the
 * query settings. executeQuery and canExecute then read that row to choose between the base class
 * script executor, copying script variables into settings, or the remote side. Metadata listings
 * put local entries first and remote ones after, and several of them drop remote entries whose
 * lowercase key is already present locally. Procedure calls can be checked by matching named or
 * positional arguments against the procedure's parameters.
 */
package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IRelationalDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ResultDataType;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCallSPStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExecStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ScriptDataAccess
    extends BaseScriptDataAccess
    implements MetadataCacheListener, IQueryEvaluation, IRelationalDataAccess
{
    /**
     * Settings key under which getScriptInfo caches the resolved ResultRow on an SQLQuery. Later
     * calls on the same query, such as canExecute followed by executeQuery, reuse the cached row
     * instead of finding and loading the script again.
     */
    public static final String scriptInfoKey = "@scriptinfo";
    /**
     * Keys that getScriptInfo writes into the cached row. scriptNameKey holds the script file
     * name, for example "Orders.rsd", which executeQuery passes to executeScript. The next key
     * holds "rsd" or "rsb".
     */
    private static final String scriptNameKey = "info:scriptname";
    private static final String scriptTypeKey = "info:scripttype";
    /**
     * Name of a built-in script that onStart runs when it can be found.
     */
    private static final String clearCacheScriptName = "ClearCache";
    /**
     * Filled on first use by initKnownInfoKeys. info: keys in this list are left out of the extra
     * properties that addColumnInfos copies. Because it stays null until that call, isKnownInfoKey
     * may only run after initKnownInfoKeys.
     */
    private static String[] knownInfoKeys = null;

    /**
     * Read once in the constructor. When true, collectTables and collectStandardTables use a
     * catalog or schema supplied by the caller for local tables that do not name their own.
     */
    private boolean supportsCatalogs = false;
    private boolean supportsSchemas = false;

    // Constructor
    public ScriptDataAccess(IDataConnection dataConnection,
                            IDataAccess dataAccess)
    {
        // dataConnection must be a EngineConnectionContext, or the cast fails. The catalog and schema
        // support flags are read once here and used by collectTables and collectStandardTables.
        super((EngineConnectionContext)dataConnection, dataAccess);
        supportsCatalogs = ((EngineConnectionContext)dataConnection).
            getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
        supportsSchemas = ((EngineConnectionContext)dataConnection).
            getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
    }

    @Override
    public boolean getAutoCommit()
        throws Exception
    {
        // With no wrapped data access, auto-commit is reported as on and the setter below does
        // nothing.
        if (dataAccess != null)
            return dataAccess.getAutoCommit();
        return true;
    }

    @Override
    public void setAutoCommit(boolean autoCommit)
        throws Exception
    {
        if (dataAccess != null)
            dataAccess.setAutoCommit(autoCommit);
    }

    @Override
    public void beginTransaction()
        throws Exception
    {
        if (dataAccess != null)
            dataAccess.beginTransaction();
    }

    @Override
    public void commitTransaction()
        throws Exception
    {
        if (dataAccess != null)
            dataAccess.commitTransaction();
    }

    @Override
    public void rollbackTransaction()
        throws Exception
    {
        if (dataAccess != null)
            dataAccess.rollbackTransaction();
    }

    @Override
    public int getIsolationLevel()
        throws Exception
    {
        if (dataAccess != null)
            return dataAccess.getIsolationLevel();
        // -1 is returned when there is no wrapped data access to ask for an isolation level.
        return -1;
    }

    @Override
    public void setIsolationLevel(int isolationLevel)
        throws Exception
    {
        if (dataAccess != null)
            dataAccess.setIsolationLevel(isolationLevel);
    }

    // Metadata APIs

    @Override
    public void reset()
        throws Exception
    {
    }

    @Override
    public CatalogInfo[] getCatalogs()
        throws Exception
    {
        if (dataAccess != null)
            return dataAccess.getCatalogs();
        // Without a wrapped data access there is nowhere to list catalogs from, so the call fails
        // with an invalid object name error naming "Catalog" instead of returning an empty array.
        throw ErrorFactory.createErrorWithSource(ErrorSource.RSB,
            "Invalid object name '{0}'.", new Object[] {"Catalog"});
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog)
        throws Exception
    {
        if (dataAccess != null)
            return dataAccess.getSchemas(catalog);
        // Same rule as getCatalogs: with no wrapped data access the call fails, naming "Schema".
        throw ErrorFactory.createErrorWithSource(ErrorSource.RSB,
            "Invalid object name '{0}'.", new Object[] {"Schema"});
    }

    @Override
    public TableInfo[] getTables(
                                    String catalog,
                                    String schema,
                                    String tableName,
                                    String[] tableTypes)
        throws Exception
    {
        // The UseRemoteMetadataOnly setting skips local scripts completely, but only when a data
        // access exists. Without one, the local tables are still collected.
        if (context.getBooleanSetting("UseRemoteMetadataOnly", false) && dataAccess != null)
            return dataAccess.getTables(catalog, schema, tableName, tableTypes);

        return collectTables(catalog, schema, tableName, tableTypes);
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schema,
        String tableName, String columnName)
        throws Exception
    {
        // Same bypass as in getTables. The local path below can still call dataAccess afterwards
        // for remote columns.
        if (context.getBooleanSetting("UseRemoteMetadataOnly", false) && dataAccess != null)
            return dataAccess.getColumns(catalog, schema, tableName,
                columnName);

        // The GenerateSchemaFiles connection property controls locking only. If it is empty, or
        // _ignore_generateschemafiles is set, it counts as "Never" and no lock is taken. Any other
        // value makes the local script reading run under the sync root lock.
        String genInfo = context.getConnectionProperty(
            "GenerateSchemaFiles");

        boolean ignoreSettings = context.getBooleanSetting(
            "_ignore_generateschemafiles", false);
        if (StringUtils.isNullOrEmpty(genInfo) || ignoreSettings)
            genInfo = "Never";

        ColumnInfo[] localColumns = null;
        boolean useSyncRoot = false;
        if (!StringUtils.isEqual("Never", genInfo))
        {
            // The lock is taken only when the sync root has a lock object. Recording this in
            // useSyncRoot lets the finally block unlock exactly when this call locked.
            useSyncRoot = (getSyncRoot().getLock() != null);
            if (useSyncRoot)
                getSyncRoot().lock();
        }

        // missingColumns gathers local columns only on the all-tables path. On the single-table
        // path it stays null, so the end of the method returns the remote columns unchanged.
        List<ColumnInfo> missingColumns = null;
        Hashtable<String, ColumnInfo> missingColumnHash = null;

        try
        {
            // Collect the local schema files
            int scriptTypes = getEnabledScriptTypes();

            // A null tableName means every table. Local columns are gathered only when the
            // QueryFullMetadata option lists "Columns", ignoring case. Otherwise nothing local is
            // added and only the remote answer is returned.
            if (tableName == null)
            {
                // Return columns for all tables in one call when full
                // column metadata is requested
                if (StringUtils.indexOfIgnoreCase((String [])context.getDbOption(
                    DbOptions.QueryFullMetadata),
                    "Columns") > -1)
                {
                    ScriptStore queryContext = getQueryContext();

                    missingColumns = new ArrayList<ColumnInfo>();
                    // Get all RSD files plus local columns
                    List<ResultRow> files = queryContext.getAllScriptFiles();
                    for (ResultRow file : files)
                    {
                        String fileName = file.getValue("rsb:filename");
                        if (!StringUtils.endsWith(fileName,
                            ".rsd", true))
                        {
                            continue;
                        }

                        // Get columns definition
                        ScriptResource columnDef = queryContext.findScript(
                            fileName, scriptTypes);
                        // Scripts flagged internal in their raw column text are skipped before
                        // their schema rows are read.
                        if (columnDef == null || isInternalResource(columnDef))
                            continue;

                        List<ResultRow> localSchemas = queryContext.getSchemaRows(
                            columnDef);
                        if (localSchemas == null || localSchemas.size() <= 0)
                            continue;

                        // The first schema row carries table-level values. An other:isinternal of
                        // true excludes the table, and its other:catalog, other:schema and
                        // info:name give the names reported for the columns.
                        boolean isInternal = StringUtils.toBoolean(
                            localSchemas.get(0).getValue(
                            "other:isinternal"), false);
                        if (isInternal)
                            continue;

                        String tCatalog = localSchemas.get(0).getValue(
                            "other:catalog");
                        String tSchema = localSchemas.get(0).getValue(
                            "other:schema");
                        String tTable = localSchemas.get(0).getValue(
                            "info:name");
                        // Handle the input catalog and schema
                        if (!(StringUtils.isNullOrEmpty(catalog) || StringUtils.isNullOrEmpty(tCatalog)
                            || StringUtils.equalsIgnoreCase(catalog, tCatalog)) ||
                            !(StringUtils.isNullOrEmpty(schema) || StringUtils.isNullOrEmpty(tSchema)
                            || StringUtils.equalsIgnoreCase(schema, tSchema)))
                        {
                            // An empty filter or an empty script value matches anything. A table
                            // is skipped only when both sides are set and differ, ignoring case.
                            // For example, catalog "A" against script catalog "b" is skipped,
                            // while a null catalog keeps the table.
                            continue;
                        }

                        // Add the columns
                        addColumnInfos(tCatalog, tSchema, tTable, localSchemas,
                            missingColumns);
                        // The hash is rebuilt from the whole list after each table that passes. By
                        // the end it holds a columnKey for every local column, and the merge below
                        // uses it to drop remote duplicates.
                        if (missingColumns.size() > 0)
                        {
                            missingColumnHash = new Hashtable<String, ColumnInfo>();
                            for (ColumnInfo col : missingColumns)
                                missingColumnHash.put(columnKey(col), col);
                        }
                    }
                }
            }
            else
            {
                // Get the exact RSD file
                StringBuilder scriptName = new StringBuilder();
                // The single-table lookup builds the exact file name. For example, "Orders"
                // becomes "Orders.rsd", searched among the enabled script types.
                scriptName.append(tableName).append(".");
                scriptName.append("rsd");

                ScriptStore queryContext = getQueryContext();

                ScriptResource columnDef = queryContext.findScript(
                    scriptName.toString(), scriptTypes);
                if (columnDef != null && !isInternalResource(columnDef))
                {
                    List<ResultRow> localSchemas = queryContext.getSchemaRows(columnDef);

                    if (localSchemas != null && localSchemas.size() > 0 &&
                        !StringUtils.toBoolean(localSchemas.get(0).getValue(
                        "other:isinternal"), false))
                    {
                        String tCatalog = localSchemas.get(0).getValue(
                            "other:catalog");
                        String tSchema = localSchemas.get(0).getValue(
                            "other:schema");
                        // An empty script schema is replaced by the requested schema, so the
                        // schema filter passes and the columns report the caller's schema.
                        if (StringUtils.isNullOrEmpty(tSchema))
                            tSchema = schema;
                        // Handle the input catalog and schema
                        if ((StringUtils.isNullOrEmpty(catalog) || StringUtils.isNullOrEmpty(tCatalog)
                            || StringUtils.equalsIgnoreCase(catalog, tCatalog)) &&
                            (StringUtils.isNullOrEmpty(schema) || StringUtils.isNullOrEmpty(tSchema)
                            || StringUtils.equalsIgnoreCase(schema, tSchema)))
                        {
                            // Add the columns
                            List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
                            addColumnInfos(tCatalog, tSchema, tableName,
                                localSchemas, columns);
                            // A matching local definition returns at once, without asking
                            // dataAccess. The lock is still released by the finally block.
                            return columns.toArray(new ColumnInfo[columns.size()]);
                        }
                    }
                }
            }
        }
        finally
        {
            // Unlock runs on every exit from the try, including the early return and any
            // exception, and only when this call took the lock.
            if (useSyncRoot)
                getSyncRoot().unlock();
        }

        // Check with remote calls
        if (dataAccess != null)
            localColumns = dataAccess.getColumns(catalog, schema, tableName,
                columnName);

        // When local columns were gathered, remote columns are appended after them unless their
        // key is already local. For example, a remote "cat.sch.orders.id" is dropped when a local
        // column has that key.
        if (missingColumns != null && missingColumns.size() > 0)
        {
            if (localColumns != null && localColumns.length > 0)
            {
                for (ColumnInfo column : localColumns)
                {
                    if (missingColumnHash != null)
                    {
                        if (!missingColumnHash.containsKey(columnKey(column)))
                            missingColumns.add(column);
                    }
                    else
                        missingColumns.add(column);
                }
            }

            return missingColumns.toArray(new ColumnInfo[missingColumns.size()]);
        }
        else
        {
            // Otherwise the remote answer is returned as is, or an empty array when there is none,
            // so this path never returns null.
            return localColumns == null ? new ColumnInfo[]{} : localColumns;
        }
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog,
                                String schema,
                                String tableName)
        throws Exception
    {
        // With no wrapped data access this returns null. getIndexes, getFunctions and
        // getFunctionParameters return empty arrays instead.
        if (dataAccess != null)
            return dataAccess.getPrimaryKeys(catalog, schema, tableName);
        return null;
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog,
                                String schema,
                                String tableName,
                                int foreignKeyType)
        throws Exception
    {
        if (dataAccess != null)
            return dataAccess.getForeignKeys(catalog, schema, tableName,
                foreignKeyType);
        return null;
    }

    @Override
    public IndexInfo[] getIndexes(String catalog,
                                String schema,
                                String tableName)
        throws Exception
    {
        if (dataAccess != null)
            return dataAccess.getIndexes(catalog, schema, tableName);
        return new IndexInfo[]{};
    }

    @Override
    public SpInfo[] getProcedures(String catalog,
                                String schema,
                                String nameFilter)
        throws Exception
    {
        // Local procedures go into the collector, and complete() runs before getItems. Remote
        // procedures are then appended to that list without any duplicate check, so one name can
        // appear both locally and remotely.
        ProcedureCollector procCollector = new ProcedureCollector();

        // When procedure listing is disabled in the script options, no local .rsb file is read,
        // but remote procedures are still added.
        if (!connectionContext.getScriptOptions().isProcedureListingDisabled())
        {
            ScriptStore queryContext = getQueryContext();

            // Get all the RSB files plus local adds
            List<ResultRow> files = queryContext.getAllScriptFiles();
            int scriptTypes = getEnabledScriptTypes();
            // Should use catalog and schema from the input?
            boolean useInputCatAndSche = context.getBooleanOption(
                DbOptions.UseInputCatAndScheInProcedures, false);

            // Built lazily at most once for the whole loop, and only when a procedure is not
            // placed in the caller's catalog and schema.
            SchemaInfo[] collectedSchemas = null;
            for (ResultRow file : files)
            {
                String fileName = file.getValue("rsb:filename");
                if (!StringUtils.endsWith(fileName,
                    ".rsb", true))
                {
                    continue;
                }

                // Get columns definition
                ScriptResource columnDef = queryContext.findScript(
                    fileName, scriptTypes);
                if (columnDef == null)
                    continue;

                // Load the script
                ScriptDefinition script = queryContext.loadScript(
                    columnDef).header.getDefinition();
                if (script == null)
                    continue;

                String procedure = null;
                // A resource whose ordinal is 2 takes its name from the script title with spaces
                // removed, for example "Get Items" becomes "GetItems". Any other resource uses the
                // file name without its extension, for example "GetItems.rsb" becomes "GetItems".
                if (2 == columnDef.ordinal)
                    procedure = script.title.replace(" ", "");
                else
                    procedure = stripExtension(fileName);
                // Handle the hidden or internal resource
                boolean isHidden = isHidden(script);

                // Build custom properties
                ArrayList<String> customProps = new ArrayList<String>();
                // Every local procedure carries IsCDataProvided=true. StoredProcedureType is added
                // only when the script's other info has a non-empty value for it.
                addProperty(customProps, "IsCDataProvided", "true");

                String spType = findPropertyValue(script,
                    "StoredProcedureType");
                if (!StringUtils.isNullOrEmpty(spType))
                    addProperty(customProps, "StoredProcedureType", spType);

                // Collect local result columns maps to output parameters
                List<ResultRow> localSchemas = queryContext.getSchemaRows(columnDef);

                // If the wildcard output is provided
                if (localSchemas != null)
                for (ResultRow localSchema : localSchemas)
                {
                    String type = localSchema.getValue("info:type");
                    // A schema row of type output whose name is exactly "*" marks the procedure
                    // WildcardOutput, and the scan stops at the first such row. Summary rows never
                    // match.
                    if ((type == null || !type.equalsIgnoreCase("summary")) &&
                        (StringUtils.equalsIgnoreCase(type, "output") &&
                        "*".equals(localSchema.getValue("info:name"))))
                    {
                        addProperty(customProps,
                            "WildcardOutput", "true");
                        break;
                    }
                }

                // Handle the input catalog and schema
                boolean supportedCatSchema = true;
                // nameFilter must equal the procedure name, ignoring case. The flag it sets is
                // read only in the per-schema branch below.
                if (nameFilter != null &&
                    !StringUtils.equalsIgnoreCase(nameFilter, procedure))
                {
                    supportedCatSchema = false;
                }

                String description = StringUtils.isNullOrEmpty(script.description) ? null :
                    script.description;
                // With UseInputCatAndScheInProcedures on and a non-empty catalog and schema, one
                // SpInfo is added in exactly those. Otherwise one SpInfo is added for each catalog
                // and schema pair that collectSchemas returns.
                if (useInputCatAndSche && !StringUtils.isNullOrEmpty(catalog) &&
                    !StringUtils.isNullOrEmpty(schema))
                {
                    SpInfo spInfo = new SpInfo(catalog, schema,
                        procedure, "PROCEDURE", isHidden, description,
                        customProps);
                    procCollector.add(spInfo);
                }
                else
                {
                    if (collectedSchemas == null)
                        collectedSchemas = collectSchemas(catalog, schema);
                    for (SchemaInfo collectedSchema : collectedSchemas)
                    {
                        String tCatalog = collectedSchema.getCatalogName();
                        String tSchema = collectedSchema.getSchemaName();
                        if (supportedCatSchema)
                        {
                            SpInfo spInfo = new SpInfo(tCatalog, tSchema,
                                procedure, "PROCEDURE", isHidden,
                                description, customProps);
                            procCollector.add(spInfo);
                        }
                    }
                }
            }

            // complete() must run before getItems reads the collected procedures.
            procCollector.complete();
        }

        List<SpInfo> procedures = procCollector.getItems();
        // Get the procedures from remote server
        if (dataAccess != null)
        {
            // Remote procedures are appended after the local ones, as returned.
            SpInfo [] remotes = dataAccess.getProcedures(catalog, schema,
                nameFilter);

            if (remotes != null)
            {
                for (SpInfo remote : remotes)
                    procedures.add(remote);
            }
        }

        // Collect and return
        return procedures.toArray(new SpInfo[procedures.size()]);
    }

    @Override
    public SpParameterInfo[] getProcedureParameters(String catalog,
                                String schema,
                                String tableOrSpName)
        throws Exception
    {
        List<SpParameterInfo> parameters = null;
        parameters = new ArrayList<SpParameterInfo>();
        ScriptStore queryContext = getQueryContext();

        // Check if the spName specifies a built-in RSB file
        if (DataTypes.isBuiltinProcedure(tableOrSpName))
        {
            // A built-in procedure name is looked up as "<name>.rsb" only among script type 2,
            // whatever EnabledScriptTypes says. If schema rows are found, only these local
            // parameters are returned.
            StringBuilder scriptName = new StringBuilder();
            scriptName.append(tableOrSpName).append(".");
            scriptName.append("rsb");

            // Check schema file for exact match
            ScriptResource columnDef = queryContext.findScript(
                scriptName.toString(), 2);
            if (columnDef != null)
            {
                List<ResultRow> localSchemas = queryContext.getSchemaRows(
                    columnDef);

                if (localSchemas != null)
                {
                    addProcedureParameters(catalog, schema, tableOrSpName,
                        localSchemas, parameters);
                    return parameters.toArray(
                        new SpParameterInfo[parameters.size()]);
                }
            }
        }

        // Get all the RSB files plus local adds
        int scriptTypes = getEnabledScriptTypes();
        // A null name lists the parameters of every visible .rsb file. The parameters are repeated
        // for each catalog and schema pair from collectSchemas, and the remote parameters are
        // appended later.
        if (tableOrSpName == null)
        {
            List<ResultRow> files = queryContext.getAllScriptFiles();

            for (ResultRow file : files)
            {
                String fileName = file.getValue("rsb:filename");
                if (!StringUtils.endsWith(fileName,
                    ".rsb", true))
                {
                    continue;
                }

                // Get columns definition
                ScriptResource columnDef = queryContext.findScript(
                    fileName, scriptTypes);
                if (columnDef == null)
                    continue;

                // Load the script
                ScriptDefinition script = queryContext.loadScript(
                    columnDef).header.getDefinition();
                // When the script cannot be loaded, the title counts as empty. A resource with
                // ordinal 2 then gets an empty procedure name, which a summary row can still
                // replace.
                String procType = script != null ? script.title : "";

                String procedure = null;
                if (2 == columnDef.ordinal)
                    procedure = procType.replace(" ", "");
                else
                    procedure = stripExtension(fileName);

                // Handle the hidden or internal resource
                if (script != null && isHidden(script))
                    continue;

                // Collect local result columns maps to output parameters
                List<ResultRow> localSchemas = queryContext.getSchemaRows(
                    columnDef);
                // collectSchemas runs once for each file here, whereas getProcedures computes it
                // only once per call.
                SchemaInfo[] collectedSchemas = collectSchemas(
                    catalog, schema);

                if (localSchemas != null)
                {
                    for (SchemaInfo collectedSchema : collectedSchemas)
                    {
                        String tCatalog = collectedSchema.getCatalogName();
                        String tSchema = collectedSchema.getSchemaName();
                        addProcedureParameters(tCatalog, tSchema, procedure,
                            localSchemas, parameters);
                    }
                }
            }
        }
        else
        {
            // A named lookup searches "<name>.rsb" among the enabled types. If schema rows are
            // found, they are returned at once with the caller's catalog and schema, and
            // dataAccess is not asked.
            StringBuilder scriptName = new StringBuilder();
            scriptName.append(tableOrSpName).append(".");
            scriptName.append("rsb");
            // Check schema file for exact match
            ScriptResource columnDef = queryContext.findScript(
                scriptName.toString(), scriptTypes);

            if (columnDef != null)
            {
                List<ResultRow> localSchemas = queryContext.getSchemaRows(
                    columnDef);

                if (localSchemas != null)
                {
                    addProcedureParameters(catalog, schema, tableOrSpName,
                        localSchemas, parameters);
                    return parameters.toArray(
                        new SpParameterInfo[parameters.size()]);
                }
            }
        }

        // Call through the remote side
        SpParameterInfo[] remoteParameters = null;
        // This point is reached only when no early return happened, that is, on the null-name path
        // or when no local rows were found.
        if (dataAccess != null)
            remoteParameters = dataAccess.getProcedureParameters(
                catalog, schema, tableOrSpName);

        // On the null-name path, the local parameters come first and every remote parameter
        // follows, with no check for duplicates.
        if (parameters != null && parameters.size() > 0)
        {
            if (remoteParameters != null && remoteParameters.length > 0)
            {
                for (SpParameterInfo parameter : remoteParameters)
                {
                    parameters.add(parameter);
                }
            }

            return parameters.toArray(new SpParameterInfo[parameters.size()]);
        }
        else
        {
            // Otherwise the remote parameters are returned, or an empty array in place of null.
            return remoteParameters == null ?
                new SpParameterInfo[]{} : remoteParameters;
        }
    }

    @Override
    public SpInfo[] getFunctions(String catalog,
                                String schema,
                                String nameFilter)
        throws Exception
    {
        if (dataAccess != null)
            return dataAccess.getFunctions(catalog, schema, nameFilter);
        return new SpInfo[]{};
    }

    @Override
    public SpParameterInfo[] getFunctionParameters(String catalog,
                                String schema,
                                String tableOrSpName)
        throws Exception
    {
        if (dataAccess != null)
            return dataAccess.getFunctionParameters(catalog, schema,
                tableOrSpName);
        return new SpParameterInfo[]{};
    }

    @Override
    public IResultSet executeQuery(
                                IDataStatement statement,
                                QueryParameterCollection parameters,
                                int queryMode)
        throws Exception
    {
        SQLQuery sqlQuery = statement.getQuery();

        SqlParser sqlParser = sqlQuery.getQuery();

        // Parameter validation is skipped in passthrough mode. It also needs
        // EnableScriptManagerValidation on (the default) and the AllowUserVariables setting off.
        if (!FetchPolicy.isPassthrough(queryMode))
        {
            if (context.getBooleanOption(DbOptions.EnableScriptManagerValidation, true) &&
                !context.getBooleanSetting(
                "AllowUserVariables", false))
            {
                StatementSupport.validate(sqlParser, parameters,
                    context.getTimeFormats());
            }
        }

        // Get the local schema information
        ResultRow info = getScriptInfo(sqlQuery);

        // If the info is found, check the script type
        if (info != null)
        {
            // The capabilities parsed from rsb:methods are applied to the parser before deciding
            // how to run the query, whichever path follows.
            applyCapabilities(sqlParser, getCapabilities(info.getValue("rsb:methods")));

            boolean useExecutor = true;
            String scriptType = info.getValue("info:scripttype");
            // An rsd script with no methods is not run through the script executor. Its set:
            // variables are copied into the query settings, and execution then falls through to
            // dataAccess.
            if (StringUtils.equalsIgnoreCase("rsd", scriptType) &&
                StringUtils.isNullOrEmpty(info.getValue("rsb:methods")))
            {
                // Copy the script variables into the query settings
                try
                {
                    Hashtable<String, Object> localSettings = sqlQuery.getSettings();
                    // For example, a key "set:pagesize" is stored as setting "pagesize". A key
                    // with three values is stored as a String[] of length 3, and a single value as
                    // a String.
                    String [] settings = info.getKeys("set:*");
                    for (String setting : settings)
                    {
                        String settingName = setting;
                        int index = setting.indexOf(":");
                        if (index != -1)
                            settingName = setting.substring(index + 1);

                        int count = info.getCount(setting);
                        Object value = null;
                        if (count > 1)
                        {
                            String[] values = new String[count];
                            for (int i = 0; i < count; i++)
                                values[i] = info.getValueAt(setting, i);
                            value = values;
                        }
                        else
                            value = info.getValue(setting);
                        localSettings.put(settingName, value);
                    }
                }
                catch (Exception e) {}
                // The executor is skipped for this kind of script even when copying settings threw
                // partway, because the empty catch above keeps whatever was copied before the
                // failure.
                useExecutor = false;
            }

            if (useExecutor)
            {
                Hashtable<String, Object> argValues = null;

                // Arguments are built one of three ways. Supported statements that are not
                // procedure calls get an empty table. Procedure calls, recognised by command type
                // 4 or by the parser, use getProcedureArguments. Every other statement has its
                // values extracted by StatementValueCollector.
                if (StatementSupport.isSupported(context, sqlQuery) &&
                    !StatementSupport.isProcedureCall(sqlQuery, context))
                {
                    argValues = new Hashtable<String, Object>();
                }
                else if (sqlQuery.getCommandType() == 4 ||
                    sqlParser.IsStoredProcedure())
                {
                    ProcedureParameterList procParameters = null;
                    // The procedure parameter list is available only when the statement is a
                    // StatementWrapper around a ProcedureQuery. Otherwise procParameters stays
                    // null and is passed as null to getProcedureArguments.
                    if (statement instanceof StatementWrapper)
                    {
                        BaseStatement original =
                            ((StatementWrapper)statement).getInnerStatement();
                        if (original != null)
                        {
                            if (original instanceof ProcedureQuery)
                            {
                                procParameters =
                                    ((ProcedureQuery)original).getAllParameters();
                                // ValidateStoredProcedureParameters defaults to true. When
                                // validation finds missing, unknown or mixed arguments, it throws
                                // before any script runs.
                                if (context.getBooleanSetting(
                                    "ValidateStoredProcedureParameters", true))
                                {
                                    ScriptDataAccess.validateProcedureParameters(procParameters,
                                        (ProcedureQuery)((StatementWrapper)statement).getInnerStatement(),
                                        parameters);
                                }
                            }
                        }
                    }

                    argValues = getProcedureArguments(sqlQuery,
                        parameters, procParameters);
                }
                else
                {
                    StatementValueCollector inputValueCollector = null;
                    // Both branches build the same collector. The only difference is that
                    // setSkipEmpty(true) is set when RequiresInputArgs is off.
                    if (context.getBooleanOption(DbOptions.RequiresInputArgs,
                        false))
                    {
                        inputValueCollector = new StatementValueCollector(context);
                    }
                    else
                    {
                        inputValueCollector = new StatementValueCollector(context);
                        inputValueCollector.setSkipEmpty(true);
                    }
                    argValues = inputValueCollector.extractValues(sqlQuery, parameters);
                }

                // The base class runs the script named in the cached row, for example
                // "Orders.rsd", with the argument table built above.
                return super.executeScript(
                    statement, sqlQuery, parameters, queryMode,
                    info.getValue(scriptNameKey), argValues);
            }
        }

        // This point is reached when no script matched, or when an rsd script without methods only
        // contributed settings. A wrapped data access then runs the query.
        if (dataAccess != null)
        {
            IResultSet resultSet = dataAccess.executeQuery(statement,
                parameters, queryMode);
            return resultSet;
        }

        // With no data access, a procedure call (when validation is on) fails as an invalid stored
        // procedure, and a query with no script fails as an invalid table.
        if (StatementSupport.isProcedureCall(sqlQuery, context) &&
            context.getBooleanSetting(
            "ValidateStoredProcedureParameters", true))
        {
            String callType = getTargetName(sqlQuery,
                sqlQuery.getCommandType());

            throw ErrorFactory.createErrorWithSource(ErrorSource.RSB,
                "<{0}> is not a valid stored procedure.", new Object[] {callType});
        }

        if (info == null)
        {
            // It's a table, throws an error
            String callType = getTargetName(sqlQuery,
                sqlQuery.getCommandType());

            if (StringUtils.isNullOrEmpty(callType))
            {
                throw ErrorFactory.createErrorWithSource(ErrorSource.RSB,
                    "The table is invalid.");
            }
            else
            {
                throw ErrorFactory.createErrorWithSource(ErrorSource.RSB,
                    "<{0}> is not a valid table.", new Object[] {callType});
            }
        }

        // Null is returned only when a script matched but was not run through the executor and
        // there is no data access.
        return null;
    }

    @Override
    public void testConnection()
        throws Exception
    {
        if (dataAccess != null)
            dataAccess.testConnection();
    }

    @Override
    public void connect()
        throws Exception
    {
        if (dataAccess != null)
            dataAccess.connect();
    }

    @Override
    public void disconnect()
        throws Exception
    {
        if (dataAccess != null)
            dataAccess.disconnect();
    }

    @Override
    public IQueryEvaluationResult canExecute(SQLQuery query)
        throws Exception
    {
        // Wrapping the query lets both overloads share the script lookup and the pseudo-table
        // check.
        StatementWrapper statement = new StatementWrapper(
            context, query);
        return canExecute(statement);
    }

    @Override
    public IQueryEvaluationResult canExecute(IDataStatement statement)
        throws Exception
    {
        // Get the local schema information
        ResultRow info = getScriptInfo(statement.getQuery());

        // If it's a pseudo table, don't return any results
        if (info != null &&
            StringUtils.toBoolean(info.getValue("other:ispseudotable"),false))
        {
            // A script marked other:ispseudotable is reported as producing no result. Every other
            // statement is judged by the context's query evaluation.
            return new EvaluationResult(ResultInfo.None);
        }

        // Just call the proxied connection
        return context.getQueryEvaluation().canExecute(statement);
    }

    @Override
    public IQueryEvaluationResult canExecuteCUD(SQLQuery query)
        throws Exception
    {
        IQueryEvaluation queryEvaluation = context.getQueryEvaluation();
        // Without a query evaluation on the context, the statement is reported with
        // ResultInfo.None.
        return queryEvaluation != null ? queryEvaluation.canExecuteCUD(query) :
            new EvaluationResult(ResultInfo.None);
    }

    // IRelationalDataAccess Methods

    @Override
    public IResultSet getRelationalCatalogs(String likePattern)
        throws Exception
    {
        // Relational calls work only when the wrapped data access also implements
        // IRelationalDataAccess. Otherwise these getters return null and changeCatalog does
        // nothing.
        if (dataAccess instanceof IRelationalDataAccess)
            return ((IRelationalDataAccess)dataAccess).getRelationalCatalogs(
                likePattern);
        return null;
    }

    @Override
    public IResultSet getRelationalUsers(String likePattern)
        throws Exception
    {
        if (dataAccess instanceof IRelationalDataAccess)
            return ((IRelationalDataAccess)dataAccess).getRelationalUsers(
                likePattern);
        return null;
    }

    @Override
    public void changeCatalog(String catalogOrSchemaName)
        throws Exception
    {
        if (dataAccess instanceof IRelationalDataAccess)
            ((IRelationalDataAccess)dataAccess).changeCatalog(catalogOrSchemaName);
    }

    /**
     * These metadata cache callbacks do nothing. onStart is the only one that does any work.
     */
    @Override
    public void onTableInfo(TableInfo table)
        throws Exception
    {
    }

    @Override
    public void notifyColumns(SqlTable table, ColumnInfo[] columns)
        throws Exception
    {
    }

    @Override
    public void onStart()
        throws Exception
    {
        ScriptStore queryContext = getQueryContext();
        // If the built-in ClearCache.rsb exists (type 2 only), it runs once with an empty property
        // table. Its rows go to a collector that is not read afterwards.
        ScriptResource columnDef = queryContext.findScript(clearCacheScriptName +
            ".rsb", 2);
        if (columnDef != null)
        {
            Hashtable<String, String> queryProperties = new Hashtable<String, String>();

            RowCollector collector = new RowCollector();
            queryContext.execute(queryContext.prepareQuery(
                ScriptContentBuilder.build(clearCacheScriptName,
                queryProperties), collector), columnDef);
        }
    }

    @Override
    public void onEnd()
        throws Exception
    {
    }

    @Override
    public void onTable(SqlTable table)
        throws Exception
    {
    }

    /**
     * Returns null here, so getScriptInfo falls back to getTargetName. Subclasses can override it
     * because it is protected.
     */
    protected String getSourceName(SqlTable table)
    {
        return null;
    }

    private boolean isInternalResource(ScriptResource columnDef)
    {
        // Checks the resource's raw column text for the exact substring other:isinternal="true".
        // Any other spelling or spacing of that marker is not recognised.
        if (StringUtils.isNullOrEmpty(columnDef.column))
            return false;

        return columnDef.column.contains("other:isinternal=\"true\"");
    }

    private ResultRow getScriptInfo(SQLQuery query)
        throws Exception
    {
        ResultRow info = null;
        Hashtable<String, Object> settings = query.getSettings();

        // A row already cached on the query is reused without any lookup.
        if (settings != null && settings.containsKey(scriptInfoKey))
            info = (ResultRow)settings.get(scriptInfoKey);
        else
        {
            SqlParser sqlParser = query.getQuery();
            int commandType = query.getCommandType();

            // Assume the first entry is the table in most cases
            String dsName = null;
            // The script name comes from the statement's table through getSourceName, or from
            // getTargetName when that returns null.
            if (sqlParser.getStatement() != null)
                dsName = getSourceName(sqlParser.getStatement().getTable());

            if (dsName == null)
                dsName = getTargetName(query, commandType);

            // Get the schema definition by the call type
            boolean isTable = (commandType == 1 &&
                !sqlParser.IsStoredProcedure());
            // Command type 1 that the parser does not call a stored procedure is a table and uses
            // ".rsd". Anything else uses ".rsb". For example, a table query on Orders looks up
            // "Orders.rsd".
            String scriptFile = dsName + "." +
                (isTable ? "rsd" : "rsb");

            ScriptStore queryContext = getQueryContext();

            // Check schema file for exact match
            ScriptResource columnDef = queryContext.findScript(
                scriptFile, getEnabledScriptTypes());
            if (columnDef != null)
            {
                // Table scripts are loaded so their header, other info and set: variables fill the
                // row. Procedure scripts get an empty row, so the catalog and schema checks below
                // find nothing to compare.
                if (isTable)
                {
                    ScriptFile script = queryContext.loadScript(columnDef);
                    if (script != null)
                    {
                        info = ScriptDataAccess.loadScriptInfo(script);
                    }
                }
                else
                    info = RowFactory.createRow();
                // Check catalog or schema name meets the actual definition
                if (!StringUtils.isNullOrEmpty(info.getValue("other:catalog")) &&
                    !StringUtils.isNullOrEmpty(sqlParser.getStatement().getTable().getCatalog()) &&
                    !StringUtils.equalsIgnoreCase(info.getValue("other:catalog"),
                    sqlParser.getStatement().getTable().getCatalog()))
                {
                    // A catalog or schema in the script that differs from the one named in the
                    // statement, ignoring case, discards the match. The query is then handled as
                    // if no script existed.
                    info = null;
                }
                else if (!StringUtils.isNullOrEmpty(info.getValue("other:schema")) &&
                    !StringUtils.isNullOrEmpty(sqlParser.getStatement().getTable().getSchema()) &&
                    !StringUtils.equalsIgnoreCase(info.getValue("other:schema"),
                    sqlParser.getStatement().getTable().getSchema()))
                {
                    info = null;
                }
            }

            // Remember the value
            if (info != null)
            {
                // For query execution
                info.setValue(scriptNameKey, scriptFile);
                // Only a non-null result is cached, so a failed lookup is repeated on every call
                // for this query.
                info.setValue(scriptTypeKey, isTable ?
                    "rsd" : "rsb");
                // Add the settings in the cached container
                if (settings == null)
                {
                    // The settings table is created when the query has none, so the cache entry
                    // always has a home.
                    settings = new Hashtable<String, Object>();
                    query.setSettings(settings);
                }
                settings.put(scriptInfoKey, info);
            }
        }

        return info;
    }

    /**
     * Turns the schema rows of one table into ColumnInfo entries appended to columns. Summary rows
     * set the version and view flag, INPUT rows become pseudo columns, OUTPUT and DATA rows become
     * regular columns, and other types are ignored. Ordinals count only the columns actually
     * added, starting at 0.
     */
    private void addColumnInfos(String catalog, String schema, String tableName,
        List<ResultRow> localSchemas, List<ColumnInfo> columns)
        throws CodedException
    {
        int ordinal = 0;
        // version stays -1 until a summary row is met, so rows before it, or any table without
        // other:version, are resolved through resolveObjectType.
        int version = -1;
        boolean isView = false;

        boolean normalized = context.getBooleanSetting(
            "Normalizeschema", false);

        ResultDataType resultType = null;
        DataTypeMapper dataTypeMapper = context.getDataTypeMapper();

        for (int i = 0; i < localSchemas.size(); i++)
        {
            String isArray = "false";
            ResultRow localSchema = localSchemas.get(i);
            boolean isInput = false;
            // The type is upper-cased so matching ignores case, and that upper-cased form is also
            // what is stored under the info:type property.
            String type = localSchema.getValue("info:type").toUpperCase();

            // The summary row carries the script version and table type
            if (type.equals("SUMMARY"))
            {
                // The version is read from the first row's other:version, not from the summary row
                // itself. A missing or non-numeric value gives -1.
                version = StringUtils.toInt(
                    localSchemas.get(0).getValue(
                    "other:version"),
                    -1);

                // A table type of VIEW marks every column after this row read-only.
                String tableType = getTableType(
                    localSchema.getValue("info:methods"));
                if (StringUtils.equalsIgnoreCase(
                    "VIEW", tableType))
                {
                    isView = true;
                }
                continue;
            }
            else if (type.equals("OUTPUT") || type.equals("DATA"))
            {
                // Regular column
            }
            else if (type.equals("INPUT"))
            {
                // Include as pseudo column
                isInput = true;
            }
            else
                continue;

            String name = localSchema.getValue("info:name");
            // The row named rows@next is never a column. A trailing "#" marks an array, for
            // example "tags#" becomes column "tags" with IsArray true.
            if (name.equalsIgnoreCase("rows@next"))
                continue;
            if (name.endsWith("#"))
            {
                name = name.substring(0, name.length() - 1);
                isArray = "true";
            }
            // Create the column from the rsd file
            String dataType = localSchema.getValue("info:datatype");
            if (StringUtils.isNullOrEmpty(dataType))
                dataType = "string";
            String refTable = localSchema.getValue("info:references");
            boolean isFK = !StringUtils.isNullOrEmpty(refTable);

            boolean pk = StringUtils.toBoolean(localSchema.getValue("info:iskey"), false);
            boolean readOnlyCol = isView || StringUtils.toBoolean(localSchema.getValue(
                "info:isreadonly"), false);
            // Nullability defaults to the opposite of the key flag, so a key column is not
            // nullable unless info:isnullable says otherwise.
            boolean isNullable = StringUtils.toBoolean(localSchema.getValue(
                "info:isnullable"), !pk);
            boolean isDbGenerated = StringUtils.toBoolean(
                localSchema.getValue("info:isdbgenerated"), false);

            String description = localSchema.getValue("info:description");
            // An empty description falls back to the column name.
            if (description == null || description.length() <= 0)
                description = name;

            int columnSize = 0, scale = 0, precision = 0, sqlType = 0;
            int typeSize = 0;
            String mappedType = getMappedType(dataType);
            String strLength = localSchema.getValue("info:columnsize");
            // longvarchar always uses maxLongVarCharSize. Other types parse info:columnsize, with
            // -1 when it is missing or not a number.
            if (StringUtils.equalsIgnoreCase("longvarchar", dataType))
                typeSize = maxLongVarCharSize;
            else
                typeSize = (strLength == null ? -1 :
                    StringUtils.toInt(strLength, -1));
            // When the data type has no mapping, the generic type is resolved only to size the
            // column. The column is then reported as a string with precision and scale 0.
            if (mappedType == null)
            {
                // Generic RSD data type, reported as a string column
                int genericType = DataTypes.toSqlType(dataType);
                try
                {
                    // Scripts whose version is 20 or more use resolveType, and older or
                    // unversioned scripts use resolveObjectType, with the same arguments.
                    if (version >= 20)
                    {
                        resultType = dataTypeMapper.resolveType(
                            genericType, Integer.valueOf(typeSize), localSchema.getValue("info:precision"),
                            localSchema.getValue("info:scale"), (pk || isFK));
                    }
                    else
                    {
                        resultType = dataTypeMapper.resolveObjectType(
                            genericType, Integer.valueOf(typeSize), localSchema.getValue("info:precision"),
                            localSchema.getValue("info:scale"), (pk || isFK));
                    }
                }
                catch (Exception e)
                {
                    // Any resolution failure is rethrown as an RSB-sourced error carrying the
                    // original exception.
                    throw ErrorFactory.createErrorWithCause(
                        e, ErrorSource.RSB);
                }

                precision = 0;
                scale = 0;
                mappedType = "string";
                columnSize = dataTypeMapper.getColumnSize(genericType,
                    resultType.ColumnSize, resultType.Scale, mappedType, (pk || isFK));
                // VARCHAR
                sqlType = 12;
            }
            else
            {
                sqlType = DataTypes.toSqlType(mappedType);
                try
                {
                    if (version >= 20)
                    {
                        resultType = dataTypeMapper.resolveType(
                            sqlType, Integer.valueOf(typeSize), localSchema.getValue("info:precision"),
                            localSchema.getValue("info:scale"), (pk || isFK));
                    }
                    else
                    {
                        resultType = dataTypeMapper.resolveObjectType(
                            sqlType, Integer.valueOf(typeSize), localSchema.getValue("info:precision"),
                            localSchema.getValue("info:scale"), (pk || isFK));
                    }
                }
                catch (Exception e)
                {
                    throw ErrorFactory.createErrorWithCause(
                        e, ErrorSource.RSB);
                }

                columnSize = resultType.ColumnSize;
                precision = resultType.Precision;
                scale = resultType.Scale;
            }

            // For normalized data schema, we only return the columns for the
            // entity
            if (normalized)
            {
                // With Normalizeschema on, a column is dropped only when info:normalized is
                // present and parses as false. A missing or unparsable value keeps the column.
                String nomalizedValue = localSchema.getValue("info:normalized");
                if (!StringUtils.isNullOrEmpty(nomalizedValue))
                {
                    boolean norm = StringUtils.toBoolean(nomalizedValue, true);
                    if (!norm)
                        continue;
                }
            }

            // Upper-casing happens here, so every property and the ColumnInfo below use the
            // upper-cased name.
            if (context.isUpperCaseIdentifiers())
                name = name.toUpperCase();
            // Add a column info
            ArrayList<String> sysProps = new ArrayList<String>();
            addProperty(sysProps, "IsArray", isArray);
            addProperty(sysProps, "info:type", type);
            if (isInput)
                addProperty(sysProps, "IsPseudoColumn", "true");
            String other = localSchema.getValue("info:other");
            if (other != null)
                addProperty(sysProps, "other", other);
            String alias = localSchema.getValue("info:alias");
            if (alias != null)
                addProperty(sysProps, "alias", alias);
            String required = localSchema.getValue("info:required");
            if (required != null)
                addProperty(sysProps, "required", required);
            // Add local query properties
            initKnownInfoKeys();
            // initKnownInfoKeys must run just before this loop. Each info: key not in the known
            // list is copied as a property, and several values are joined with commas, for example
            // two values "a" and "b" give "a,b".
            String[] infokeys = localSchema.getKeys("info:*");
            for (int j = 0; j < infokeys.length; j++)
            {
                if (!isKnownInfoKey(infokeys[j]))
                {
                    String value = "";
                    int c = localSchema.getCount(infokeys[j]);
                    if (c > 1)
                    {
                        StringBuilder concated = new StringBuilder();
                        for (int idxValue = 0; idxValue < c; idxValue++)
                        {
                            if (concated.length() > 0)
                                concated.append(",");
                            concated.append(localSchema.getValueAt(infokeys[j], idxValue));
                        }
                        value = concated.toString();
                    }
                    else
                        value = localSchema.getValue(infokeys[j]);

                    addProperty(sysProps, infokeys[j], value);
                }
            }
            // For the other infos
            infokeys = localSchema.getKeys("other:*");
            // Every other: key is copied, but only its first value, through getValue.
            for (int j = 0; j < infokeys.length; j++)
            {
                String value = "";
                value = localSchema.getValue(infokeys[j]);
                addProperty(sysProps, infokeys[j], value);
            }

            // Empty catalog or schema values fall back to the context defaults. Because the
            // parameters themselves are reassigned, the defaults also apply to every later row.
            if (StringUtils.isNullOrEmpty(catalog))
                catalog = context.getCatalogName();
            if (StringUtils.isNullOrEmpty(schema))
                schema = context.getSchemaName();

            int cdType = DataTypes.toTypeCode(mappedType);

            // ordinal advances only when a column is added, so skipped rows leave no gaps in the
            // numbering.
            columns.add(new ColumnInfo(ordinal++, catalog, schema,
                tableName, name, sqlType, cdType, columnSize,
                precision, scale, isDbGenerated,
                (pk && readOnlyCol), false, isNullable, readOnlyCol, pk,
                false, description, refTable, sysProps));
        }
    }

    private String stripExtension(String name)
    {
        // Cuts at the last dot, only when that dot is not the first character. For example,
        // "a.b.rsd" becomes "a.b", while ".rsd" and names without a dot are returned unchanged.
        int index = name.lastIndexOf('.');
        return index > 0 ? name.substring(0, index) : name;
    }

    private boolean isHidden(ScriptDefinition script)
        throws CodedException
    {
        // Scans the script's other info for IsHidden, ignoring case. If several keys match, the
        // last one enumerated wins, and no entry means not hidden.
        boolean isHidden = false;
        // Get our own extra info
        if (script.otherInfo != null &&
            script.otherInfo.size() > 0)
        {
            String key = null, value = null;
            Enumeration<String> keys = script.otherInfo.keys();

            while (keys.hasMoreElements())
            {
                key = keys.nextElement();
                value = script.otherInfo.get(key);

                if (StringUtils.equalsIgnoreCase(
                    "IsHidden", key))
                {
                    isHidden = StringUtils.toBoolean(value, false);
                }
            }
        }

        return isHidden;
    }

    private String findPropertyValue(ScriptDefinition script, String name)
        throws CodedException
    {
        // Get our own extra info
        if (script.otherInfo != null &&
            script.otherInfo.size() > 0)
        {
            String key = null;
            Enumeration<String> keys = script.otherInfo.keys();

            while (keys.hasMoreElements())
            {
                key = keys.nextElement();
                // Returns the value of the first key equal to name, ignoring case, or null when
                // there is none.
                if (StringUtils.equalsIgnoreCase(name, key))
                    return script.otherInfo.get(key);
            }
        }

        return null;
    }

    /**
     * Turns the schema rows of one procedure into SpParameterInfo entries. A summary row renames
     * the procedure to its title without spaces for every later row, while rows before it keep the
     * passed name. Ordinals count the added parameters from 0.
     */
    protected void addProcedureParameters(String catalog,
        String schema, String procedure, List<ResultRow> localSchemas,
        List<SpParameterInfo> parameters)
        throws CodedException
    {
        int ordinal = 0;
        String procedureName = procedure;
        for (ResultRow localSchema : localSchemas)
        {
            String type = localSchema.getValue("info:type");
            if (type != null &&
                type.equalsIgnoreCase("summary"))
            {
                // Use SP title as procedure name instead
                procedureName = StringUtils.replace(
                    localSchema.getValue("info:title"), " ", "");
                continue;
            }

            // Add the parameter to the collection
            String name = localSchema.getValue("info:name");
            String dataType = localSchema.getValue("info:datatype");
            String paramDesc = localSchema.getValue("info:description");
            String isArray = "false";
            boolean isNullable = StringUtils.toBoolean(
                localSchema.getValue("info:isnullable"), true);
            boolean required = StringUtils.toBoolean(
                localSchema.getValue("info:required"), false);
            boolean isSensitive = StringUtils.toBoolean(
                localSchema.getValue("info:issensitive"), false);

            if (name.endsWith("#"))
            {
                name = name.substring(0, name.length() - 1);
                isArray = "true";
            }

            String strLength = localSchema.getValue("info:columnsize");
            // A missing or empty column size becomes the string "2000".
            if (strLength == null || strLength.length() <= 0)
                strLength = "2000";

            // Get the direction parameter
            String direction = null;
            // Input rows are IN parameters. Every other row uses other:paramType when present, and
            // RESULT_COLUMN otherwise.
            if (StringUtils.isEqual(type, "input"))
                direction = "IN";
            else
            {
                String retVal = localSchema.getValue("other:paramType");
                direction = StringUtils.isNullOrEmpty(retVal) ?
                    "RESULT_COLUMN" : retVal;
            }

            ArrayList<String> sysProps = new ArrayList<String>();
            addProperty(sysProps, "IsArray",
                isArray);
            addProperty(sysProps,
                "IsCDataProvided", "true");
            String streamInput = localSchema.getValue("info:streaminput");
            if (!StringUtils.isNullOrEmpty(streamInput))
            {
                addProperty(sysProps,
                    "StreamInput", streamInput);
            }

            String streamOutput = localSchema.getValue("info:streamoutput");
            if (!StringUtils.isNullOrEmpty(streamOutput))
            {
                addProperty(sysProps,
                    "StreamOutput", streamOutput);
            }

            if (StringUtils.equalsIgnoreCase("output", type))
            {
                addProperty(sysProps,
                    "IsResultOutput", "true");
            }

            // A * name means a wildcard parameter
            if (name.equals("*"))
            {
                // A parameter named "*" is the wildcard and is marked hidden.
                addProperty(sysProps, "IsHidden", "true");
            }

            // Get parameter values from `values`
            int count = localSchema.getCount("info:value");
            // Allowed values are read from the keys "info:value#1" up to "info:value#N" and joined
            // with commas, for example a count of 2 with values "x" and "y" gives "x,y".
            if (count > 0)
            {
                StringBuilder values = new StringBuilder();
                values.setLength(0);
                for (int i = 1; i <= count; i++)
                {
                    if (i > 1)
                        values.append(",");
                    values.append(localSchema.getValue("info:value" + "#" + i));
                }
                addProperty(sysProps, "values",
                    values.toString());
            }
            String defaultVal = localSchema.getValue("info:default");
            if (defaultVal != null)
                addProperty(sysProps, "default", defaultVal);
            // For the other infos
            String [] infokeys = localSchema.getKeys("other:*");
            for (int j = 0; j < infokeys.length; j++)
            {
                String value = "";
                value = localSchema.getValue(infokeys[j]);
                addProperty(sysProps, infokeys[j], value);
            }

            // The caller's catalog is kept only when it is non-empty and multiple catalogs are
            // supported, and the schema follows the same rule. Otherwise the context defaults are
            // used, and the reassignment carries over to later rows.
            if (StringUtils.isNullOrEmpty(catalog) ||
                !context.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false))
            {
                catalog = context.getCatalogName();
            }

            if (StringUtils.isNullOrEmpty(schema) ||
                !context.getBooleanOption(DbOptions.SupportsMultipleSchemas, false))
            {
                schema = context.getSchemaName();
            }

            parameters.add(DataTypes.createParameter(
                catalog, schema, procedureName, name,
                direction, isNullable, required, isSensitive,
                dataType, strLength, null, paramDesc, ordinal++, sysProps));
        }
    }

    /**
     * Lists local tables from .rsd files, then built-in ones from collectStandardTables, then
     * remote ones. Each source is skipped for a key that an earlier source already produced.
     */
    private TableInfo[] collectTables(String catalog,
                                    String schema,
                                    String tableName,
                                    String[] tableTypes)
        throws Exception
    {
        // Collect the local schema files for the tables
        ScriptStore queryContext = getQueryContext();

        int staticTypes = getEnabledScriptTypes();
        // Bit 2 is removed so that built-in scripts are listed only through collectStandardTables.
        // For example, 7 becomes 5.
        int dynamicTypes = staticTypes & ~2;
        List<ResultRow> files = queryContext.getScriptFiles(dynamicTypes);
        Hashtable<String, TableInfo> tableHash = new Hashtable<String, TableInfo>();
        TableCollector tableCollector = new TableCollector();

        for (ResultRow file : files)
        {
            // Only search for rsd files
            String fileName = file.getValue("rsb:filename");
            if (!StringUtils.endsWith(fileName,
                ".rsd", true))
            {
                continue;
            }

            ScriptResource columnDef = queryContext.findScript(
                fileName, dynamicTypes);
            if (columnDef == null || isInternalResource(columnDef))
                continue;

            ScriptDefinition script = queryContext.loadScript(columnDef).header.getDefinition();
            if (script == null)
                continue;

            // Default table name(without path and ext)
            String locTable = null;
            if (2 == columnDef.ordinal)
                locTable = script.title.replace(" ", "");
            else
                locTable = stripExtension(fileName);
            // Get our own extra info
            String catName = null, scheName = null, tabType = null;
            boolean isHidden = false;
            List<String> customProps = new ArrayList<String>();

            if (script.otherInfo != null &&
                script.otherInfo.size() > 0)
            {
                String key = null, value = null;
                // Skip scripts marked as internal
                if(script.otherInfo.containsKey("isinternal"))
                    continue;

                Enumeration<String> keys = script.otherInfo.keys();

                while (keys.hasMoreElements())
                {
                    key = keys.nextElement();
                    value = script.otherInfo.get(key);

                    if (StringUtils.equalsIgnoreCase(
                        "IsHidden", key))
                    {
                        isHidden = StringUtils.toBoolean(value, false);
                    }
                    else if (StringUtils.equalsIgnoreCase("catalog", key))
                    {
                        catName = value;
                    }
                    else if (StringUtils.equalsIgnoreCase("schema", key))
                    {
                        scheName = value;
                    }
                    else if (StringUtils.equalsIgnoreCase("tabletype", key))
                    {
                        tabType = value;
                    }
                    else
                        addProperty(customProps, "other:" +
                            key, value);
                }
            }

            // A resource with ordinal 1 also records its table field as the Location property.
            if (columnDef.ordinal == 1)
                addProperty(customProps, "Location", columnDef.table);

            // If cannot get table type from script,
            // we should calculate it from the supported methods
            if (StringUtils.isNullOrEmpty(tabType))
                tabType = getTableType(script.methods);
            // Check if the supplied table type and table name match
            if ((tableTypes != null && !StringUtils.contains(tableTypes, tabType)) ||
                (tableName != null && !StringUtils.equalsIgnoreCase(tableName, locTable)))
            {
                // When tableTypes or tableName is given, the table type must be in that list and
                // the name must match exactly, ignoring case.
                continue;
            }

            // Update Insertable, Updatable, Deleteable
            int actions = getCapabilities(script.methods);
            // Capability bits 2, 4 and 8 become IsInsertable, IsUpdateable and IsDeletable. For
            // example, actions 6 sets the first two.
            if ((actions & 2) != 0)
            {
                customProps.add("IsInsertable");
                customProps.add("true");
            }
            if ((actions & 4) != 0)
            {
                customProps.add("IsUpdateable");
                customProps.add("true");
            }
            if ((actions & 8) != 0)
            {
                customProps.add("IsDeletable");
                customProps.add("true");
            }

            String properties = StringUtils.isNullOrEmpty(script.properties) ?
                null : script.properties;
            String description = StringUtils.isNullOrEmpty(script.description) ?
                "" : script.description;

            String realTableType = tabType;
            // We got everything, so add it to the result
            String resCatalog = context.getCatalogName();
            String resSchema = context.getSchemaName();

            // The catalog comes first from the script, then from the request when multiple
            // catalogs are supported, and otherwise from the context default. The schema follows
            // the same order.
            if (!StringUtils.isNullOrEmpty(catName))
                resCatalog = catName;
            else if (supportsCatalogs && !StringUtils.isNullOrEmpty(catalog))
                resCatalog = catalog;
            if (!StringUtils.isNullOrEmpty(scheName))
                resSchema = scheName;
            else if (supportsSchemas && !StringUtils.isNullOrEmpty(schema))
                resSchema = schema;

            // The table is kept only if the chosen catalog and schema match non-empty filters,
            // ignoring case. For example, with catalogs unsupported, a request for a catalog other
            // than the default drops tables that do not name one.
            if ((StringUtils.isNullOrEmpty(catalog) ||
                StringUtils.equalsIgnoreCase(resCatalog, catalog)) &&
                (StringUtils.isNullOrEmpty(schema) ||
                StringUtils.equalsIgnoreCase(resSchema, schema)))
            {
                TableInfo table = new TableInfo(resCatalog,
                    resSchema, locTable,
                    realTableType, properties, description, isHidden,
                    customProps);
                // Recording the key here means a built-in or remote table with the same lowercase
                // key is skipped later, so file-based definitions win.
                tableHash.put(tableKey(table), table);
                tableCollector.add(table);
            }
        }

        // Collect the local standard schema files for the tables if supported
        if ((staticTypes & 2) != 0)
        {
            // Built-in tables are added only when type 2 is enabled, and only for keys not already
            // taken.
            TableInfo[] standardTables =
                collectStandardTables(catalog, schema, tableName, tableTypes);
            if (standardTables != null)
            {
                for (TableInfo table : standardTables)
                {
                    if (!tableHash.containsKey(tableKey(table)))
                    {
                        tableCollector.add(table);
                        tableHash.put(tableKey(table), table);
                    }
                }
            }
        }

        // complete() must run before getItems. Remote tables are appended afterwards to the
        // returned list itself.
        tableCollector.complete();
        List<TableInfo> finalTables = tableCollector.getItems();

        if (dataAccess != null)
        {
            // Get the tables from remote server
            TableInfo[] remotes = dataAccess.getTables(catalog, schema, tableName,
                tableTypes);

            if (remotes != null)
            {
                for (TableInfo remote : remotes)
                {
                    // Add remote table only if it's not defined locally
                    if (!tableHash.containsKey(tableKey(remote)))
                    {
                        finalTables.add(remote);
                        tableHash.put(tableKey(remote), remote);
                    }
                }
            }
        }

        // Collect and return
        return finalTables.toArray(new TableInfo[finalTables.size()]);
    }

    private TableInfo[] collectStandardTables(String catalog,
                                    String schema,
                                    String tableName,
                                    String[] tableTypes)
        throws Exception
    {
        TableCollector res = new TableCollector();
        String defCatalog = context.getCatalogName();
        String defSchema = context.getSchemaName();

        // Each entry starts with the table type, followed by alternating key and value pairs. For
        // example, {"TABLE", "title", "Orders", "desc", "x"} lists table Orders of type TABLE.
        List<String[]> columns = getStandardTableProvider().getTables();
        for (String [] columnSet : columns)
        {
            String table = columnSet[0];
            String title = null;
            String catalogName = null;
            String schemaName = null;
            String prop = "", desc = "";
            boolean isHidden = false;
            boolean isInternal = false;

            List<String> customProps = new ArrayList<String>();
            customProps.add("IsStandardTable");
            customProps.add("true");

            for (int j = 1; j < columnSet.length; j += 2)
            {
                String key = columnSet[j];
                String val = columnSet[j + 1];
                if (StringUtils.equalsIgnoreCase(key, "title"))
                    title = val;
                else if (StringUtils.equalsIgnoreCase(key, "prop"))
                    prop = val;
                else if (StringUtils.equalsIgnoreCase(key, "desc"))
                    desc = val;
                else if (StringUtils.equalsIgnoreCase(key, "description"))
                    desc = val;
                else if (StringUtils.equalsIgnoreCase(key, "other:catalog"))
                    catalogName = val;
                else if (StringUtils.equalsIgnoreCase(key, "other:schema"))
                    schemaName = val;
                else if (StringUtils.equalsIgnoreCase(key, "other:ishidden"))
                {
                    isHidden = StringUtils.parseBoolean(val, false);
                }
                else if (StringUtils.equalsIgnoreCase(key, "other:isinternal"))
                {
                    isInternal = StringUtils.parseBoolean(val, false);
                    // The pair loop stops at other:isinternal, so pairs after it are not read and
                    // that key is not copied into customProps.
                    break;
                }

                // Every other: key read before that point, including other:catalog, other:schema
                // and other:ishidden, is also copied into customProps.
                if (StringUtils.startsWith(key,
                    "other:", true))
                {
                    customProps.add(key);
                    customProps.add(val);
                }
            }

            // Internal tables are not listed
            if (isInternal)
                continue;

            // The defaults follow the same order as collectTables: a named value first, then the
            // requested one when supported, then the context default.
            if (StringUtils.isNullOrEmpty(catalogName))
                catalogName = (supportsCatalogs && !StringUtils.isNullOrEmpty(catalog)) ?
                    catalog : defCatalog;
            if (StringUtils.isNullOrEmpty(schemaName))
                schemaName = (supportsSchemas && !StringUtils.isNullOrEmpty(schema)) ?
                    schema : defSchema;

            // Do not give tables that don't belong to the schema and catalog
            boolean match = ((StringUtils.isNullOrEmpty(catalog) || StringUtils.equalsIgnoreCase(
                catalogName, catalog)) && (StringUtils.isNullOrEmpty(schema) ||
                StringUtils.equalsIgnoreCase(schemaName, schema)));

            // If an exact table name is provided, match the title
            if (match && tableName != null)
                match = StringUtils.equalsIgnoreCase(title, tableName);

            // If the table type doesn't match, don't return this table
            if (match && tableTypes != null)
                match = StringUtils.contains(tableTypes, table);

            // Add this table if it meets the criteria
            if (match)
            {
                // title becomes the table name and the first array element the table type, which
                // is also what tableTypes is matched against.
                res.add(new TableInfo(
                    catalogName, schemaName,
                    title, table, prop, desc, isHidden, customProps));
            }
        }

        return res.toArray();
    }

    private static String columnKey(ColumnInfo column)
    {
        // Empty parts are left out together with their dot, and the result is lowercase. For
        // example, "Cat", "Sch", "Orders", "Id" gives "cat.sch.orders.id".
        StringBuilder key = new StringBuilder();
        if (!StringUtils.isNullOrEmpty(column.getCatalogName()))
            key.append(column.getCatalogName() + ".");
        if (!StringUtils.isNullOrEmpty(column.getSchemaName()))
            key.append(column.getSchemaName() + ".");
        if (!StringUtils.isNullOrEmpty(column.getTableName()))
            key.append(column.getTableName() + ".");
        if (!StringUtils.isNullOrEmpty(column.getColumnName()))
            key.append(column.getColumnName());

        return key.toString().toLowerCase();
    }

    private static String tableKey(TableInfo table)
    {
        StringBuilder key = new StringBuilder();
        if (!StringUtils.isNullOrEmpty(table.getCatalogName()))
            key.append(table.getCatalogName() + ".");
        if (!StringUtils.isNullOrEmpty(table.getSchemaName()))
            key.append(table.getSchemaName() + ".");
        // An InternalTableName extra property takes the place of the table name in the key.
        String tableName = table.getExtraInfo("InternalTableName");
        if (tableName == null)
            tableName = table.getTableName();
        key.append(tableName);

        return key.toString().toLowerCase();
    }

    static private String getTableType(String methods)
        throws CodedException
    {
        boolean support_get = false;
        boolean support_get_deleted = false;
        boolean support_post = false;
        boolean support_merge = false;
        boolean support_delete = false;

        // Empty methods mean TABLE, and "GET" alone means VIEW. Any other single method throws. A
        // comma-separated list must include GET and is a TABLE if it also has POST, MERGE or
        // DELETE, for example "GET,POST" gives TABLE and "GET,GETDELETED" gives VIEW.
        if (StringUtils.isNullOrEmpty(methods))
        {
            return "TABLE";
        }
        else if (methods.contains(","))
        {
            String[] parts = StringUtils.split(methods, true, ", ");
            for (String part : parts)
            {
                if (part.equalsIgnoreCase("GET"))
                    support_get = true;
                else if (part.equalsIgnoreCase("GETDELETED"))
                    support_get_deleted = true;
                else if (part.equalsIgnoreCase("POST"))
                    support_post = true;
                else if (part.equalsIgnoreCase("MERGE"))
                    support_merge = true;
                else if (part.equalsIgnoreCase("DELETE"))
                    support_delete = true;
            }
        }
        else if (methods.equalsIgnoreCase("GET"))
            return "VIEW";
        else
        {
            throw ErrorFactory.createErrorWithSource(ErrorSource.RSB,
                "Invalid method {0} found in the script.", new Object[] {methods});
        }

        if (!support_get)
        {
            throw ErrorFactory.createErrorWithSource(ErrorSource.RSB,
                "Invalid method {0} found in the script.", new Object[] {methods});
        }

        return (support_post || support_merge || support_delete) ?
            "TABLE" : "VIEW";
    }

    // Bit mask: 1 = file, 2 = built-in, 4 = customized
    private int getEnabledScriptTypes()
    {
        int staticTypes;
        String val = context.getConnectionProperty(
            "EnabledScriptTypes");
        // An empty EnabledScriptTypes property enables all three types. Otherwise only the FILE,
        // BUILDIN and CUSTOMIZED tokens set bits, for example "FILE,CUSTOMIZED" gives 5.
        if (StringUtils.isNullOrEmpty(val))
            staticTypes = 7;
        else
        {
            staticTypes = 0;
            String[] sources = StringUtils.tokenize(val, ",");

            if (StringUtils.indexOf(sources, "FILE") > -1)
                staticTypes |= 1;
            if (StringUtils.indexOf(sources, "BUILDIN") > -1)
                staticTypes |= 2;
            if (StringUtils.indexOf(sources, "CUSTOMIZED") > -1)
                staticTypes |= 4;
        }

        if (StringUtils.equalsIgnoreCase(context.getConnectionProperty(
            "MetadataSources"), "User"))
        {
            // MetadataSources set to User overrides the property above and always gives 5, which
            // leaves out built-in scripts.
            staticTypes = 5;
        }

        return staticTypes;
    }

    private static boolean isKnownInfoKey(String infoKey)
    {
        // A key matches ignoring case. knownInfoKeys must already be set by initKnownInfoKeys.
        for (int i = 0; i < knownInfoKeys.length; i++)
        {
            if (StringUtils.equalsIgnoreCase(knownInfoKeys[i], infoKey))
                return true;
        }
        return false;
    }

    private static void initKnownInfoKeys()
    {
        if (knownInfoKeys == null)
        {
            knownInfoKeys = new String[]
            {
                "info:type", "info:name", "info:datatype",
                "info:iskey", "info:isreadonly", "info:isnullable",
                "info:description", "info:columnsize", "info:scale",
                "info:references"
            };
        }
    }

    /**
     * Builds the cached info row from a table script. The header adds rsb: values and an other:
     * entry for each other-info key, and each variable element found two levels under the root
     * adds a set: entry with its default value.
     */
    private static ResultRow loadScriptInfo(ScriptFile script)
        throws CodedException
    {
        ResultRow info = RowFactory.createRow();

        // Load the RSB values to the result row
        ScriptDefinition definition = script.header.getDefinition();
        if (definition != null)
        {
            info.setValue("rsb:opname", definition.opName);
            info.setValue("rsb:methods", definition.methods);
            info.setValue("rsb:properties", definition.properties);
            info.setValue("rsb:description", definition.description);
            String key = null, value = null;
            if (definition.otherInfo != null &&
                definition.otherInfo.size() > 0)
            {
                Enumeration<String> keys = definition.otherInfo.keys();
                while (keys.hasMoreElements())
                {
                    key = keys.nextElement();
                    value = definition.otherInfo.get(key);
                    info.setValue("other:" + key, value);
                }
            }
        }
        // Load the RSD variables to the result rows
        if (script.root != null)
        {
            for (int i = 0; i < script.root.getChildCount(); i++)
            {
                XmlNode group = script.root.getChild(i);
                if (group != null &&
                    group.kind instanceof XmlContainerNode)
                {
                    for (int j = 0; j < group.getChildCount(); j++)
                    {
                        XmlNode var = group.getChild(j);
                        if (var != null &&
                            var.kind instanceof XmlValueNode)
                        {
                            String variable = null;
                            String defaultValue = null;
                            // The attribute named attr gives the variable name and the one named
                            // value gives its default. Both are needed, but an empty default is
                            // still stored.
                            for (Object property : var.attributes)
                            {
                                if (property instanceof XmlAttribute)
                                {
                                    XmlAttribute attr = (XmlAttribute)property;
                                    if (StringUtils.equalsIgnoreCase("attr", attr.getName()))
                                        variable = attr.getValue();
                                    else if (StringUtils.equalsIgnoreCase("value", attr.getName()))
                                        defaultValue = attr.getValue();
                                }

                            }

                            if (!StringUtils.isNullOrEmpty(variable) &&
                                defaultValue != null)
                                info.setValue("set:" + variable, defaultValue);
                        }
                    }
                }
            }
        }

        return info;
    }

    /**
     * Lists catalog and schema pairs in one of four ways, chosen by whether multiple catalogs and
     * multiple schemas are supported. Null filters match everything, and names are compared
     * ignoring case.
     */
    private SchemaInfo[] collectSchemas(String catalog,
        String schema)
        throws Exception
    {
        List<SchemaInfo> schemas = new ArrayList<SchemaInfo>();
        String defCatalog = context.getCatalogName();
        String defSchema = context.getSchemaName();
        CatalogInfo[] catalogInfos = null;

        if (context.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false) &&
            context.getBooleanOption(DbOptions.SupportsMultipleSchemas, false))
        {
            catalogInfos = context.getCatalogs();
            // When getCatalogs returns null, the loop runs once with a null catalog, so the
            // schemas are fetched with getSchemas(null).
            int count = 1;
            if (catalogInfos != null)
                count = catalogInfos.length;
            for (int i = 0; i < count; i++)
            {
                String tcatalog = null;
                SchemaInfo[] tSchemas = null;
                if (catalogInfos != null)
                {
                    tcatalog = catalogInfos[i].getCatalogName();
                    if (catalog != null &&
                        !StringUtils.equalsIgnoreCase(catalog, tcatalog))
                    {
                        continue;
                    }
                }

                tSchemas = context.getSchemas(tcatalog);

                for (int j = 0; tSchemas != null &&
                    j < tSchemas.length; j++)
                {
                    SchemaInfo tSchema = tSchemas[j];
                    if (schema == null ||
                        StringUtils.equalsIgnoreCase(schema, tSchema.getSchemaName()))
                    {
                        // A schema with no catalog is copied with the catalog it was listed under.
                        if (tSchema.getCatalogName() == null)
                            tSchema = SchemaInfo.createFrom(
                                tSchema, tcatalog, tSchema.getSchemaName());
                        schemas.add(tSchema);
                    }
                }
            }
        }
        else if (context.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false))
        {
            catalogInfos = context.getCatalogs();
            if (catalogInfos != null &&
                catalogInfos.length > 0)
            {
                for (CatalogInfo catalogInfo : catalogInfos)
                {
                    // Catalogs only: each matching catalog is paired with the default schema, so a
                    // schema filter must equal that default.
                    if ((catalog == null ||
                        StringUtils.equalsIgnoreCase(catalog, catalogInfo.getCatalogName())) &&
                        (schema == null ||
                        StringUtils.equalsIgnoreCase(schema, defSchema)))
                    {
                        schemas.add(new SchemaInfo(
                            catalogInfo.getCatalogName(), defSchema, null));
                    }
                }
            }
        }
        else if (context.getBooleanOption(DbOptions.SupportsMultipleSchemas, false))
        {
            SchemaInfo[] schemaInfos = context.getSchemas(defCatalog);

            for (int i = 0; schemaInfos != null &&
                i < schemaInfos.length; i++)
            {
                SchemaInfo tSchema = schemaInfos[i];
                // Schemas only: every schema is listed under the default catalog, and a catalog
                // filter must equal that default.
                if (catalog == null ||
                    StringUtils.equalsIgnoreCase(catalog, defCatalog))
                {
                    if (tSchema.getCatalogName() == null)
                        tSchema = SchemaInfo.createFrom(
                            tSchema, defCatalog, tSchema.getSchemaName());
                    if (schema == null ||
                        StringUtils.equalsIgnoreCase(schema, tSchema.getSchemaName()))
                    {
                        schemas.add(tSchema);
                    }
                }
            }
        }
        else
        {
            if ((catalog == null ||
                StringUtils.equalsIgnoreCase(catalog, defCatalog)) &&
                (schema == null ||
                StringUtils.equalsIgnoreCase(schema, defSchema)))
            {
                // Neither supported: at most the single default pair is returned, and an empty
                // array when a filter does not match it.
                schemas.add(new SchemaInfo(defCatalog, defSchema, null));
            }
        }

        return schemas.toArray(new SchemaInfo[schemas.size()]);
    }

    private static int indexOfParameter(List<SpParameterInfo> parameters,
        String parameterName)
    {
        // The name is passed through SqlUtilities.getRawParameterName before comparing. Only
        // parameters with type 1 or 2 can match, ignoring case, and -1 means not found.
        String parameter = SqlUtilities.getRawParameterName(parameterName);

        for (int i = 0; i < parameters.size(); i++)
        {
            SpParameterInfo info = parameters.get(i);

            if ((info.getParamType() == 1 ||
                info.getParamType() == 2) &&
                StringUtils.equalsIgnoreCase(info.getParameterName(), parameter))
            {
                return i;
            }
        }

        return -1;
    }

    private static int nextInputParameterIndex(List<SpParameterInfo> parameters,
        int startIndex)
    {
        // Returns the first parameter of type 1 or 2 at or after startIndex, or -1.
        for (int i = startIndex; i < parameters.size(); i++)
        {
            SpParameterInfo info = parameters.get(i);

            if (info.getParamType() == 1 ||
                info.getParamType() == 2)
            {
                return i;
            }
        }

        return -1;
    }

    private static void checkRequiredParameters(String procedureName,
        List<SpParameterInfo> parameters)
        throws Exception
    {
        for (int i = 0; i < parameters.size(); i++)
        {
            SpParameterInfo info = parameters.get(i);

            // Any parameter still left that has type 1 or 2, is not an array, is required and has
            // no default makes the call fail.
            if ((info.getParamType() == 1 ||
                info.getParamType() == 2) &&
                !StringUtils.toBoolean(info.getExtraInfo("IsArray"), false) &&
                info.getIsRequired() && info.getExtraInfo("default") == null)
            {
                throw ErrorFactory.createErrorWithSource(ErrorSource.RSB,
                    "The parameter [{0}] is required to have a value in order to execute [{1}].",
                    new Object[] { info.getParameterName(), procedureName });
            }
        }
    }

    private static <T> void matchNamedParameters(String procedureName,
        ProcedureParameterList procedureParameters, List<T> inputParameters, boolean assumeProxy)
        throws Exception
    {
        // Works on a copy, so the procedure's own list is never changed. Each matched non-array
        // parameter is moved to readOnlyParameters, while array parameters stay and can be matched
        // again.
        List<SpParameterInfo> parameters = new ArrayList<SpParameterInfo>(procedureParameters.getItems());
        List<SpParameterInfo> readOnlyParameters = new ArrayList<SpParameterInfo>();

        if (inputParameters == null)
            inputParameters = new ArrayList<T>();

        for (int i = 0; i < inputParameters.size(); i++)
        {
            Object itemName = inputParameters.get(i);

            String paramName = null;
            if (itemName instanceof SqlColumn)
                paramName = ((SqlColumn)itemName).getColumnName();
            else if (itemName instanceof QueryParameter)
                paramName = ((QueryParameter)itemName).getName();
            else
                paramName = null;

            // Every argument must carry a name here. An unnamed argument is reported as mixing
            // named and positional ones.
            if (StringUtils.isNullOrEmpty(paramName))
            {
                throw ErrorFactory.createErrorWithSource(ErrorSource.RSB,
                    "Cannot mix named and positional EXEC parameters");
            }

            int index = indexOfParameter(parameters, paramName);
            if (index < 0)
            {
                // An unknown name fails only when assumeProxy is set, which callers pass as the
                // opposite of the wildcard flag. A repeated name that was already consumed is not
                // reported.
                if (assumeProxy && indexOfParameter(readOnlyParameters, paramName) < 0)
                {
                    throw ErrorFactory.createErrorWithSource(ErrorSource.RSB,
                        "The parameter '{0}' does not exist.", new Object[] { paramName });
                }
            }
            else
            {
                if (!StringUtils.toBoolean(parameters.get(index).getExtraInfo("IsArray"), false))
                {
                    readOnlyParameters.add(parameters.get(index));
                    parameters.remove(index);
                }
            }
        }

        checkRequiredParameters(procedureName, parameters);
    }

    private static <T> void matchPositionalParameters(String procedureName,
        ProcedureParameterList procedureParameters, List<T> inputParameters, boolean assumeProxy,
        boolean mixValidationNeeded)
        throws Exception
    {
        String paramName = null;
        // Parameters are consumed in order from a copy. For example, with a, an array b, and c as
        // inputs and four arguments, a is removed, b is kept, c is removed, and the fourth
        // argument finds nothing and fails when assumeProxy is set.
        List<SpParameterInfo> parameters = new ArrayList<SpParameterInfo>(procedureParameters.getItems());

        int index = 0;

        if (inputParameters == null)
            inputParameters = new ArrayList<T>();

        for (int i = 0; i < inputParameters.size(); i++)
        {
            Object itemName = inputParameters.get(i);

            if (itemName instanceof SqlColumn)
                paramName = ((SqlColumn)itemName).getColumnName();
            else if (itemName instanceof SqlValueExpression)
                paramName = ((SqlValueExpression)itemName).getParameterName();
            else if (itemName instanceof QueryParameter)
                paramName = ((QueryParameter)itemName).getName();
            else
                paramName = null;

            // When mixing is checked, any named argument in a positional list fails.
            if (mixValidationNeeded &&
                !StringUtils.isNullOrEmpty(paramName))
            {
                throw ErrorFactory.createErrorWithSource(ErrorSource.RSB,
                    "Cannot mix named and positional EXEC parameters");
            }

            int found = nextInputParameterIndex(parameters, index);
            if (found < 0)
            {
                if (assumeProxy)
                {
                    throw ErrorFactory.createErrorWithSource(ErrorSource.RSB,
                        "The parameter '{0}' does not exist.",
                        new Object[] { paramName == null ? i + "" : paramName });
                }
            }
            else
            {
                // A non-array parameter is removed, and index stays put because the list shifts.
                // An array parameter stays, and index moves past it.
                if (!StringUtils.toBoolean(parameters.get(found).getExtraInfo("IsArray"), false))
                {
                    parameters.remove(found);
                    index = found;
                }
                else
                {
                    index = found + 1;
                }
            }
        }

        checkRequiredParameters(procedureName, parameters);
    }

    private static void validateProcedureParameters(ProcedureParameterList procParameters,
        ProcedureQuery procedureStatement, QueryParameterCollection parameters)
        throws Exception
    {
        SqlStatement statement = procedureStatement.getParser().getStatement();

        String schema = null;
        // Every parameter must share the first parameter's schema, ignoring case. Otherwise the
        // procedure is ambiguous across schemas and the call fails.
        if (procParameters.count() > 0)
            schema = procParameters.getParameter(0).getSchemaName();

        List<SpParameterInfo> procParamCollection = procParameters.getItems();
        for (SpParameterInfo procParam : procParamCollection)
        {
            if (!StringUtils.equalsIgnoreCase(schema, procParam.getSchemaName()))
            {
                throw ErrorFactory.createErrorWithSource(ErrorSource.RSB,
                    "Ambiguous stored procedure reference found in multiple schemas, please"+
                    " specify schema name for procedure [{0}].",
                    new Object[] {statement == null ?
                    procedureStatement.getParser().getOriginal(): statement.getTableName()});
            }
        }

        if (statement instanceof SqlExecStatement)
        {
            SqlCollection paramColumns = statement.getColumns();

            // For EXEC, the first argument decides the style: a named first column means named
            // matching. With no arguments it counts as named, so only the required check applies.
            boolean named = true;
            if (paramColumns.size() > 0)
                named = !StringUtils.isNullOrEmpty(((SqlColumn)paramColumns.get(0)).getColumnName());

            if (named)
            {
                matchNamedParameters(statement.getTableName(), procParameters,
                    paramColumns, !procedureStatement.getWildcard());
            }
            else
            {
                matchPositionalParameters(statement.getTableName(), procParameters,
                    paramColumns, !procedureStatement.getWildcard(), true);
            }
        }
        else if (statement instanceof SqlCallSPStatement)
        {
            SqlCollection spParamColumns = statement.getParameterList();
            // CALL arguments are always matched by position, without the mixing check.
            matchPositionalParameters(statement.getTableName(), procParameters,
                spParamColumns, !procedureStatement.getWildcard(), false);
        }
        else
        {
            // Other statements decide the style from the first query parameter's name, and with no
            // parameters they count as named.
            boolean named = true;
            if (parameters != null &&
                parameters.size() > 0)
            {
                named = !StringUtils.isNullOrEmpty(parameters.get(0).getName());
            }

            if (named)
            {
                matchNamedParameters(procedureStatement.getParser().getOriginal(),
                    procParameters, parameters, !procedureStatement.getWildcard());
            }
            else
            {
                matchPositionalParameters(procedureStatement.getParser().getOriginal(),
                    procParameters, parameters, !procedureStatement.getWildcard(), true);
            }
        }
    }
}
