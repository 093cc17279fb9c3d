/*
 * Opens and reads one table of a join for the pushdown reader. openTable sorts the table into
 * pivot or unpivot, nested join, table-valued function, sub-query or plain, and builds a log
 * message. executeLoggedQuery then sends select-like statements to openPushedStatement and
 * everything else to openLocalTable, which tries a chain of shortcuts before it runs the composed
 * query through the provider. Rows are then pulled by positionAtFirstRow, fetchRow,
 * countRowsInPage and advancePage, which share the hasPendingRow flag. The Object-typed overrides
 * cast to IResultSet and delegate, and MetadataResultSet serves as a result with no rows for
 * schema-only requests.
 */
package WelvaLor;

import IxriRo.ConnectionBase;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ErrorRecord;
import cdata.sql.IDataAccess;
import cdata.sql.INextPageWatcher;
import cdata.sql.IPageResult;
import cdata.sql.IResultSet;
import cdata.sql.ISqlCloneable;
import cdata.sql.InfoUtilities;
import cdata.sql.JoinType;
import cdata.sql.MetaInfo;
import cdata.sql.PIVOTType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PushdownTableReader extends AbstractPushdownReader {
    private ProviderDataAccess dataAccess;
    private ConnectionBase connection;
    /**
     * True only for LEFT_SEMI joins. It is passed to every composeQuery call and makes
     * openLocalTable use the connection's direct access instead of dataAccess.
     */
    private boolean semiJoin;
    /**
     * Read once from the session's UseRSBTime option at construction, false by default, and passed
     * into every RowValue that fetchRow builds.
     */
    private boolean useRsbTime;
    /**
     * Set when a result set is positioned at its first row or a new page begins. fetchRow clears
     * it when rows run out, and it stays false until positionAtFirstRow or a successful
     * advancePage sets it again.
     */
    private boolean hasPendingRow = false;

    PushdownTableReader(
        ProviderDataAccess dataAccess,
        ConnectionBase connection,
        SqlTable table,
        JoinType joinType,
        JoinContext joinContext,
        boolean isLeftJoin,
        ExecutionSettings execSettings)
    {
        super(table, joinType, joinContext, isLeftJoin, execSettings);
        this.dataAccess = dataAccess;
        this.connection = connection;
        this.semiJoin = (joinType == JoinType.LEFT_SEMI);
        this.useRsbTime = connection.getSession()
                               .getBoolean(DbOptions.UseRSBTime, false);
    }

    protected ColumnInfo[] readMetadata(IResultSet resultSet, QueryBuilderContext queryBuilderContext) throws Exception {
        return resultSet.getMetadata();
    }

    /**
     * A null result set is ignored.
     */
    protected void closeResultSet(IResultSet resultSet) throws Exception {
        if (resultSet != null) {
            resultSet.close();
        }
    }

    protected IResultSet openTable(
        QueryBuilderContext queryBuilder,
        SqlTable table,
        ColumnInfo[] metadata,
        RowBuffer joinedTableRow,
        int behavior) throws Exception {
            // A new logger is made for each call. The default message stays only when no branch
            // below replaces it, for example for a plain table whose getQuery returns null.
            QueryTraceLogger logger = TraceLogFactory.createLogger(queryBuilder.getExecution().getQuery());
            String message = "Composing individual query to push";
            boolean nestedJoin = false;
            SqlQueryStatement subQuery = null;

            // Pivot path: the table's query is composed, the source column names are resolved, and
            // rewritePivot builds the internal query. If rewritePivot returns null, subQuery stays
            // null and the table is read through openLocalTable with the default message.
            if (table.getPivot() != null) {
                SqlQueryStatement query = queryBuilder.composeQuery(this.semiJoin, false, table).getParsers()[0].getSelect();
                String[] pivotColumns = this.resolvePivotColumnNames(query.getColumns(), table, queryBuilder, metadata, joinedTableRow);
                subQuery = queryBuilder.rewritePivot(query, table, pivotColumns);
                if (subQuery != null) {
                    message = "*** Construct and execute internal "
                             + (table.getPivot().getType() == PIVOTType.PIVOT ? "pivot" : "unpivot") + " query ***\n\t"
                             + subQuery;
                }
            } else if (table.getNestedJoin() != null) {
                String alias = table.getName();
                // A nested join whose name starts with the fixed prefix is treated as a pushed
                // join and gets no sub-query, so openLocalTable handles it. Any other nested join,
                // including one with an empty name, gets its own composed sub-query.
                if (StringUtilities.isEmpty(alias) || !alias.startsWith("mj1234567890")) {
                    subQuery = queryBuilder.composeQuery(this.semiJoin, false, table).getParsers()[0].getSelect();
                } else {
                    nestedJoin = true;
                }

                message = (nestedJoin ? "*** Pushing join ***" : "*** Executing nested join ***");
            } else if (table.isFunctionValueTable()) {
                message = "*** Executing TVF-query ***";
            } else {
                subQuery = table.getQuery();
                if (subQuery != null) {
                    if (subQuery instanceof CommonTableExpression) {
                        boolean recursive = ((CommonTableExpression)subQuery).isRecursive();
                        String name = ((CommonTableExpression)subQuery).getName();
                        message = "*** Executing " + (recursive ? "recursive " : "union ") + "CTE query of name '"
                                 +  name + "' ***\n\t"
                                 + subQuery;
                    } else {
                        message = "*** Executing sub-query ***\n\t" + subQuery;
                    }

                    // behavior 2 requests the schema only
                    if (behavior != 2) {
                        // prepareTable runs before the schema-only check. When the parent is
                        // schema-only, behavior drops to 2 for this call only, because behavior is
                        // a local copy of the argument.
                        queryBuilder.prepareTable(table);
                        if (queryBuilder.isSchemaOnlyParent(table)) {
                            behavior = 2;
                            message = "*** Executing sub-query (schema-only parent query detected) ***\n\t" + subQuery;
                        }
                    }
                }
             }

             return executeLoggedQuery(logger, message, subQuery, table, joinedTableRow, behavior, queryBuilder);
     }

    private IResultSet executeLoggedQuery(
        QueryTraceLogger logger,
        String message,
        SqlQueryStatement subQuery,
        SqlTable table,
        RowBuffer joinedTableRow,
        int behavior,
        QueryBuilderContext queryBuilder) throws Exception {
    // The work runs through TracedExecutor with this logger, and the message is logged together
    // with the statement when there is one.
    return TracedExecutor.execute(logger,
            () -> {
                if (subQuery == null) {
                    logger.log(message);
                } else {
                    logger.log(subQuery, message);
                }
                // Only SqlSelectStatement, SqlSelectUnionStatement and SlicedQuery statements run
                // as pushed statements. A null statement or any other type falls back to
                // openLocalTable.
                return (subQuery != null
                        && (subQuery instanceof SqlSelectStatement
                            || subQuery instanceof SqlSelectUnionStatement
                             || subQuery instanceof SlicedQuery))
                        ?
                        this.openPushedStatement(subQuery, joinedTableRow, behavior, queryBuilder)
                        :
                        this.openLocalTable(table, queryBuilder, behavior); });
    }

    private String[] resolvePivotColumnNames(
            SqlCollection<SqlColumn> columns,
            SqlTable table,
            QueryBuilderContext queryBuilder,
            ColumnInfo[] metadata,
            RowBuffer joinedTableRow) throws Exception {
        // PIVOT always needs the source column names. UNPIVOT needs them only when a select column
        // is a wildcard or is named "*". Otherwise the method returns null, and that null is what
        // rewritePivot receives.
        boolean retrieveColumnNames = table.getPivot().getType() == PIVOTType.PIVOT;
        if (!retrieveColumnNames) {
            for(SqlColumn col : columns) {
                if ((col instanceof SqlWildcardColumn) || (StringUtilities.namesMatch(col.getColumnName(), "*"))) {
                    retrieveColumnNames = true;
                    break;
                }
            }
        }

        ColumnInfo[] sourceMetaInfos = null;
        if (retrieveColumnNames) {
            // A plain table asks the session for its columns directly. Anything else is opened
            // schema-only (behavior 2) through openTable on a copy with the pivot removed, so the
            // call cannot reach the pivot branch again. The result set is closed in finally even
            // if getMetadata throws.
            if (StringUtilities.isPlainTable(table)) {
                sourceMetaInfos = this.connection.getSession()
                                          .getColumns(
                                              table.getCatalog(),
                                              table.getSchema(),
                                              table.getName());
            } else {
                IResultSet resultSet = this.openTable(
                                           queryBuilder,
                                           SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName())
                                                   .setAlias(table.getAlias()).setJoin(table.getJoin())
                                                   .setNestedJoin(table.getNestedJoin()).setQuery(table.getQuery())
                                                   .setTableValueFunction(table.getTableValueFunction())
                                                   .setCrossApply(table.getCrossApply()).setPivot(null).build(),
                                           metadata,
                                           joinedTableRow,
                                           2);
                try {
                    sourceMetaInfos = resultSet.getMetadata();
                } finally {
                    this.closeResultSet(resultSet);
                }
            }
        }

        if (sourceMetaInfos == null) {
            return null;
        }

        String[] colNames = new String[sourceMetaInfos.length];
        HashSet<String> duplicateCheck = new HashSet<String>();

        for(int i = 0; i < sourceMetaInfos.length; i++) {
            ColumnInfo mi = sourceMetaInfos[i];
            // The alias is used in place of the column name when it is present. Duplicates are
            // compared in lower case, so "Id" followed by "ID" is passed to
            // DuplicateColumnReporter against the pivot's source alias.
            String name = (StringUtilities.isEmpty(mi.getColumnAlias()) ? mi.getColumnName() : mi.getColumnAlias());
            String checkName = name.toLowerCase();
            if (duplicateCheck.contains(checkName)) {
                DuplicateColumnReporter.report(name, SqlTable.createBuilder(table.getPivot().getSourceAlias()).build());
            }
            duplicateCheck.add(checkName);
            colNames[i] = name;
        }
        return colNames;
    }

    private IResultSet metadataFromPushedQuery(
        ProviderSession session,
        SqlTable table,
        SqlParser[] parsers,
        QueryTraceLogger logger) throws Exception {
        // Returns null, which tells the caller to run the real query, unless the table is plain,
        // is not a table-valued function and every select column is a SqlGeneralColumn.
        if (!StringUtilities.isPlainTable(table)) {
            return null;
        }

        if (table.getTableValueFunction() != null) {
            return null;
        }

        SqlCollection<SqlColumn> selectCols = parsers[0].getSelect().getColumns();
        for(SqlColumn col : selectCols) {
            if ( !(col instanceof SqlGeneralColumn) ) {
                return null;
            }
        }
        // The replacement is logged as a warning. With more than one parser, a sliced query, the
        // statement text is left out.
        logger.log(
            parsers.length > 1
                   ? "Sliced pushed query replaced with metadata request"
                   : "Pushed query replaced with metadata request:\n\t" + parsers[0].getSelect(),
            LogLevel.WARNING);

        ColumnInfo[] allColInfos = session.getColumns(table.getCatalog(),
                                                      table.getSchema(),
                                                      table.getName());
        // MetadataResultSet narrows the session's full column list to the selected columns.
        return newMetadataResultSet(table.getAlias(), selectCols,
                         InfoUtilities.convertToMetaInfos(allColInfos));
    }

    private IResultSet openLocalTable(
        SqlTable table,
        QueryBuilderContext queryBuilder,
        int behavior) throws Exception {
        // An empty table gives an empty result only when none of the column descriptors for its
        // alias is required. Otherwise it is opened like any other table.
        if (EmptyResultFactory.isEmptyTable(table)) {
            boolean hasRequiredCol = false;
            for (ColumnDescriptor colDescr : queryBuilder.getColumnDescriptors(table.getAlias())){
                if (colDescr.isRequired()) {
                    hasRequiredCol = true;
                    break;
                }
            }

            if (!hasRequiredCol) {
                return EmptyResultFactory.createEmpty();
            }
        }

        // A table that TableValueFunctionDetector recognises is answered by
        // TableValueFunctionReader without composing a query.
        if (TableValueFunctionDetector.isTableValueFunction(table)) {
            return TableValueFunctionReader.read(table.getTableValueFunction());
        }

        ProviderQuery providerQuery = queryBuilder.getExecution().getQuery();

        // The instanceof test also excludes null. A table result the query already holds under
        // this table's name is returned as it is.
        if (providerQuery instanceof ProviderQuery) {
            TableResultSet tableResultSet = ((ProviderQuery)providerQuery).getTableResult(table.getName());
            if (tableResultSet != null) {
                return tableResultSet;
            }
        }

        ProviderSession session = this.connection.getSession();
        // The query is composed and its result set positioned before any of the shortcuts below,
        // so hasPendingRow is already set when a later branch returns a different result set.
        ComposedQuery composedQuery = queryBuilder.composeQuery(this.semiJoin, false, table);
        this.positionAtFirstRow(composedQuery.getResultSet());
        SqlParser[] parsers = composedQuery.getParsers();
        QueryTraceLogger logger = TraceLogFactory.createLogger(queryBuilder.getExecution().getQuery());

        // A schema-only parent forces behavior 2 for the rest of this method, and the warning
        // records the pushed select.
        if (queryBuilder.isSchemaOnlyParent(table)) {
            behavior = 2;
            logger.log("Pushed query assigned with CCmdBehavior.SCHEMA_ONLY because the empty resultset is expected:\n\t"
                + parsers[0].getSelect(), LogLevel.WARNING);
        }

        // In schema-only mode a metadata-only result is tried first. A null answer falls through
        // to real execution with behavior 2.
        if (behavior == 2) {
            IResultSet schemaOnlyResultSet = metadataFromPushedQuery(session, table, parsers, logger);
            if (schemaOnlyResultSet != null) {
                return schemaOnlyResultSet;
            }
        }

        // Re-entry is needed when the builder asks for it, when the composed query says so, or
        // when the table registry holds a mocked table for this table.
        boolean reentrant = queryBuilder.needsReentry(table) || composedQuery.isReentrant();
        if (!reentrant) {
            Object cachedTable = queryBuilder.getExecution().getTableRegistry().lookup((ISqlCloneable) table);
            reentrant = ((cachedTable instanceof MockableTable) && ((MockableTable)cachedTable).isMocked());
        }

        // Several parsers, or an alias the execution already knows, go through
        // PushedQueryResultSet. If that reports no metadata, a MetadataResultSet built from the
        // session's columns is returned instead.
        if (parsers.length > 1 || queryBuilder.getExecution().isAliasKnown(table.getAlias())) {
            IResultSet pushedQueryResultSet = new PushedQueryResultSet(queryBuilder, parsers, table, this.semiJoin, this.dataAccess, this.connection, behavior, reentrant);
            if (pushedQueryResultSet.getMetadata() == null) {
                ColumnInfo[] allColInfos = session.getColumns(table.getCatalog(), table.getSchema(), table.getName());
                return newMetadataResultSet(table.getAlias(), parsers[0].getSelect().getColumns(), InfoUtilities.convertToMetaInfos(allColInfos));
            } else {
                return pushedQueryResultSet;
            }
        }

        // Slicing applies only to reads that are not schema-only and whose registry entry is a
        // mocked table. A SliceableTable gets a VerticalSliceQuery over its base table, and any
        // other mocked table gets a ColumnSliceQuery over its mock source. The execution query's
        // table is replaced before the slice runs; a null result is logged and the normal pushed
        // query follows.
        if (behavior != 2) {
            Object cachedTable = queryBuilder.getExecution().getTableRegistry().lookup((ISqlCloneable) table);
            // Try to slice query
            if ((cachedTable instanceof MockableTable) && ((MockableTable)cachedTable).isMocked()) {
                SlicedQuery q = cachedTable instanceof SliceableTable
                                    ? new VerticalSliceQuery(((SliceableTable)cachedTable).getBaseTable(), table)
                                    : new ColumnSliceQuery(((MockableTable)cachedTable).getMockSource());
                q.setSelect(parsers[0].getSelect());
                queryBuilder.getExecution().getQuery().replaceTable(parsers[0].getSelect().getTable(), queryBuilder.getExecution().getQuery().resolveTable(table));
                logger.log("Slicing the pushed query vertically: " + parsers[0].getSelect(), LogLevel.INFO);
                IResultSet sliced = executeSlicedQuery(q, behavior, queryBuilder, reentrant);
                if (sliced != null) {
                    return sliced;
                }

                logger.log("Slicing the pushed query vertically did not succeed: " + parsers[0].getSelect(), LogLevel.WARNING);
            }
        }

        ProviderQuery providerQueryPushed = this.connection.createQuery(queryBuilder.getExecution().getQuery(), parsers[0], null, queryBuilder.getExecution().getParameters());
        SqlQueryStatement selectStatement = parsers[0].getSelect();
        // The logged text is the select statement, or the parser's original text when there is no
        // select.
        String query = (selectStatement == null ? parsers[0].getOriginal() : selectStatement.toString());
        logger.log("Composed query to push "
           + (reentrant ? "(re-entering ExecModel for evaluation) " : "") + (behavior == 2 ? "(schema only) " : "") + ": \n" + query,
           LogLevel.INFO);

        // The query is registered with the connection before any of the execution paths below.
        this.connection.registerQuery(providerQueryPushed);

        // Re-entrant queries run through the connection and skip the choice of data access, the
        // function checks, routing and the transformer.
        if (reentrant) {
            return this.connection.executeQuery(providerQueryPushed, providerQueryPushed.getQueryParameters(), behavior);
        }

        // Semi joins use the connection's direct access; all other joins use the reader's
        // dataAccess.
        IDataAccess da = (this.semiJoin ? this.connection.getDirectAccess() : this.dataAccess);
        logger.logQuery(providerQueryPushed);
        if (table.isFunctionValueTable()) {
            // Passthrough counts as on when either the session property or the query itself says
            // so. A native-query function is switched to passthrough and runs normally. With
            // passthrough off, a server-side function gets its own reader, and any other function
            // must pass the option check below or an error is thrown. With passthrough on, no
            // check is made.
            boolean isPassthroughSession = session.getBooleanProperty("QueryPassthrough", false) || providerQueryPushed.getQueryPassThrough();
            if (SqlUtilities.isNativeQueryTvf(table)) {
                providerQueryPushed.setQueryPassThrough(true);
            } else if (!isPassthroughSession) {
                if (ServerSideFunctionHelper.isServerSide(table)) {
                    ServerSideFunctionReader serverSideFunctionReader = new ServerSideFunctionReader(session, new ServerSideFunctionHelper(session, session.getMetadataProvider()));
                    return serverSideFunctionReader.executeQuery(providerQueryPushed, providerQueryPushed.getQueryParameters(), behavior);
                }
                // Only functions listed in the ServerSideFunctions option are accepted here.
                String[] serverSideFns = session.getStringArray(DbOptions.ServerSideFunctions, (String[]) null);
                boolean isTableValuedFn = false;
                // The scan stops at the first matching name. A missing option leaves
                // isTableValuedFn false, so the error below is thrown.
                for (int i = 0; serverSideFns != null && i < serverSideFns.length && !isTableValuedFn; i++) {
                    String fnName = serverSideFns[i];
                    isTableValuedFn = StringUtilities.namesMatch(table.getName(), fnName);
                }
                if (!isTableValuedFn){
                    throw ErrorFactory.create(new ErrorRecord(393220, "Table value function [" + table.getName() + "] is not supported"));
                }
            }
        }

        // Routed tables are offered to executePushdown first, and a null result falls through to
        // the data access.
        if (TableRoutingCheck.isRouted(table.getCatalog(), table.getSchema(), table.getName())) {
            IResultSet routedResultSet = this.connection.executePushdown(
                providerQueryPushed,
                providerQueryPushed.getQueryParameters(),
                behavior);
            if (routedResultSet != null) {
                return routedResultSet;
            }
        }

        // A replacing transformer supplies the result without the query being executed. Otherwise
        // the query runs and the transformer may wrap the result, and the raw result is kept when
        // transform returns null.
        ResultTransformer transformer = TraceLogFactory.getTransformer(providerQueryPushed, logger);
        if (transformer != null && transformer.isReplacing()) {
            return transformer.getReplacement();
        }
        IResultSet rs = da.executeQuery(providerQueryPushed, providerQueryPushed.getQueryParameters(), behavior);
        if (transformer == null) {
            return rs;
        }
        TransformedResultSet result = transformer.transform(rs);
        return (result == null ? rs : result);
    }


    /**
     * Result set with no rows that carries only column metadata: every navigation call returns
     * false, every value is null and close does nothing.
     */
    class MetadataResultSet implements IResultSet {
        private ColumnInfo[] columns;

        /**
         * A null column list gives an empty array. Each select column is matched in order against
         * the columns not marked missing. The first name match adds one MetaInfo carrying the
         * select column's alias and ends that scan, while a wildcard or "*" column adds every such
         * column under its own name, numbered by colOrder from 0.
         */
        public MetadataResultSet(String aliasTableName, SqlCollection<SqlColumn> columns, ColumnInfo[] allColumns) {
            this.columns = allColumns;
            if (allColumns == null) {
                this.columns = new ColumnInfo[0];
                return;
            }
            List<ColumnInfo> infos = new ArrayList<>();
            int colOrder = 0;
            for(int i = 0; i < columns.size(); i++) {
                SqlColumn col = columns.get(i);
                for (ColumnInfo mi : allColumns) {
                    if (StringUtilities.isMissing(mi)) {
                        continue;
                    }
                    if (StringUtilities.namesMatch(mi.getColumnName(), col.getColumnName())) {
                        infos.add(
                                MetaInfo.createFrom(
                                    colOrder++,
                                    mi.getTableName(),
                                    aliasTableName,
                                    mi.getColumnName(),
                                    col.getAlias(),
                                    mi));
                        break;
                    }
                    if ((col instanceof SqlWildcardColumn)
                            || StringUtilities.namesMatch("*", col.getColumnName())) {
                                infos.add(
                                    MetaInfo.createFrom(
                                        colOrder++,
                                        mi.getTableName(), aliasTableName,
                                        mi.getColumnName(),
                                        mi.getColumnName(),
                                        mi));
                    }
                }
            }
            // The narrowed list replaces allColumns only when it is shorter. With 5 columns,
            // selecting a and b gives 2 entries, which are kept. Selecting * over 5 columns with
            // none missing gives 5 entries, so the original 5 ColumnInfo objects stay. Matching
            // nothing gives an empty array.
            if (infos.size() < this.columns.length) {
                this.columns = infos.toArray(new ColumnInfo[infos.size()]);
            }
        }

        public boolean previous() throws Exception {
            return false;
        }

        public boolean next() throws Exception {
            return false;
        }

        public boolean absolute(int row) throws Exception {
            return false;
        }

        public void close() throws Exception {
        }

        public ColumnInfo[] getMetadata() throws Exception {
            return this.columns;
        }

        public Object getValue(int columnIndex) throws Exception {
            return null;
        }

        public Object getValue(int rowIndex, int columnIndex) throws Exception {
            return null;
        }

        public int getColumnCount() {
            return this.columns.length;
        }

        public int getRowsAffected() throws Exception {
            return 0;
        }

        public void addNextPageWatcher(INextPageWatcher watcher) {
        }
    }

private IResultSet newMetadataResultSet(String aliasTableName, SqlCollection<SqlColumn> columns, ColumnInfo[] allColInfos) {
    return new MetadataResultSet(aliasTableName, columns, allColInfos);
}

    /**
     * The slice is wrapped in its own parser, the query is created with no parameters, and the
     * table registry executes it on this connection.
     */
    private IResultSet executeSlicedQuery(SlicedQuery q, int behavior, QueryBuilderContext queryBuilder, boolean reentrant) throws Exception {
        ProviderQuery sliced = this.connection.createQuery(
                queryBuilder.getExecution().getQuery(),
                new SqlParser(q),
                null,
                null);
        return queryBuilder.getExecution().getTableRegistry().executeWith(sliced, behavior, this.connection, this.connection.getSession());
    }

    /**
     * Binds the execution to the new context; a null context is returned unchanged.
     */
    private QueryContext buildMockContext(SqlQueryStatement queryStatement, QueryBuilderContext queryBuilder) throws Exception {
        QueryContext result = queryBuilder.createQueryContext(queryStatement);
        if (result != null) {
            result.bindExecution(queryBuilder.getExecution());
        }
        return result;
    }

    /**
     * Binds the given row buffer instead of the execution; a null context is returned unchanged.
     */
    private QueryContext buildMockContextWithRows(SqlQueryStatement queryStatement, QueryBuilderContext queryBuilder, RowBuffer oRowBuffer) throws Exception {
        QueryContext result = queryBuilder.createQueryContext(queryStatement);
        if (result != null) {
            result.bindRows(oRowBuffer);
        }
        return result;
    }

    protected boolean usesRsbTime() {
        return this.useRsbTime;
    }

    /**
     * A mocked read attaches a context and re-enters evaluation. A mocked statement that allows
     * pushdown and passes canPushDirectly runs straight on dataAccess with the caller's behavior.
     * Any other mocked statement re-enters unless it needs full evaluation.
     */
    protected IResultSet openPushedStatement(SqlQueryStatement queryStatement, RowBuffer oRowBuffer, int behavior, QueryBuilderContext queryBuilder) throws Exception {
        // A statement that is neither a mocked read nor a MockedQueryStatement runs through
        // executeDirect with reentrant false. A mocked read uses the row-bound context when a row
        // buffer is given.
        ProviderQuery query = this.connection.createQuery(
            queryBuilder.getExecution().getQuery(),
            new SqlParser(queryStatement),
            null,
            null);
        boolean reentrant = false;
        if (this.isMockedRead()) {
            QueryContext mockCtx = (oRowBuffer == null ? buildMockContext(queryStatement, queryBuilder) : buildMockContextWithRows(queryStatement, queryBuilder, oRowBuffer));
            if (mockCtx != null) {
                query.attachContext(mockCtx);
            }
            reentrant = true;
        } else if (queryStatement instanceof MockedQueryStatement) {
            if (((MockedQueryStatement)queryStatement).isPushdownEnabled() && canPushDirectly(queryStatement)) {
                QueryTraceLogger logger = TraceLogFactory.createLogger(query);
                logger.log("Part of the mocked query pushed directly to provider: " + queryStatement, LogLevel.INFO);
                logger.logQuery(query);
                return this.dataAccess.executeQuery(query, query.getQueryParameters(), behavior);
            }
            reentrant = !((MockedQueryStatement)queryStatement).needsFullEval();
        }
        return this.connection.executeDirect(query, behavior, reentrant);
    }

    /**
     * Direct pushing is refused when any column is a sub-query over a dummy table or a formula
     * with an OVER clause. An empty column list passes.
     */
    private boolean canPushDirectly(SqlQueryStatement statement) {
        for(SqlColumn col : statement.getColumns()) {
            if (col instanceof SqlSubQueryColumn) {
                SqlQueryStatement nested = ((SqlSubQueryExpression)col.getExpr()).getQuery();
                if (nested.getTable() != null && SqlUtilities.isDummyTable(nested.getTable().getName())) {
                    return false;
                }
            }
            if (col instanceof SqlFormulaColumn && ((SqlFormulaColumn)col).getOverClause() != null) {
                return false;
            }
        }

        return true;
    }

    protected void positionAtFirstRow(IResultSet resultSet) throws Exception {
        resultSet.absolute(RowIndexConstants.FIRST);
        this.hasPendingRow = true;
    }

    /**
     * Adds one RowValue per column of the next row to joinedTableRow and returns that same buffer.
     * Once no row is pending or next() returns false, the flag is cleared and null is returned.
     */
    protected RowBuffer fetchRow(IResultSet resultSet, RowBuffer joinedTableRow) throws Exception {
        if (resultSet != null && this.hasPendingRow && resultSet.next()) {
            ColumnInfo[] mi = resultSet.getMetadata();
            for(int i = 0; i < mi.length; i++) {
                RowValue rowValue = new RowValue(
                    resultSet.getValue(i),
                    mi[i].getDataType(),
                    this.useRsbTime);
                joinedTableRow.add(rowValue);
            }
            return joinedTableRow;
        } else {
            this.hasPendingRow = false;
            return null;
        }
    }

    protected int countRowsInPage(IResultSet resultSet) throws Exception {
        // Resets the position within the page to -1 and returns the page's row count, or -1 when
        // the reset fails.
        if (((IPageResult) resultSet).setIndexWithinPage(-1)) {
            return ((IPageResult)resultSet).getRowsInPage();
        }
        return -1;
    }

    protected int advancePage(IResultSet resultSet) throws Exception {
        // Moves to the next page and resets its position. On success the pending-row flag is set
        // again so fetchRow can read, and -1 means there is no further page.
        if (((IPageResult)resultSet).nextPage()) {
            if (((IPageResult)resultSet).setIndexWithinPage(-1)) {
                this.hasPendingRow = true;
                return ((IPageResult)resultSet).getRowsInPage();
            }
        }
        return -1;
    }

    protected void addPageWatcher(IResultSet resultSet, INextPageWatcher watcher) {
        resultSet.addNextPageWatcher(watcher);
    }

    /**
     * These overrides cast to IResultSet and delegate, so any other object type fails the cast.
     */
    @Override
    protected void addPageWatcher(Object resultSet, INextPageWatcher watcher) {
        this.addPageWatcher((IResultSet)resultSet, watcher);
    }

    @Override
    protected int advancePage(Object resultSet) throws Exception {
        return this.advancePage((IResultSet)resultSet);
    }

    @Override
    protected int countRowsInPage(Object resultSet) throws Exception {
        return this.countRowsInPage((IResultSet)resultSet);
    }

    @Override
    protected RowBuffer fetchRow(Object resultSet, RowBuffer joinedTableRow) throws Exception {
        return this.fetchRow((IResultSet)resultSet, joinedTableRow);
    }

    @Override
    protected void positionAtFirstRow(Object resultSet) throws Exception {
        this.positionAtFirstRow((IResultSet)resultSet);
    }

    @Override
    protected Object openTableResultSet(
        QueryBuilderContext queryBuilder,
        SqlTable table,
        ColumnInfo[] metadata,
        RowBuffer joinedTableRow,
        int behavior) throws Exception {
            return this.openTable(queryBuilder, table, metadata, joinedTableRow, behavior);
    }

    @Override
    protected void closeResultSet(Object resultSet) throws Exception {
        this.closeResultSet((IResultSet)resultSet);
    }

    @Override
    protected ColumnInfo[] readMetadata(Object resultSet, QueryBuilderContext queryBuilder) throws Exception {
        return this.readMetadata((IResultSet)resultSet, queryBuilder);
    }

}
