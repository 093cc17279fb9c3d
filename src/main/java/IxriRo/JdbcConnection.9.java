package IxriRo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IRelationalDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.TableInfo;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Connection-level metadata provider. The nested FilteringDataAccess wraps the next data-access
 * layer and rewrites the metadata it returns according to the connection settings.
 */
public class JdbcConnection implements ConnectionBase, MetadataProvider {
    public static final Object LOCK = new Object();
    /**
     * Shared by all instances and starts at 1. AtomicLong allows increments from several threads
     * without holding LOCK.
     */
    private static AtomicLong nextId = new AtomicLong(1L);
    public static final String PRODUCT_NAME = "Acmeware";
    public static final String LOG_VERBOSITY_KEY = "CDATA_LOG_VERBOSITY";
    private static HashMap<String, Boolean> flagCache;

    class FilteringDataAccess extends ProxyIDataAccess implements IRelationalDataAccess {
        /**
         * Fetches procedures from the next layer and rewrites rows in the returned array itself.
         * Catalog or schema is nulled when it must not be reported, and names are normalized when
         * asked. A null result passes through and is logged as 0 results. Failures are logged at
         * level 1 and rethrown unchanged.
         */
        @Override
        public SpInfo[] getProcedures(String catalog, String schemaPattern, String namePattern) throws Exception {
            this.connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing procedure schema query: [{0}]", new Object[]{(namePattern == null) ? "<NULL>" : namePattern}));
            long startTime = System.currentTimeMillis();
            try {
                SpInfo[] schemas = this.getNext().getProcedures(catalog, schemaPattern, namePattern);
                if (schemas != null) {
                    final ConnectionSettings lazyState = this.connection.getLazyState();
                    // When no setting can change a row, the loop is skipped and the array from the
                    // next layer is returned untouched.
                    if (lazyState.normalizeNames || !lazyState.reportCatalogs || !lazyState.reportSchemas) {
                        for (int i = 0, len = schemas.length; i < len; ++i) {
                            final SpInfo schema = schemas[i];
                            String catalogName = schema.getCatalogName();
                            String schemaName = schema.getSchemaName();
                            String procedureName = schema.getProcedureName();
                            // Set once any field differs, so rows with nothing to change keep
                            // their original object instead of being rebuilt.
                            boolean flag = false;
                            if (!lazyState.reportCatalogs && catalogName != null) {
                                catalogName = null;
                                flag = true;
                            }
                            if (!lazyState.reportSchemas && schemaName != null) {
                                schemaName = null;
                                flag = true;
                            }
                            // Runs after the nulling above, so it sees the already cleared catalog
                            // and schema. Because it always sets flag, every row is rebuilt
                            // whenever normalization is on, even if no name changes.
                            if (lazyState.normalizeNames) {
                                catalogName = StringUtils.normalizeName(catalogName);
                                schemaName = StringUtils.normalizeName(schemaName);
                                procedureName = StringUtils.normalizeName(procedureName);
                                flag = true;
                            }
                            if (flag) {
                                schemas[i] = SpInfo.createFrom(schema, catalogName, schemaName, procedureName, schema.getProcedureType(), schema.getIsHidden(), schema.getDescription());
                            }
                        }
                    }
                }
                // The elapsed time covers both the next layer's query and the rewriting above.
                final long endTime = System.currentTimeMillis();
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((schemas == null) ? 0 : schemas.length), Long.valueOf(endTime - startTime)) }));
                return schemas;
            }
            catch (Exception e) {
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Error: {0}", new Object[] { StringUtils.getErrorMessage(e) }) }));
                throw e;
            }
        }
        
        /**
         * Same rewriting as getProcedures, plus parameter names. This is the only method here that
         * applies resultParamsAsOutput, so the loop also runs when only that setting is on.
         */
        @Override
        public SpParameterInfo[] getProcedureParameters(String catalog, String schemaPattern, String namePattern) throws Exception {
            this.connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing procedure parameters schema query: [{0}]", new Object[]{(namePattern == null) ? "<NULL>" : namePattern}));
            long startTime = System.currentTimeMillis();
            try {
                SpParameterInfo[] schemas = this.getNext().getProcedureParameters(catalog, schemaPattern, namePattern);
                if (schemas != null) {
                    final ConnectionSettings lazyState = this.connection.getLazyState();
                    if (lazyState.normalizeNames || !lazyState.reportCatalogs || !lazyState.reportSchemas || lazyState.resultParamsAsOutput) {
                        for (int i = 0; i < schemas.length; ++i) {
                            final SpParameterInfo schema = schemas[i];
                            String catalogName = schema.getCatalogName();
                            String schemaName = schema.getSchemaName();
                            String procedureName = schema.getProcedureName();
                            String parameterName = schema.getParameterName();
                            int paramType = schema.getParamType();
                            boolean flag = false;
                            if (!lazyState.reportCatalogs && catalogName != null) {
                                catalogName = null;
                                flag = true;
                            }
                            if (!lazyState.reportSchemas && schemaName != null) {
                                schemaName = null;
                                flag = true;
                            }
                            // Only parameters reported with type 3 are remapped, to 4.
                            // getFunctionParameters passes the reported type through unchanged.
                            if (lazyState.resultParamsAsOutput && paramType == 3) {
                                paramType = 4;
                                flag = true;
                            }
                            if (lazyState.normalizeNames) {
                                catalogName = StringUtils.normalizeName(catalogName);
                                schemaName = StringUtils.normalizeName(schemaName);
                                procedureName = StringUtils.normalizeName(procedureName);
                                parameterName = StringUtils.normalizeName(parameterName);
                                flag = true;
                            }
                            if (flag) {
                                schemas[i] = SpParameterInfo.createFrom(schema, schema.getOrdinal(), schema.getId(), catalogName, schemaName, procedureName, parameterName, paramType, schema.getDataType(), schema.getColumnSize(), schema.getPrecision(), schema.getScale(), schema.getIsNullable(), schema.getIsRequired(), schema.getDataTypeName(), schema.getDescription());
                            }
                        }
                    }
                }
                final long endTime = System.currentTimeMillis();
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure parameters schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((schemas == null) ? 0 : schemas.length), Long.valueOf(endTime - startTime)) }));
                return schemas;
            }
            catch (Exception e) {
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure parameters schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Error: {0}", new Object[] { StringUtils.getErrorMessage(e) }) }));
                throw e;
            }
        }
        
        /**
         * Same rewriting as getProcedures, but the rebuilt row also carries the specific name. The
         * log lines reuse the procedure wording.
         */
        @Override
        public SpInfo[] getFunctions(String catalog, String schemaPattern, String namePattern) throws Exception {
            this.connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing procedure schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }));
            long startTime = System.currentTimeMillis();
            try {
                SpInfo[] schemas = this.getNext().getFunctions(catalog, schemaPattern, namePattern);
                if (schemas != null) {
                    final ConnectionSettings lazyState = this.connection.getLazyState();
                    if (lazyState.normalizeNames || !lazyState.reportCatalogs || !lazyState.reportSchemas) {
                        for (int i = 0, len = schemas.length; i < len; ++i) {
                            final SpInfo schema = schemas[i];
                            String catalogName = schema.getCatalogName();
                            String schemaName = schema.getSchemaName();
                            String procedureName = schema.getProcedureName();
                            boolean flag = false;
                            if (!lazyState.reportCatalogs && catalogName != null) {
                                catalogName = null;
                                flag = true;
                            }
                            if (!lazyState.reportSchemas && schemaName != null) {
                                schemaName = null;
                                flag = true;
                            }
                            if (lazyState.normalizeNames) {
                                catalogName = StringUtils.normalizeName(catalogName);
                                schemaName = StringUtils.normalizeName(schemaName);
                                procedureName = StringUtils.normalizeName(procedureName);
                                flag = true;
                            }
                            if (flag) {
                                schemas[i] = SpInfo.createFrom(schema, catalogName, schemaName, procedureName, schema.getSpecificName(), schema.getProcedureType(), schema.getIsHidden(), schema.getDescription());
                            }
                        }
                    }
                }
                final long endTime = System.currentTimeMillis();
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((schemas == null) ? 0 : schemas.length), Long.valueOf(endTime - startTime)) }));
                return schemas;
            }
            catch (Exception e) {
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Error: {0}", new Object[] { StringUtils.getErrorMessage(e) }) }));
                throw e;
            }
        }
        
        /**
         * Same as getProcedureParameters but without the resultParamsAsOutput remap. The rebuilt
         * row also carries the specific name.
         */
        @Override
        public SpParameterInfo[] getFunctionParameters(String catalog, String schemaPattern, String namePattern) throws Exception {
            this.connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing procedure parameters schema query: [{0}]", new Object[]{(namePattern == null) ? "<NULL>" : namePattern}));
            long startTime = System.currentTimeMillis();
            try {
                SpParameterInfo[] schemas = this.getNext().getFunctionParameters(catalog, schemaPattern, namePattern);
                if (schemas != null) {
                    final ConnectionSettings lazyState = this.connection.getLazyState();
                    if (lazyState.normalizeNames || !lazyState.reportCatalogs || !lazyState.reportSchemas) {
                        for (int i = 0; i < schemas.length; ++i) {
                            final SpParameterInfo schema = schemas[i];
                            String catalogName = schema.getCatalogName();
                            String schemaName = schema.getSchemaName();
                            String procedureName = schema.getProcedureName();
                            String parameterName = schema.getParameterName();
                            boolean flag = false;
                            if (!lazyState.reportCatalogs && catalogName != null) {
                                catalogName = null;
                                flag = true;
                            }
                            if (!lazyState.reportSchemas && schemaName != null) {
                                schemaName = null;
                                flag = true;
                            }
                            if (lazyState.normalizeNames) {
                                catalogName = StringUtils.normalizeName(catalogName);
                                schemaName = StringUtils.normalizeName(schemaName);
                                procedureName = StringUtils.normalizeName(procedureName);
                                parameterName = StringUtils.normalizeName(parameterName);
                                flag = true;
                            }
                            if (flag) {
                                schemas[i] = SpParameterInfo.createFrom(schema, schema.getOrdinal(), schema.getId(), catalogName, schemaName, procedureName, schema.getSpecificName(), parameterName, schema.getParamType(), schema.getDataType(), schema.getColumnSize(), schema.getPrecision(), schema.getScale(), schema.getIsNullable(), schema.getIsRequired(), schema.getDataTypeName(), schema.getDescription());
                            }
                        }
                    }
                }
                final long endTime = System.currentTimeMillis();
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure parameters schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((schemas == null) ? 0 : schemas.length), Long.valueOf(endTime - startTime)) }));
                return schemas;
            }
            catch (Exception e) {
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed procedure parameters schema query: [{0}]", new Object[] { (namePattern == null) ? "<NULL>" : namePattern }), " ", MessageFormatter.format("Error: {0}", new Object[] { StringUtils.getErrorMessage(e) }) }));
                throw e;
            }
        }
        
        /**
         * Same catalog and schema hiding as the other calls, and normalization also covers table,
         * column and index names.
         */
        @Override
        public IndexInfo[] getIndexes(String catalog, String schemaPattern, String tablePattern) throws Exception {
            this.connection.logMessage(2, LogCategory.metaSchema, MessageFormatter.format("Executing indexes schema query: [{0}]", new Object[] { (tablePattern == null) ? "<NULL>" : tablePattern }));
            long startTime = System.currentTimeMillis();
            try {
                IndexInfo[] schemas = this.getNext().getIndexes(catalog, schemaPattern, tablePattern);
                if (schemas != null) {
                    final ConnectionSettings lazyState = this.connection.getLazyState();
                    if (lazyState.normalizeNames || !lazyState.reportCatalogs || !lazyState.reportSchemas) {
                        for (int i = 0; i < schemas.length; ++i) {
                            final IndexInfo schema = schemas[i];
                            String catalogName = schema.getCatalogName();
                            String schemaName = schema.getSchemaName();
                            String tableName = schema.getTableName();
                            String columnName = schema.getColumnName();
                            String indexName = schema.getIndexName();
                            boolean flag = false;
                            if (!lazyState.reportCatalogs && catalogName != null) {
                                catalogName = null;
                                flag = true;
                            }
                            if (!lazyState.reportSchemas && schemaName != null) {
                                schemaName = null;
                                flag = true;
                            }
                            if (lazyState.normalizeNames) {
                                catalogName = StringUtils.normalizeName(catalogName);
                                schemaName = StringUtils.normalizeName(schemaName);
                                tableName = StringUtils.normalizeName(tableName);
                                columnName = StringUtils.normalizeName(columnName);
                                indexName = StringUtils.normalizeName(indexName);
                                flag = true;
                            }
                            if (flag) {
                                schemas[i] = IndexInfo.createFrom(schema, catalogName, schemaName, tableName, indexName, columnName, schema.getIsUnique(), schema.getIsprimary(), schema.getType(), schema.getSortOrder(), schema.getOrdinal());
                            }
                        }
                    }
                }
                final long endTime = System.currentTimeMillis();
                this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed  indexes schema query: [{0}]", new Object[] { (tablePattern == null) ? "<NULL>" : tablePattern }), " ", MessageFormatter.format("Success: {0} results ({1} ms)", Integer.valueOf((schemas == null) ? 0 : schemas.length), Long.valueOf(endTime - startTime))}));
                return schemas;
            }
            catch (Exception e) {
                // Errors classed as unsupported are logged at level 2 as warnings instead of level
                // 1 errors, but they are still rethrown, so callers must handle them either way.
                if (ErrorFactory.isUnsupported(e)) {
                    this.connection.logMessage(2, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed  indexes schema query: [{0}]", new Object[] { (tablePattern == null) ? "<NULL>" : tablePattern }), " ", MessageFormatter.format("Warning: {0}", new Object[] { StringUtils.getErrorMessage(e) }) }));
                }
                else {
                    this.connection.logMessage(1, LogCategory.metaSchema, StringUtils.format("{0}{1}{2}", new String[] { MessageFormatter.format("Executed  indexes schema query: [{0}]", new Object[] { (tablePattern == null) ? "<NULL>" : tablePattern }), " ", MessageFormatter.format("Error: {0}", new Object[] { StringUtils.getErrorMessage(e) }) }));
                }
                throw e;
            }
        }

        private JdbcConnection connection;

        /**
         * Goes to dataAccess rather than getNext(). Returns null, not an empty result, when that
         * layer is not relational.
         */
        @Override
        public IResultSet getRelationalCatalogs(final String pattern) throws Exception {
            if (this.dataAccess instanceof IRelationalDataAccess) {
                return ((IRelationalDataAccess)this.dataAccess).getRelationalCatalogs(pattern);
            }
            return null;
        }
        
        @Override
        public IResultSet getRelationalUsers(final String pattern) throws Exception {
            if (this.dataAccess instanceof IRelationalDataAccess) {
                return ((IRelationalDataAccess)this.dataAccess).getRelationalUsers(pattern);
            }
            return null;
        }
        
        /**
         * Does nothing, without error, when the layer is not relational.
         */
        @Override
        public void changeCatalog(final String catalog) throws Exception {
            if (this.dataAccess instanceof IRelationalDataAccess) {
                ((IRelationalDataAccess)this.dataAccess).changeCatalog(catalog);
            }
        }
        
        /**
         * Passed straight through: unlike the other metadata calls here, no catalog or schema
         * hiding and no name normalization is applied.
         */
        @Override
        public ForeignKeyInfo[] getForeignKeys(String catalog, String schemaPattern, final String tableName, final int kind) throws Exception {
            return this.getNext().getForeignKeys(catalog, schemaPattern, tableName, kind);
        }
        
        /**
         * Lists tables and views, narrowed by includedTables and includedViews when those are set,
         * then hides, normalizes and retypes rows per the settings.
         */
        private TableInfo[] getFilteredTables(String catalog, String schemaPattern, String tablePattern, final String[] types) throws Exception {
            // The settings must be loaded before any of their fields are read below.
            this.connection.connectionSettings.ensureLoaded(this.connection);
            final ConnectionSettings connectionSettings = this.connection.connectionSettings;
            // A null lookup means no type filter, so both lists apply.
            final Map typeLookup = StringUtils.toMap(types);
            String tableList = null;
            String viewList = null;
            if (typeLookup == null) {
                tableList = connectionSettings.includedTables;
                viewList = connectionSettings.includedViews;
            }
            else {
                if (typeLookup.containsKey("TABLE")) {
                    tableList = connectionSettings.includedTables;
                }
                if (typeLookup.containsKey("VIEW")) {
                    viewList = connectionSettings.includedViews;
                }
            }
            final TableInfoList list = new TableInfoList();
            final IDataAccess next = this.getNext();
            // With neither list set, the next layer's result for the requested types is used as
            // is.
            if (StringUtils.isNullOrEmpty(tableList) && StringUtils.isNullOrEmpty(viewList)) {
                list.addAll(next.getTables(catalog, schemaPattern, tablePattern, types));
            }
            else {
                if (!StringUtils.isNullOrEmpty(tableList)) {
                    // Asks for every table type, not just the requested ones, so that configured
                    // entries can be matched against what the source reports.
                    final TableInfoList list2 = new TableInfoList(next.getTables(catalog, schemaPattern, tablePattern, this.connection.getTableTypeExtension().getTableTypes()));
                    final TableInfoList list3 = new TableInfoList();
                    // Example: tables A and B exist and includedTables is "*,C". "*" adds A and B,
                    // entries matching them are skipped, and C is appended as a row built from the
                    // list, giving A, B, C. With "B,C" the result is B as the source reports it,
                    // then the built row C, in list order. Entries are added even when the source
                    // does not report them.
                    boolean includeAll = this.addMatchingTables(tableList, list3, true, catalog, schemaPattern);
                    if (includeAll) {
                        list.addAllFrom(list2);
                    }
                    for (final TableInfo tableInfo : list3.getItems()) {
                        final int index = list2.indexOf(tableInfo.getCatalogName(), tableInfo.getSchemaName(), tableInfo.getTableName());
                        // A match reuses the source's row so its properties and remarks survive.
                        // Under "*" that row is already in the list, so it is not added twice.
                        if (index > -1) {
                            if (includeAll) {
                                continue;
                            }
                            list.add(list2.get(index));
                        }
                        else {
                            list.add(tableInfo);
                        }
                    }
                }
                if (!StringUtils.isNullOrEmpty(viewList)) {
                    final TableInfoList list4 = new TableInfoList(next.getTables(catalog, schemaPattern, tablePattern, this.connection.getTableTypeExtension().getViewTypes()));
                    final TableInfoList list5 = new TableInfoList();
                    final boolean addMatchingTables = this.addMatchingTables(viewList, list5, false, catalog, schemaPattern);
                    if (addMatchingTables) {
                        list.addAllFrom(list4);
                    }
                    for (final TableInfo tableInfo2 : list5.getItems()) {
                        final int index2 = list4.indexOf(tableInfo2.getCatalogName(), tableInfo2.getSchemaName(), tableInfo2.getTableName());
                        if (index2 > -1) {
                            if (addMatchingTables) {
                                continue;
                            }
                            list.add(list4.get(index2));
                        }
                        else {
                            list.add(tableInfo2);
                        }
                    }
                }
            }
            // count is taken before the loop, so only rows gathered so far are rewritten. Views
            // added by the recursive call below are rewritten inside that call.
            if (connectionSettings.normalizeNames || !connectionSettings.reportCatalogs || !connectionSettings.reportSchemas || connectionSettings.viewsAsTables) {
                for (int count = list.size(), i = 0; i < count; ++i) {
                    final TableInfo tableInfo3 = (TableInfo) list.get(i);
                    String catalogName = tableInfo3.getCatalogName();
                    String schemaName = tableInfo3.getSchemaName();
                    String tableName = tableInfo3.getTableName();
                    String tableType = tableInfo3.getTableType();
                    boolean flag = false;
                    if (!connectionSettings.reportCatalogs && catalogName != null) {
                        catalogName = null;
                        flag = true;
                    }
                    if (!connectionSettings.reportSchemas && schemaName != null) {
                        schemaName = null;
                        flag = true;
                    }
                    if (connectionSettings.normalizeNames) {
                        catalogName = StringUtils.normalizeName(catalogName);
                        schemaName = StringUtils.normalizeName(schemaName);
                        tableName = StringUtils.normalizeName(tableName);
                        flag = true;
                    }
                    // Only rows whose type is one of the extension's view types are reported as
                    // TABLE.
                    if (connectionSettings.viewsAsTables && StringUtils.contains(this.connection.getTableTypeExtension().getViewTypes(), tableType)) {
                        tableType = "TABLE";
                        flag = true;
                    }
                    if (flag) {
                        list.set(i, TableInfo.createFrom(tableInfo3, catalogName, schemaName, tableName, tableType, tableInfo3.getProperties(), tableInfo3.getRemark(), tableInfo3.getIsHidden()));
                    }
                }
            }
            // When viewsAsTables is on, a request for TABLE, or one with no type filter, also
            // pulls the views, through a recursive call with the view types, where they are
            // reported as TABLE. The recursion ends only while getViewTypes() does not contain
            // "TABLE".
            boolean addViews = false;
            if (connectionSettings.viewsAsTables) {
                if (typeLookup != null) {
                    addViews = typeLookup.containsKey("TABLE");
                }
                else {
                    addViews = true;
                }
            }
            if (addViews) {
                list.addAll(this.getFilteredTables(catalog, schemaPattern, tablePattern, this.connection.getTableTypeExtension().getViewTypes()));
            }
            return list.toArray();
        }
        
        // Adds the tables named in a comma-separated list; returns true when the list holds "*".
        private boolean addMatchingTables(final String nameList, final TableInfoList list, final boolean isTable, final String catalog, final String schema) throws Exception {
            // A null or empty list adds nothing and counts as no wildcard.
            if (StringUtils.isNullOrEmpty(nameList)) {
                return false;
            }
            final boolean onlyCatalogOrSchema = this.connection.getBooleanOption(DbOptions.SupportsOnlyCatalogOrSchema, false);
            final boolean multipleCatalogs = this.connection.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
            final boolean multipleSchemas = this.connection.getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
            final String catalogName = this.connection.getCatalogName();
            final String schemaName = this.connection.getSchemaName();
            // The requested catalog is used only when multiple catalogs are supported and one was
            // given. Otherwise the connection's own catalog applies. The schema below follows the
            // same rule.
            final String effectiveCatalog = (multipleCatalogs && !StringUtils.isNullOrEmpty(catalog)) ? catalog : catalogName;
            final String effectiveSchema = (multipleSchemas && !StringUtils.isNullOrEmpty(schema)) ? schema : schemaName;
            boolean includeAll = false;
            for (final String entry : StringUtils.split(nameList, true, ',', true, true)) {
                if (entry.equals("*")) {
                    includeAll = true;
                }
                else {
                    SqlTable sqlTable = ProcedureNameParser.parseTable(new SqlTokenizer(entry));
                    String tableCatalog = sqlTable.getCatalog();
                    String tableSchema = sqlTable.getSchema();
                    // When the source has only one qualifier level, the parsed schema part is read
                    // as the catalog if catalogs are that level. If schemas are that level, the
                    // catalog part is dropped.
                    if (onlyCatalogOrSchema && multipleCatalogs) {
                        tableCatalog = tableSchema;
                        tableSchema = null;
                    }
                    else if (onlyCatalogOrSchema && multipleSchemas) {
                        tableCatalog = null;
                    }
                    // An entry is kept when each of its qualifiers is absent, the effective value
                    // is empty, or the names match. An entry qualified with a different catalog or
                    // schema than the effective one is dropped without error.
                    if ((tableCatalog == null || StringUtils.isNullOrEmpty(effectiveCatalog) || StringUtils.namesMatch(tableCatalog, effectiveCatalog)) && (tableSchema == null || StringUtils.isNullOrEmpty(effectiveSchema) || StringUtils.namesMatch(tableSchema, effectiveSchema))) {
                        // Unqualified entries inherit the effective catalog and schema, so indexOf
                        // in getFilteredTables can match them against the source's rows.
                        if (tableCatalog == null) {
                            tableCatalog = effectiveCatalog;
                        }
                        if (tableSchema == null) {
                            tableSchema = effectiveSchema;
                        }
                        String name = sqlTable.getName();
                        // Only the table name is normalized here. Catalog and schema are
                        // normalized later in getFilteredTables.
                        if (this.connection.connectionSettings.normalizeNames) {
                            name = StringUtils.normalizeName(name);
                        }
                        // The built row's type follows the list it came from, not what the source
                        // reports.
                        list.add(new TableInfo(tableCatalog, tableSchema, name, isTable ? "TABLE" : "VIEW", null, null, false, null));
                    }
                }
            }
            return includeAll;
        }
    }
    
    /**
     * Forwards each event to every listener in list order. With a null list every event does
     * nothing. An exception from one listener stops delivery to the rest and propagates to the
     * caller.
     */
    class CompositeListener implements MetadataListener
    {
        private final List<MetadataListener> listeners;
        
        public CompositeListener(final List<MetadataListener> listeners) {
            this.listeners = listeners;
        }
        
        @Override
        public void onTableInfo(final TableInfo tableInfo) throws Exception {
            if (this.listeners != null) {
                for (final MetadataListener metadataListener : this.listeners) {
                    metadataListener.onTableInfo(tableInfo);
                }
            }
        }
        
        @Override
        public void notifyColumns(final SqlTable sqlTable, final ColumnInfo[] array) throws Exception {
            if (this.listeners != null) {
                for (final MetadataListener metadataListener : this.listeners) {
                    metadataListener.notifyColumns(sqlTable, array);
                }
            }
        }
        
        @Override
        public void onStart() throws Exception {
            if (this.listeners != null) {
                for (final MetadataListener metadataListener : this.listeners) {
                    metadataListener.onStart();
                }
            }
        }
        
        @Override
        public void onEnd() throws Exception {
            if (this.listeners != null) {
                for (final MetadataListener metadataListener : this.listeners) {
                    metadataListener.onEnd();
                }
            }
        }
        
        @Override
        public void onTable(final SqlTable sqlTable) throws Exception {
            if (this.listeners != null) {
                for (final MetadataListener metadataListener : this.listeners) {
                    metadataListener.onTable(sqlTable);
                }
            }
        }
    }
}
