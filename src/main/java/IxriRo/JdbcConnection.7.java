package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataTypeExtension;
import cdata.sql.IFunctionResolver;
import cdata.sql.IProviderOptionsExtension;
import cdata.sql.ITableTypeExtension;
import cdata.sql.IndexInfo;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class JdbcConnection implements ConnectionBase, MetadataProvider {
    /**
     * A single static instance, so every connection that synchronizes on it shares one lock.
     */
    public static final Object LOCK = new Object();

    /**
     * AtomicLong so concurrent callers draw distinct values. The first value drawn is 1.
     */
    private static AtomicLong nextId = new AtomicLong(1);
    public static final String PRODUCT_NAME = "CData";
    public static final String CONNECTION_OBJECT_KEY = "connectionobject";
    public static final String LOG_FILE_KEY = "CDATA_LOG_FILE";
    public static final String LOG_VERBOSITY_KEY = "CDATA_LOG_VERBOSITY";
    public static final int DEFAULT_FLAGS = 0;

    private static HashMap<String, Boolean> flagCache;
    private static boolean initialized = false;

    /**
     * Hashtable rejects null keys and null values, so absent properties must be left out rather
     * than stored as null.
     */
    protected Hashtable<String, Object> properties = new Hashtable<String, Object>();

    protected SettingsBag settings2 = new SettingsBag();

    protected SessionState connectionSettings;
    private int connectionId;

    /**
     * Tables that MetadataUtil excludes return an empty array at once, before any data access call
     * and with no filters appended.
     */
    PrimaryKeyInfo[] listPrimaryKeys(String catalog, String schema, String table, PrimaryKeyListOptions options) throws Exception  {
        if (MetadataUtil.isExcludedTable(catalog, schema, table))
            return new PrimaryKeyInfo[0];

        IDataAccess gda = getDataAccess2();

        PrimaryKeyList list = new PrimaryKeyList();
        ColumnList columns = new ColumnList();

        SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", options.ignoreCase);
        SearchFilter schemaFilter = SearchFilter.create(schema, "SchemaName", options.ignoreCase);
        SearchFilter tableFilter = SearchFilter.create(table, "TableName", options.ignoreCase);
        List<SearchFilter> filters = new ArrayList<SearchFilter>();

        // When the data access filters metadata queries itself, the raw arguments go straight
        // through and no client-side filters are added.
        if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
            PrimaryKeyInfo[] pks = gda.getPrimaryKeys(catalog, schema, table);
            list.add(pks);
        } else {

            String catalogTemp = "";
            String schemaTemp = "";
            String tableTemp = "";

            // Only a mode-1 filter passes its value to the data access. Any other mode sends null
            // so the query returns a wider set, and the special-status filters added below narrow
            // it afterwards.
            if (catalogFilter.mode == 1) {
                catalogTemp = catalogFilter.value;
            } else {
                catalogTemp = null;
            }

            if (schemaFilter.mode == 1) {
                schemaTemp = schemaFilter.value;
            } else {
                schemaTemp = null;
            }

            if (tableFilter.mode == 1) {
                tableTemp = tableFilter.value;
            } else {
                tableTemp = null;
            }

            // This runs only when both the caller and the ExpandCatalogSchemas option allow
            // expansion. Each table is then queried one by one, so the results are already scoped
            // and no client-side filters are appended on this path.
            if (options.expandCatalogSchemas && getBooleanOption(DbOptions.ExpandCatalogSchemas, true)) {
                TableListOptions tableOptions = new TableListOptions();
                tableOptions.expandCatalogSchemas = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
                tableOptions.requireMatch = options.requireMatch;
                tableOptions.includeViews = false;
                tableOptions.includeTables = true;
                tableOptions.throwOnError = (options.throwOnError);

                TableInfo[] tables = null;
                // A failed listing is swallowed unless it is fatal, either for metadata when
                // throwOnError is set or for this connection. The array then stays null and counts
                // as zero entries.
                try { tables = getTableInfos(catalog, schema, table, tableOptions); }
                catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata2(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }

                TableInfo[] views = null;
                try { views = getViewInfos(catalog, schema, table, tableOptions); }
                catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata2(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }

                int tlen = tables == null ? 0 : tables.length;
                int vlen = views == null ? 0 : views.length;
                int len = tlen + vlen;

                TableInfo temp;
                PrimaryKeyInfo[] pks;

                // Tables come first, then views, in one index range. For example, with 3 tables
                // and 2 views, len is 5 and i = 3 reads views[0].
                for (int i = 0; i < len; i++) {
                    try {
                        temp = i < tlen ? tables[i] : views[i - tlen];

                        pks = gda.getPrimaryKeys(temp.getCatalogName(), temp.getSchemaName(), temp.getTableName());
                        // A null result means the data access cannot report keys for this table.
                        // Its columns are collected instead, so keys can be derived from the isKey
                        // flags below.
                        if (pks != null) {
                            list.add(pks);
                        }
                        else {
                            ColumnListOptions columnOptions = new ColumnListOptions();
                            columnOptions.expandCatalogSchemas = (options.expandCatalogSchemas);
                            columnOptions.ignoreCase = (options.ignoreCase);
                            columnOptions.requireMatch = (options.requireMatch);
                            columnOptions.includeNulls = (options.includeNulls);
                            columnOptions.throwOnError = (options.throwOnError);
                            columns.add(getColumnInfos(temp.getCatalogName(), temp.getSchemaName(), temp.getTableName(), columnOptions));
                        }
                    } catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata2(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }
                }
            } else {
                // If the data access returns null, the columns for the same catalog, schema and
                // table are gathered for key derivation.
                PrimaryKeyInfo[] pks = gda.getPrimaryKeys(catalogTemp, schemaTemp, tableTemp);
                if (pks != null) {
                    list.add(pks);
                }
                else {
                    ColumnListOptions columnOptions = new ColumnListOptions();
                    columnOptions.expandCatalogSchemas = (options.expandCatalogSchemas);
                    columnOptions.ignoreCase = (options.ignoreCase);
                    columnOptions.requireMatch = (options.requireMatch);
                    columnOptions.includeNulls = (options.includeNulls);
                    columnOptions.throwOnError = (options.throwOnError);
                    columns.add(getColumnInfos(catalogTemp, schemaTemp, tableTemp, columnOptions));
                }

                if (isSpecialStatus(catalogFilter)) {
                    filters.add(catalogFilter);
                }

                if (isSpecialStatus(schemaFilter)) {
                    filters.add(schemaFilter);
                }

                if (isSpecialStatus(tableFilter)) {
                    filters.add(tableFilter);
                }
            }
        }

        // Keys reported by the data access win. Derivation from columns only happens when none
        // were reported. On the SupportMetaQueryFilter path no columns are ever gathered, so
        // nothing is derived there.
        if (list != null && list.size() > 0) {
            list.addAll(filters);
            return list.toArray();
        }

        // No primary keys reported by the data access: derive them from the key columns.
        String globalCatalog = getCatalogName();
        String globalSchema = getSchemaName();
        ColumnInfo column = null;
        String catalogTemp2 = null;
        String schemaTemp2 = null;
        StringBuilder sb = new StringBuilder(30);
        String name = "";
        HashMap<String, Short> counts = new HashMap<String, Short>();
        short seq = 0;

        for (int i = 0; i < columns.size(); i++) {
            column = (ColumnInfo)columns.get(i);
            if (column.getIsKey()) {
                catalogTemp2 = column.getCatalogName();
                // A column with no catalog or schema of its own falls back to the connection's
                // current catalog and schema, which may also be null.
                if (catalogTemp2 == null) {
                    catalogTemp2 = globalCatalog;
                }

                schemaTemp2 = column.getSchemaName();
                if (schemaTemp2 == null) {
                    schemaTemp2 = globalSchema;
                }

                name = column.getExtraInfo("PrimaryKeyName");

                sb.setLength(0);
                // Without a PrimaryKeyName, the name is built from the non-null parts. For
                // example, catalog "C", schema null and table "T" give "C_T_PRIMARYKEY".
                if (StringUtil.isNullOrEmpty(name)) {
                    if (catalogTemp2 != null) {
                        sb.append(catalogTemp2).append("_");
                    }

                    if (schemaTemp2 != null) {
                        sb.append(schemaTemp2).append("_");
                    }

                    sb.append(column.getTableName()).append("_PRIMARYKEY");
                } else {
                    sb.append(name);
                }

                name = sb.toString();

                // The sequence counts columns per key name in column order, starting at 1. A
                // three-column key gets 1, 2 and 3. Two tables with the same explicit
                // PrimaryKeyName share one counter.
                if (false == counts.containsKey(name)) {
                    seq = 1;
                } else {
                    seq = (short)(1 + counts.get(name));
                }
                counts.put(name, seq);

                list.add(new PrimaryKeyInfo(seq, name, catalogTemp2, schemaTemp2, column.getTableName(), column.getColumnName(), null));
            }
        }

        // Filters are appended after the derived rows, as in the early return above.
        list.addAll(filters);

        return list.toArray();
    }

    /**
     * This overload never throws for non-fatal per-table errors, because throwOnError is passed as
     * false.
     */
    ForeignKeyInfo[] listForeignKeys(String catalog, String schema, String table, int direction) throws Exception  {
        return listForeignKeysFiltered(catalog, schema, table, direction, false);
    }

    ForeignKeyInfo[] listForeignKeysFiltered(String catalog, String schema, String table, int direction, boolean throwOnError) throws Exception  {
        IDataAccess gda = getDataAccess2();

        // A non-null answer from the data access is returned unchanged, with no filtering.
        ForeignKeyInfo[] list = gda.getForeignKeys(catalog, schema, table, direction);
        if (list != null) return list;

        // For direction 2 the keys are found in reverse. Every table in the catalog and schema is
        // scanned for its foreign keys, and only those pointing at a key column of the given table
        // are kept. This costs one lookup per table.
        if (2 == direction) {
            ColumnInfo[] columns = getKeyColumns2(catalog, schema, table);
            TableInfo[] tables = getTables(catalog, schema, null);

            ForeignKeyList l = new ForeignKeyList();

            for (TableInfo tmp:tables) {
                try { l.add(getForeignKeys2(tmp.getCatalogName(), tmp.getSchemaName(), tmp.getTableName(), throwOnError)); }
                catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata2(ex) && throwOnError) || isFatalException(this, ex)) throw ex; }
            }

            ForeignKeyInfo[] all = l.toArray();

            ForeignKeyList matches = new ForeignKeyList();

            // Matching compares only column and table names, ignoring case. Catalog and schema
            // names of the referenced table are not compared.
            for (ColumnInfo column: columns) {
                for (ForeignKeyInfo temp:all) {
                    if (StringUtil.equalsIgnoreCase(column.getColumnName(), temp.getPkColumnName()) &&
                        StringUtil.equalsIgnoreCase(column.getTableName(), temp.getPkTableName()))
                        matches.add(temp);
                }
            }

            list = matches.toArray();
        } else {
            list = getForeignKeys2(catalog, schema, table, throwOnError);
        }

        return list;
    }

    SpInfo[] listProcedures(String catalog, String schema, String procedure, ProcedureListOptions options) throws Exception  {
        IDataAccess gda = getDataAccess2();

        SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", options.ignoreCase);
        SearchFilter schemaFilter = SearchFilter.create(schema, "SchemaName", options.ignoreCase);
        SearchFilter procedureFilter = SearchFilter.create(procedure, "ProcedureName", options.ignoreCase);


        ProcedureList procedures = new ProcedureList();
        List<SearchFilter> filters = new ArrayList<SearchFilter>();

        // Same three paths as listPrimaryKeys: the data access filters itself, full metadata is
        // fetched once, or queries are narrowed per catalog and schema.
        if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
            SpInfo[] list = gda.getProcedures(catalog, schema, procedure);
            procedures.add(list);
        } else {
            String[] nameSupport = (String[])getDbOption(DbOptions.QueryFullMetadata);
            // When QueryFullMetadata lists "Procedures", everything is fetched with nulls. Every
            // filter whose mode is not 0 is then applied client-side.
            if (indexOfValue(nameSupport, "Procedures") > -1) {
                procedures.add(gda.getProcedures(null, null, null));

                if (catalogFilter.mode != 0) {
                    filters.add(catalogFilter);
                }

                if (schemaFilter.mode != 0) {
                    filters.add(schemaFilter);
                }

                if (procedureFilter.mode != 0) {
                    filters.add(procedureFilter);
                }
            } else {
                String catalogTemp = "";
                String schemaTemp = "";
                String procedureTemp = "";

                if (catalogFilter.mode == 1) {
                    catalogTemp = catalogFilter.value;
                } else {
                    catalogTemp = null;
                }

                if (schemaFilter.mode == 1) {
                    schemaTemp = schemaFilter.value;
                } else {
                    schemaTemp = null;
                }

                // The procedure name is never sent to the data access. Its filter is always
                // appended below, so name matching happens only client-side.
                procedureTemp = null; // never filter by default.

                if (options.expandCatalogSchemas) {
                    // Expansion issues one query per schema returned by loadSchemasFiltered. A
                    // failing schema is skipped unless the error is fatal.
                    SchemaInfo[] schemas = loadSchemasFiltered(catalog, schema, false, options.throwOnError);

                    for (SchemaInfo info : schemas) {
                        try { procedures.add(gda.getProcedures(info.getCatalogName(), info.getSchemaName(), procedureTemp)); }
                        catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata2(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }
                    }
                } else {
                    procedures.add(gda.getProcedures(catalogTemp, schemaTemp, procedureTemp));
                }

                if (isSpecialStatus(catalogFilter)) {
                    filters.add(catalogFilter);
                }
                if (isSpecialStatus(schemaFilter)) {
                    filters.add(schemaFilter);
                }

                filters.add(procedureFilter);
            }
        }

        // The extra ProcedureName filter is added exactly when addNameFilter is false.
        if (!options.addNameFilter) {
            filters.add(new SearchFilter(1001, null, null, "ProcedureName"));
        }

        procedures.addAll(filters);

        if (options.sortResults) {
            procedures.sort();
        }

        return procedures.toArray();
    }

    SpParameterInfo[] listProcedureParameters(String catalog, String schema, String procedure, ParameterListOptions options) throws Exception  {
        IDataAccess gda = getDataAccess2();

        SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", options.ignoreCase);
        SearchFilter schemaFilter = SearchFilter.create(schema, "SchemaName", options.ignoreCase);
        SearchFilter procedureFilter = SearchFilter.create(procedure, "ProcedureName", options.ignoreCase);

        ParameterList parms = new ParameterList();
        List<SearchFilter> filters = new ArrayList<SearchFilter>();

        if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
            SpParameterInfo[] list = gda.getProcedureParameters(catalog, schema, procedure);
            parms.add(list);
        } else {
            String[] nameSupport = (String[])getDbOption(DbOptions.QueryFullMetadata);
            if (indexOfValue(nameSupport, "SPParameters") > -1) {
                // Under QueryFullMetadata, a procedure name that isDefaultCatalog accepts is
                // looked up in the view store under procedure + ".rsb", for example "X.rsb".
                // Parameters come from the default data access only if that entry exists;
                // otherwise nothing is added.
                String key;
                if (MetadataUtil.isDefaultCatalog(procedure)) {
                    key = procedure + "." + "rsb";
                    if (getViewStore().find(key) != null) {
                        SpParameterInfo[] list = getDefaultDataAccess().getProcedureParameters(catalog, schema, procedure);
                        parms.add(list);
                    }
                } else {
                    SpParameterInfo[] list = gda.getProcedureParameters(null, null, null);
                    parms.add(list);

                    if (catalogFilter.mode != 0) {
                        filters.add( catalogFilter);
                    }

                    if (schemaFilter.mode != 0) {
                        filters.add(schemaFilter);
                    }

                    if (procedureFilter.mode != 0) {
                        filters.add(procedureFilter);
                    }
                }
            } else {
                String catalogTemp = "";
                String schemaTemp = "";
                String procedureTemp = "";

                if (catalogFilter.mode == 1) {
                    catalogTemp = catalogFilter.value;
                } else {
                    catalogTemp = null;
                }

                if (schemaFilter.mode == 1) {
                    schemaTemp = schemaFilter.value;
                } else {
                    schemaTemp = null;
                }

                if (procedureFilter.mode == 1) {
                    procedureTemp = procedureFilter.value;
                } else {
                    procedureTemp = null;
                }

                // When settings2 is enabled, the connection's default catalog and schema are never
                // substituted and expansion is skipped.
                boolean useSettings = this.settings2.isEnabled();

                boolean hasCatalogSupport = getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
                // The default catalog is used only if the driver supports multiple catalogs and
                // the connection's catalog is non-empty. The schema rule below mirrors this one.
                if (catalogTemp == null && hasCatalogSupport && !useSettings) {
                    String catalogDefault = getCatalogName();
                    if (!StringUtil.isNullOrEmpty(catalogDefault)) {
                        catalogTemp = catalogDefault;
                    }
                }

                boolean hasSchemaSupport = getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
                if (schemaTemp == null && hasSchemaSupport && !useSettings) {
                    String schemaDefault = getSchemaName();
                    if (!StringUtil.isNullOrEmpty(schemaDefault)) {
                        schemaTemp = schemaDefault;
                    }
                }

                boolean shouldExpand = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
                boolean procList = (procedureTemp == null && shouldExpand);
                boolean catList = (catalogTemp == null && shouldExpand && hasCatalogSupport);
                boolean schemaList = (schemaTemp == null && shouldExpand && hasSchemaSupport);

                // Expansion needs all of the following: the caller allows it, at least one of
                // procedure, catalog or schema is still unresolved, settings2 is off, and no "rsb"
                // resource exists for the resolved triple.
                boolean needToExpand = (options.expandCatalogSchemas &&
                                        (procList || catList || schemaList) && !useSettings && findResource(catalogTemp, schemaTemp, procedureTemp, "rsb") == null);

                if (needToExpand) {
                    // The procedure list is built unsorted because it is only iterated to query
                    // parameters one procedure at a time.
                    ProcedureListOptions options2 = new ProcedureListOptions();
                    options2.expandCatalogSchemas = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
                    options2.addNameFilter = options.addNameFilter;
                    options2.sortResults = (false);
                    options2.throwOnError = options.throwOnError;

                    SpInfo[] procs = listProcedures(catalogTemp, schemaTemp, procedureTemp, options2);

                    if (procs != null) {
                        for (SpInfo info:procs) {
                            try {
                                SpParameterInfo[] list = gda.getProcedureParameters(info.getCatalogName(), info.getSchemaName(), info.getProcedureName());
                                parms.add(list);
                            } catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata2(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }
                        }
                    }
                } else {
                    SpParameterInfo[] list = gda.getProcedureParameters(catalogTemp, schemaTemp, procedureTemp);
                    parms.add(list);
                }

                if (isSpecialStatus(catalogFilter)) {
                    filters.add(catalogFilter);
                }

                if (isSpecialStatus(schemaFilter)) {
                    filters.add(schemaFilter);
                }

                if (isSpecialStatus(procedureFilter)) {
                    filters.add(procedureFilter);
                }
            }
        }

        if (!options.excludeDirection) {
            // The Direction "3" filter is added only if isSpecialStatus accepts it. The Direction
            // "5" and ColumnName filters below are added whenever their exclude flags are false.
            SearchFilter filter = new SearchFilter(6, "3", null, "Direction");
            if (isSpecialStatus(filter)) {
                filters.add(filter);
            }
        }

        if (!options.excludeOutDirection) {
            SearchFilter filter = new SearchFilter(6, "5", null, "Direction");
            filters.add(filter);
        }

        if (!options.excludeColumnName) {
            SearchFilter filter = new SearchFilter(6, "*", null, "ColumnName");
            filters.add(filter);
        }

        parms.addAll(filters);

        return parms.toArray();
    }

    SpInfo[] listFunctions(String catalog, String schema, String func, FunctionListOptions options) throws Exception  {
        IDataAccess gda = getDataAccess2();

        SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", options.ignoreCase);
        SearchFilter schemaFilter = SearchFilter.create(schema, "SchemaName", options.ignoreCase);
        SearchFilter funcFilter = SearchFilter.create(func, "FunctionName", options.ignoreCase);

        ProcedureList procedures = new ProcedureList();
        List<SearchFilter> filters = new ArrayList<SearchFilter>();

        if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
            SpInfo[] list = gda.getFunctions(catalog, schema, func);
            procedures.add(list);
        } else {
            String[] nameSupport = (String[])getDbOption(DbOptions.QueryFullMetadata);
            if (indexOfValue(nameSupport, "Functions") > -1) {
                procedures.add(gda.getFunctions(null, null, null));

                if (catalogFilter.mode != 0) {
                    filters.add(catalogFilter);
                }

                if (schemaFilter.mode != 0) {
                    filters.add(schemaFilter);
                }

                if (funcFilter.mode != 0) {
                    filters.add(funcFilter);
                }
            } else {
                String catalogTemp = "";
                String schemaTemp = "";
                String functionTemp = "";

                if (catalogFilter.mode == 1) {
                    catalogTemp = catalogFilter.value;
                } else {
                    catalogTemp = null;
                }

                if (schemaFilter.mode == 1) {
                    schemaTemp = schemaFilter.value;
                } else {
                    schemaTemp = null;
                }

                functionTemp = null; // never filter by default.

                if (options.expandCatalogSchemas) {
                    SchemaInfo[] schemas = loadSchemasFiltered(catalog, schema, false, options.throwOnError);

                    for (SchemaInfo info : schemas) {
                        try { procedures.add(gda.getFunctions(info.getCatalogName(), info.getSchemaName(), functionTemp)); }
                        catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata2(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }
                    }
                } else {
                    procedures.add(gda.getFunctions(catalogTemp, schemaTemp, functionTemp));
                }

                if (isSpecialStatus(catalogFilter)) {
                    filters.add(catalogFilter);
                }
                if (isSpecialStatus(schemaFilter)) {
                    filters.add(schemaFilter);
                }

                filters.add(funcFilter);
            }
        }

        if (!options.addNameFilter) {
            filters.add(new SearchFilter(1001, null, null, "FunctionName"));
        }

        procedures.addAll(filters);

        if (options.sortResults) {
            procedures.sort();
        }

        return procedures.toArray();
    }

    SpParameterInfo[] listFunctionParameters(String catalog, String schema, String func, FunctionParameterListOptions options) throws Exception  {
        IDataAccess gda = getDataAccess2();

        SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", options.ignoreCase);
        SearchFilter schemaFilter = SearchFilter.create(schema, "SchemaName", options.ignoreCase);
        SearchFilter funcFilter = SearchFilter.create(func, "FunctionName", options.ignoreCase);

        ParameterList parms = new ParameterList();
        List<SearchFilter> filters = new ArrayList<SearchFilter>();

        if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
            SpParameterInfo[] list = gda.getFunctionParameters(catalog, schema, func);
            parms.add(list);
        } else {
            String[] nameSupport = (String[])getDbOption(DbOptions.QueryFullMetadata);
            if (indexOfValue(nameSupport, "FunctionParameters") > -1) {
                SpParameterInfo[] list;
                list = gda.getFunctionParameters(null, null, null);
                parms.add(list);

                if (catalogFilter.mode != 0) {
                    filters.add( catalogFilter);
                }

                if (schemaFilter.mode != 0) {
                    filters.add(schemaFilter);
                }

                if (funcFilter.mode != 0) {
                    filters.add(funcFilter);
                }
            } else {
                String catalogTemp = "";
                String schemaTemp = "";
                String functionTemp = "";

                if (catalogFilter.mode == 1) {
                    catalogTemp = catalogFilter.value;
                } else {
                    catalogTemp = null;
                }

                if (schemaFilter.mode == 1) {
                    schemaTemp = schemaFilter.value;
                } else {
                    schemaTemp = null;
                }

                if (funcFilter.mode == 1) {
                    functionTemp = funcFilter.value;
                } else {
                    functionTemp = null;
                }

                // Unlike procedure parameters, expansion here depends only on the function name
                // being unresolved. The connection's default catalog and schema are never
                // substituted.
                boolean shouldExpand = (functionTemp == null && options.expandCatalogSchemas && getBooleanOption(DbOptions.ExpandCatalogSchemas, true));
                if (shouldExpand) {
                    FunctionListOptions options2 = new FunctionListOptions();
                    options2.expandCatalogSchemas = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
                    // The nested listFunctions call takes its name-filter switch from
                    // requireMatch.
                    options2.addNameFilter = options.requireMatch;
                    options2.sortResults = (false);
                    options2.throwOnError = options.throwOnError;

                    SpInfo[] procs = listFunctions(catalogTemp, schemaTemp, functionTemp, options2);

                    if (procs != null) {
                        for (SpInfo info:procs) {
                            try {
                                SpParameterInfo[] list = gda.getFunctionParameters(info.getCatalogName(), info.getSchemaName(), info.getProcedureName());
                                parms.add(list);
                            } catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata2(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }
                        }
                    }
                } else {
                    SpParameterInfo[] list = gda.getFunctionParameters(catalogTemp, schemaTemp, functionTemp);
                    parms.add(list);
                }

                if (isSpecialStatus(catalogFilter)) {
                    filters.add(catalogFilter);
                }

                if (isSpecialStatus(schemaFilter)) {
                    filters.add(schemaFilter);
                }

                if (isSpecialStatus(funcFilter)) {
                    filters.add(funcFilter);
                }
            }
        }

        {
            SearchFilter filter = new SearchFilter(6, "3", null, "ColumnType");
            filters.add(filter);
        }

        parms.addAll(filters);

        return parms.toArray();
    }

    IndexInfo[] listIndexes(String catalog, String schema, String table, IndexListOptions options) throws Exception  {
        SearchFilter catalogFilter = SearchFilter.create(catalog, "CatalogName", options.ignoreCase);
        SearchFilter schemaFilter = SearchFilter.create(schema, "SchemaName", options.ignoreCase);
        SearchFilter tableFilter = SearchFilter.create(table, "TableName", options.ignoreCase);

        String catalogTemp = "";
        String schemaTemp = "";
        String tableTemp = "";

        if (catalogFilter.mode == 1) {
            catalogTemp = catalogFilter.value;
        } else {
            catalogTemp = null;
        }

        if (schemaFilter.mode == 1) {
            schemaTemp = schemaFilter.value;
        } else {
            schemaTemp = null;
        }

        if (tableFilter.mode == 1) {
            tableTemp = tableFilter.value;
        } else {
            tableTemp = null;
        }

        IndexList list = new IndexList();

        List<SearchFilter> filters = new ArrayList<SearchFilter>();

        IDataAccess gda = getDataAccess2();

        IndexInfo[] indexes;
        // When the data access filters itself, a null answer still falls back to IndexFallback. No
        // client-side filters are added on this path.
        if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
            indexes = gda.getIndexes(catalog, schema, table);
            if (indexes == null) {
                indexes = IndexFallback.getIndexes(this, catalog, schema, table);
            }
            list.add(indexes);
        } else {
            // Per-table expansion happens only when no table name was resolved. A resolved name
            // goes to a single query.
            if (tableTemp == null && options.expandCatalogSchemas) {
                TableListOptions tableOptions = new TableListOptions();
                tableOptions.expandCatalogSchemas = getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
                tableOptions.requireMatch = options.requireMatch;
                tableOptions.includeViews = false;
                tableOptions.includeTables = true;
                tableOptions.throwOnError = (options.throwOnError);

                TableInfo[] tables = null;
                try { tables = getTableInfos(catalog, schema, table, tableOptions); }
                catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata2(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }

                TableInfo[] views = null;
                try { views = getViewInfos(catalog, schema, table, tableOptions); }
                catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata2(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }

                int tlen = tables == null ? 0 : tables.length;
                int vlen = views == null ? 0 : views.length;
                int len = tlen + vlen;

                TableInfo temp;
                for (int i = 0; i < len; i++) {
                    try {
                        temp = i < tlen ? tables[i] : views[i - tlen];

                        indexes = gda.getIndexes(temp.getCatalogName(), temp.getSchemaName(), temp.getTableName());

                        // Each table whose indexes the data access cannot report falls back to
                        // IndexFallback on its own.
                        if (indexes == null) {
                            indexes = IndexFallback.getIndexes(this, temp.getCatalogName(), temp.getSchemaName(), temp.getTableName());
                        }

                        list.add(indexes);
                    } catch (Exception ex) { if ((ErrorFactory.isFatalForMetadata2(ex) && options.throwOnError) || isFatalException(this, ex)) throw ex; }
                }
            } else {
                indexes = gda.getIndexes(catalogTemp, schemaTemp, tableTemp);

                if (indexes == null) {
                    indexes = IndexFallback.getIndexes(this, catalogTemp, schemaTemp, tableTemp);
                }

                list.add(indexes);
            }

            if (isSpecialStatus(catalogFilter)) {
                filters.add(catalogFilter);
            }
            if (isSpecialStatus(schemaFilter)) {
                filters.add(schemaFilter);
            }
            if (isSpecialStatus(tableFilter)) {
                filters.add(tableFilter);
            }
        }

        list.addAll(filters);

        if (options.sortResults) {
            list.sort();
        }

        return list.toArray();
    }

    private CatalogInfo[] listCatalogs(String catalog) throws Exception  {
        // Catalog listing passes false as loadCatalogs' second argument.
        return loadCatalogs(catalog, false);
    }

    /**
     * Holder for the extension objects used by the connection. It only carries references and has
     * no behavior of its own.
     */
    class Extensions {
        public IProviderOptionsExtension providerOptions;
        public IDataTypeExtension dataTypeExtension;
        public DataTypeMapper backend;
        public IFunctionResolver functionResolver;
        public BulkInfoColumns bulkInfoColumns;
        public StringSplitter2 customCapabilities;
        public ITableTypeExtension tableTypeExtension;
        public ColumnResolver connectionHandler;
        public DeleteKeyProvider connectionExtension;
    }

    /**
     * Forwards each metadata event to every listener in list order. A null list makes every event
     * a no-op. The first listener that throws stops delivery to the rest, and its exception
     * reaches the caller.
     */
    class CompositeListener implements MetadataListener {
        private final List<MetadataListener> listeners;

        public CompositeListener(List<MetadataListener> listeners) {
            // The caller's list itself is kept, not a copy, so later changes to it affect which
            // listeners receive events.
            this.listeners = listeners;
        }

        @Override
        public void onTableInfo(TableInfo table) throws Exception {
            if (listeners != null) {
                for (MetadataListener listener : listeners) {
                    listener.onTableInfo(table);
                }
            }
        }

        @Override
        public void notifyColumns(SqlTable table, ColumnInfo[] columns) throws Exception {
            if (listeners != null) {
                for (MetadataListener listener : listeners) {
                    listener.notifyColumns(table, columns);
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
}
