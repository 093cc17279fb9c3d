package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.ErrorSource;
import cdata.sql.IDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.PreparedParameterInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCallSPStatement;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExecStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.StatementType;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Executes a stored procedure call. Listed pass-through procedures run a local ".rsb" script, and
 * all others go through data access. Before execution, SP or EXEC syntax can be rebuilt into a
 * CALL statement whose arguments are matched against the procedure's parameter metadata.
 */
public class ProcedureQuery extends BaseStatement {

    /**
     * Value of {@link ProcedureQuery#passThroughState} before it has been determined.
     */
    private static final int UNSET = -1;

    /**
     * Indicator value for procedures from {@link #PASS_THROUGH_PROCEDURES}.
     */
    private static final int DIRECT = 0;

    /**
     * Indicator value for all other procedures.
     */
    private static final int PROCEDURE = 1;

    /**
     * List of procedures that are executed as local scripts.
     */
    private static final String[] PASS_THROUGH_PROCEDURES = new String[] {
            "sys_installtriallicense",
            "sys_activatelicense"
        };

    /**
     * One of {@link #UNSET}, {@link #DIRECT} or {@link #PROCEDURE}.
     */
    private int passThroughState = UNSET;

    /**
     * {@code true} once {@link #ensureResolved()} has run. The query is not
     * re-analyzed.
     */
    private boolean resolved;
    /**
     * Collection of all parameters to the stored procedure. May contain both
     * named and unnamed parameters
     */
    protected ProcedureParameterList allParameters;

    /**
     * Collection of all possible input parameters
     */
    protected ProcedureParameterList inputParameters;

    /**
     * Parameters that are actually specified in the procedure call
     */
    protected ProcedureParameterList boundParameters;

    /**
     * Values that are actually specified in the procedure call
     */
    protected List<SqlValueExpression> parameterExpressions;

    /**
     * If procedure is wildcard.
     */
    protected boolean wildcard;

    /**
     * Cached procedure table.
     */
    private SqlTable procedureTable;

    /**
     * When set, the procedure parameter metadata is not fetched.
     */
    private boolean noMetadata = false;

    public ProcedureQuery() {
        resolved = false;
    }

    public void setNoMetadata(boolean noMetadata) {
        this.noMetadata = noMetadata;
    }

    public boolean getNoMetadata() {
        return noMetadata;
    }
    
    /**
     * Collection of all parameters to the stored procedure. May contain both
     * named and unnamed parameters
     */
    public ProcedureParameterList getAllParameters()
        throws Exception {
        // Any of these getters fills all parameter lists in one resolveParameters pass.
        if (allParameters == null) {
            resolveParameters();
        }
        return allParameters;
    }
    
    /**
     * Collection of all possible input parameters
     */
    public ProcedureParameterList getInputParameters()
        throws Exception {
        if (inputParameters == null) {
            resolveParameters();
        }
        return inputParameters;
    }

    /**
     * Parameters that are actually specified in the procedure call
     */
    public ProcedureParameterList getBoundParameters()
        throws Exception {
        if (boundParameters == null) {
            resolveParameters();
        }
        return boundParameters;
    }

    /**
     * Values that are actually specified in the procedure call
     */
    public List<SqlValueExpression> getParameterExpressions()
        throws Exception {
        if (parameterExpressions == null) {
            resolveParameters();
        }
        return parameterExpressions;
    }

    /**
     * If procedure contains wildcard parameters.
     * 
     * @return boolean
     */
    public boolean getWildcard() {
        return wildcard;
    }

    // --------------------------------------------------
    //           Execute Query
    // --------------------------------------------------

    @Override
    public IResultSet executeQuery()
            throws Exception {

        bindParameters();

        IResultSet result;
        // Procedures listed in PASS_THROUGH_PROCEDURES skip data access and run their local script
        // instead.
        if (DIRECT == isPassThrough()) {
            result = this.executePassThrough();
        } else {

            // Get and initialize the context.
            IDataAccess da = getDataAccess();
            // A cached statement is reused only when both it and a prepared result exist.
            // Otherwise a new one is created from the current parser.
            if (this.statement == null || this.preparedResult == null) {
                this.statement = createStatement(da,
                        new SQLQuery(this.parser, getOptions(), null, null));
                if (this.statement instanceof StatementWrapper) {
                    ((StatementWrapper) this.statement).setOwner(this);
                }
            }

            Hashtable ht = this.statement.getQuery().getSettings();

            // The settings table may be null, so one is created before the "SpName" and
            // "DataMetadata" entries are stored.
            this.statement.getQuery().setSettings(ht == null? new Hashtable(): ht);

            this.statement.getQuery().getSettings().put("SpName", getProcedureTable());
            this.statement.getQuery().getSettings().put("DataMetadata", this.getMetadata());

            result = da.executeQuery(this.statement,
                               this.parameters, getMode());

            // A null result from data access is reported as the procedure not existing.
            if (result == null) {
                throw ErrorFactory.create(ErrorSource.STMT,
                    "The \"{0}\" Stored Procedure is not found.",
                    new Object[] { parser.getOriginal() });
            }
        }

        // After a CREATE SCHEMA procedure the schema cache is reset;
        // errors there are only logged.
        if (isCreateSchemaProcedure()) {
            // A failed schema cache reset is logged, not rethrown, so the procedure's result is
            // still returned.
            try {
                resetSchemaCache();
            } catch (Exception e) {
                // Do not rethrow ...
                connection.logMessage(3/*LOG3*/, LogCategory.STATEMENT,
                    "Resetting cache in CREATE SCHEMA procedure is failed."
                  + " Error: " + StringUtils.getErrorMessage(e));
            }
        }

        return result;
    }

    @Override
    public void validate()
        throws Exception {
        super.validate();
        if (this.passthroughAllowed) {
            this.checkPermission(32, "EXECUTE");
        }
    }

    @Override
    public void prepare()
            throws Exception {
        // A pass-through query is sent as written: no CALL rewriting and no parameter renaming.
        if (isPassThroughQuery()) {
            return;
        }

        SqlCallSPStatement newStatement = null;
        // The rewrite into CALL syntax depends on both the connection option and the parsed
        // statement type. SP and EXEC statements each have their own option.
        if (connection.getBooleanOption(DbOptions.RebuildSPIntoCall, false)
                && this.parser.getStatementType() == StatementType.SP) {
            newStatement = buildCallStatement(
                    connection.getDialect(),
                    getProcedureTable(),
                    getAllParameters(),
                    this.parameters);
        } else if (connection.getBooleanOption(DbOptions.RebuildExecIntoCall, false)
                && this.parser.getStatementType() == StatementType.EXEC) {
            newStatement = buildCallFromExec(
                    connection.getDialect(),
                    getProcedureTable(),
                    getAllParameters(),
                    this.parser.getExec());
        }

        if (newStatement != null) {
            // The original SQL text is kept while the statement becomes the rebuilt CALL. An
            // existing prepared context is pointed at the new parser so it executes the rebuilt
            // statement.
            this.parser = new SqlParser(
                    this.parser.getOriginal(),
                    newStatement,
                    StatementType.CALL);
            if (this.statement != null) {
                this.statement.getQuery().setQuery(this.parser);
            }
        }

        ensureResolved();

        if (parser.getStatement() instanceof SqlCallSPStatement) {
            ProcedureParameterList boundParams = getBoundParameters();

            List boundExpressions = getParameterExpressions();
            SqlCollection params = parser.getStatement().getParameterList();
            // Call arguments found among the bound expressions are renamed to their procedure
            // parameter name with a single leading "@". Bound name "id" becomes "@id", and "@id"
            // stays as it is. Other arguments keep their names. The lookup relies on
            // parameterExpressions and boundParameters sharing indexes.
            for (int i = 0; i < params.size(); ++i) {
                SqlValueExpression expr = (SqlValueExpression) params.get(i);
                int index = boundExpressions.indexOf(expr);

                if (index > -1) {
                    String boundParamName =
                        boundParams.getParameterName(index);

                    if (boundParamName.startsWith("@")) {
                        params.set(i, expr.clone(boundParamName));
                    } else {
                        params.set(i, expr.clone("@" + boundParamName));
                    }
                }
            }
        }
    }

    @Override
    public int getRetryLimit() {
        // Local script procedures are never retried.
        if (DIRECT == isPassThrough()) {
            return 0;
        }
        return super.getRetryLimit();
    }

    // --------------------------------------------------
    //          Resolve Name + Parameters
    // --------------------------------------------------

    /**
     * Marks the query as resolved; runs only once.
     *
     * @throws Exception if the determination cannot be made.
     */
    protected void ensureResolved()
        throws Exception {

        // If we've already been resolved, don't try to determine again.
        if (this.resolved) {
            return;
        }

        try {
            if (!isPassThroughQuery()) {
                return;
            }
        } finally {
            // The flag is set in finally, so the query is marked resolved on every path through
            // this method.
            this.resolved = true;
        }
    }

    protected SqlTable getProcedureTable() {

        // The procedure table is computed once and cached, so it reflects the parser in place at
        // the first call, even after prepare swaps in a rebuilt CALL parser.
        if (null != procedureTable) {
            return procedureTable;
        }

        SqlTable tbl;

        if (parser.getCallable() != null || parser.getExec() != null) {
            tbl = parser.getStatement().getTable();
        } else {
            final String original = parser.getOriginal();
            try {
                // Without a callable, the name is parsed from the original SQL text. If parsing
                // fails for any reason, the whole original text becomes the table name.
                if (connection.getBooleanOption(DbOptions.UseStoredProcedureIdentifiers)) {
                    tbl = ProcedureNameParser.toTable(ProcedureNameParser.readQualifiedName(new SqlTokenizer(original)));
                } else {
                    SqlTable parsed = ProcedureNameParser.parseTable(new SqlTokenizer(original));
                    // Only catalog, schema and name are carried over from the parsed table.
                    tbl = SqlTable.createBuilder(parsed.getCatalog(), parsed.getSchema(), parsed.getName()).build();
                }
            } catch (Exception e) {
                tbl = SqlTable.createBuilder(original).build();
            }
        }

        procedureTable = tbl;
        return tbl;
    }

    protected void bindParameters()
            throws Exception {
        if (this.isPassThroughQuery()) {
            return;
        }

        SqlStatement stmt = parser.getStatement();

        if (this.parameters != null) {
            for (int i = 0; i < this.parameters.size(); i++) {
                QueryParameter param = this.parameters.get(i);
                // A null entry fails binding, and the message reports its zero-based position.
                if (param == null) {
                    throw ErrorFactory.create(ErrorSource.STMT,
                            "Unable to bind the parameter: {0}.",
                            Integer.valueOf(i));
                }

                String key = param.getName();

                SpParameterInfo spParam = null;

                // Names starting with "?" are matched against bound procedure parameter names, and
                // all other names against the names of the call's argument expressions. A match
                // renames the query parameter to the procedure's own parameter name before
                // binding.
                if (key != null && key.startsWith("?")) {
                    spParam = this.findBoundParameter(key, 1);
                } else if (stmt != null) {
                    spParam = this.findExpressionParameter(key, 0);
                }

                if (spParam != null) {
                    param.setName(spParam.getParameterName());
                }
            }

            if (parser.getStatement() != null) {
                bindParameters(parser, this.parameters, connection.getTimeFormats());
            }
        }
    }

    protected SpParameterInfo findParameter(String name, int matchMode)
        throws Exception {

        ProcedureParameterList params = getAllParameters();
        // The first parameter whose name matches is returned, or null if none matches.
        for (int p = 0; p < params.getCount(); ++p) {
            SpParameterInfo param = (SpParameterInfo)params.getItemAt(p);
            if (StringUtils.matchName(param.getParameterName(), 0,
                    name, matchMode)) {
                return param;
            }
        }

        return null;
    }

    protected SpParameterInfo findExpressionParameter(String name,
            int matchMode) throws Exception {
        List parameters = getParameterExpressions();
        for (int i = 0; i < parameters.size(); i++) {
            SqlValueExpression expr = (SqlValueExpression) parameters.get(i);
            if (StringUtils.matchName(expr.getParameterName(), 1, name, matchMode)) {
                // The bound parameter at the same index as the matching expression is returned. If
                // that index is past the bound list, the search goes on.
                ProcedureParameterList boundParameters = getBoundParameters();
                if (i < boundParameters.getCount()) {
                    return (SpParameterInfo) boundParameters.getItemAt(i);
                }
            }
        }

        return null;
    }

    protected SpParameterInfo findBoundParameter(String name, int matchMode)
        throws Exception {
        ProcedureParameterList boundParameters = getBoundParameters();
        for (int p = 0; p < boundParameters.getCount(); ++p) {
            SpParameterInfo param =
                (SpParameterInfo)boundParameters.getItemAt(p);
            if (StringUtils.matchName(param.getParameterName(), 0,
                    name, matchMode)) {
                return param;
            }
        }

        return null;
    }

    protected SpParameterInfo getBoundParameter(int order)
        throws Exception {
        ProcedureParameterList boundParameters = getBoundParameters();
        // The order is zero-based, and null is returned when it is past the last bound parameter.
        if (order < boundParameters.getCount()) {
            return (SpParameterInfo)boundParameters.getItemAt(order);
        }

        return null;
    }

    // --------------------------------------------------
    //          Helper Methods
    // --------------------------------------------------

    /**
     * Check if this is a CREATE SCHEMA procedure.
     */
    private boolean isCreateSchemaProcedure()
        throws Exception {

        // Local reference.
        final String[] procedures;

        // Get procedures, and check for valid name.
        procedures = (String[])
                this.settings.getDbOption(
                        DbOptions.CreateSchemaProcedures);
        if (procedures != null) {

            // Utilize Stored Procedure identifier to check.
            final SqlTable table = this.getProcedureTable();
            if (table != null && table.getName() != null) {

                // Loop through and check each procedure.
                for (int index = 0; index < procedures.length; ++index) {
                    // Configured names may carry an ".rsb" suffix, which is removed before
                    // comparing with the procedure name.
                    if (StringUtils.equalsName(
                            table.getName(),
                            stripRsbSuffix(procedures[index]))) {
                        return true;
                    }
                }
            }
        }

        // No match ...
        return false;
    }

    /**
     * Return a list of parameter names as strings, without return values.
     */
    private List<String> getParameterNames(
            final ProcedureParameterList parameters) {
        final List all = parameters.getItems();
        final List<String> names = new ArrayList<String>();
        for (int p = 0; p < all.size(); ++p) {
            // Return-value entries are left out because they take no argument position.
            if (((SpParameterInfo) all.get(p)).getParamType() != DatabaseMetaData.procedureColumnReturn) {
                names.add(((SpParameterInfo) all.get(p)).getParameterName());
            }
        }
        return names;
    }

    /**
     * Determine if this procedure is one of {@link #PASS_THROUGH_PROCEDURES}.
     *
     * @return {@link #PROCEDURE} or {@link #DIRECT}.
     *
     * {@link #PROCEDURE} indicates that the procedure is not in the list.
     * {@link #DIRECT} indicates that the procedure is in the list.
     */
    private int isPassThrough() {

        // If not yet determined ..
        if (UNSET == this.passThroughState) {

            // Assume no.
            this.passThroughState = PROCEDURE;

            // Utilize Stored Procedure identifier to check.
            final SqlTable table = this.getProcedureTable();
            if (table != null) {

                // Loop through each procedure, looking for the name.
                for (String pass : PASS_THROUGH_PROCEDURES) {
                    if (StringUtils.equalsName(pass, table.getName())) {
                        this.passThroughState = DIRECT;
                    }
                }
            }
        }

        // Return the current state.
        return this.passThroughState;
    }

    /**
     * Runs the procedure's ".rsb" script with the query parameters as
     * arguments.
     *
     * @return empty {@link IResultSet}, never
     *        {@code null}.
     *
     * @throws Exception
     */
    private IResultSet executePassThrough()
        throws Exception {

        // Procedure to execute.
        final SqlTable table = this.getProcedureTable();

        final ScriptStore qc = new ScriptStore(this.connection, null);

        ScriptResource info = null;
        // The script is looked up as "<procedure name>.rsb".
        info = qc.findScript(table.getName() + '.' + "rsb", 2);
        if (info == null) {
            throw ErrorFactory.create(ErrorSource.STMT,
                        "The procedure '{0}' does not exist.",
                            new Object[] { table.getName() });
        }

        // Map incoming parameters up as key value pairs.
        Hashtable<String, String> pizza = new Hashtable<String, String>();
        if (this.parameters != null) {
            for (int p = 0, d = this.parameters.size(); p < d; p++) {
                final QueryParameter param = this.parameters.get(p);
                // Parameter names are lowercased, so names that differ only in case overwrite each
                // other and the later one wins. Hashtable rejects null values, so every parameter
                // needs a non-null name and string value here.
                pizza.put(
                        param.getName().toLowerCase(),
                        param.getValueAsString());
            }
        }

        RowCollector data = new RowCollector();

        qc.execute(qc.prepareQuery(ScriptContentBuilder.build(table.getName(), pizza),
                            data), info);

        // Callers always get a result with zero columns and zero rows.
        return (new EmptyResultFactory(
                this.connection, null)).create(
                        new ColumnInfo[0], new Vector<Vector>())
                                .getResultSet();
    }

    /**
     * Internal method to retrieve details on the procedure parameters.
     */
    protected void resolveParameters()
            throws Exception {
        ensureResolved();

        //check if parameters are already resolved.
        if (this.allParameters != null) {
            return;
        }

        // For a pass-through query, the bound parameters come from the prepared result with
        // ordinals starting at 1, and the other lists are left empty.
        if (this.isPassThroughQuery()) {
            this.boundParameters = new ProcedureParameterList();
            int i = 1;
            if (this.getPreparedResult() != null) {
                for (PreparedParameterInfo pPInfo : this.getPreparedResult().getParameters()) {
                    SpParameterInfo info
                            = new SpParameterInfo(i++, pPInfo.Name, "", "", "", pPInfo.Name,
                                    pPInfo.Mode, pPInfo.Type, pPInfo.Size, pPInfo.Precision, pPInfo.Scale,
                                    pPInfo.IsNullable, false, null, null, null);
                    this.boundParameters.add(info);
                }
            }

            this.allParameters = new ProcedureParameterList();
            this.inputParameters = new ProcedureParameterList();
            this.parameterExpressions = new ArrayList<SqlValueExpression>();
            return;
        }

        //get metadata for procedure/function
        try {
            SqlTable table = this.getProcedureTable();
            String catalog = table.getCatalog();
            String schema = table.getSchema();
            String procName = table.getName();
            // When noMetadata is set, the metadata lookup is skipped and allParameters and
            // inputParameters are left empty.
            if (!noMetadata) {
                this.allParameters = new ProcedureParameterList(this.getMetadata().getProcedureParameterMetadata(catalog,
                    schema, procName));

                // Overloads are narrowed before wildcard and input parameters are separated out.
                this.allParameters = filterOverloads(allParameters);

                this.inputParameters = new ProcedureParameterList();

                if (this.allParameters != null) {
                    for (SpParameterInfo parameter : this.allParameters.getParameters()) {
                        // A "*" IN parameter marks the procedure as a wildcard procedure and is
                        // dropped from allParameters. OUT and INOUT also count as inputs because
                        // each takes an argument slot in the call.
                        if ("*".equals(parameter.getParameterName())
                                && parameter.getParamType() == DatabaseMetaData.procedureColumnIn) {
                            this.wildcard = true;
                            this.allParameters.remove(parameter);
                        } else if (parameter.getParamType() == DatabaseMetaData.procedureColumnIn
                                || parameter.getParamType() == DatabaseMetaData.procedureColumnOut
                                || parameter.getParamType() == DatabaseMetaData.procedureColumnInOut) {
                            this.inputParameters.add(parameter);
                        }
                    }
                }
            } else {
                this.allParameters = new ProcedureParameterList();
                this.inputParameters = new ProcedureParameterList();
            }
        } catch (Exception e) {
            // Any failure while reading metadata is rethrown as a statement error.
            throw ErrorFactory.create(e, ErrorSource.STMT);
        }

        if (this.parser == null || this.parser.getStatement() == null
                || this.parser.getStatementType() == StatementType.EXEC) {
            //without a parsed statement, or for an EXEC statement, all input
            //parameters count as bound and the parameter count is not checked.
            this.boundParameters = this.inputParameters;
            this.parameterExpressions = new ArrayList();
            return;
        }

        //keep only the input parameters that are bound to a parameter
        //expression in the statement
        int inputParams = this.inputParameters.getCount();
        boolean filter = true;
        SqlCollection params = parser.getStatement().getParameterList();
        
        boundParameters = new ProcedureParameterList();
        this.parameterExpressions = new ArrayList<SqlValueExpression>(inputParams);

        if (filter) {
            // Input parameters and call arguments are paired by position, but only parameter
            // markers are kept, so boundParameters and parameterExpressions stay parallel while
            // their indexes no longer match statement positions. For CALL p(?, 5, ?) with inputs
            // a, b, c, the result is bound [a, c] and expressions [arg0, arg2]. Arguments beyond
            // the input count are ignored here.
            for (int i = 0; i < inputParams; i++) {
                if (i < params.size()) {
                    SqlValueExpression expr =
                        (SqlValueExpression)params.get(i);
                    if (expr != null && expr.isParameter()) {
                        //keep the expression itself so that it can be found
                        //again in the statement's parameter list.
                        SpParameterInfo info =
                            (SpParameterInfo)inputParameters.getItemAt(i);
                        boundParameters.add(info);
                        parameterExpressions.add(expr);
                    }
                } else {
                    // A missing trailing argument is allowed only if the parameter is optional or
                    // has a "default" entry in its extra info; otherwise the call fails before
                    // execution.
                    SpParameterInfo info =
                        (SpParameterInfo)inputParameters.getItemAt(i);

                    if (info.getIsRequired()
                            && info.getExtraInfo("default") == null) {

                        //User has not specified enough parameters to this
                        //procedure and the parameters do not have a default
                        //value so we throw an exception now
                        throw ErrorFactory.create(ErrorSource.STMT,
                            "The number of parameters specified does not match"
                          + " the number of required parameters to execute"
                          + " this procedure.");
                    }
                }
            }
        }
    }

    /**
     * Decide if this is a pass through ProcedureQuery.
     * <p/>
     * The statement is considered <em>pass through</em> when the
     * AllowQueryPassThroughForSP option is enabled and the
     * QueryPassthrough property is set.
     *
     * @return {@code true} if the statement is a pass through
     *     statement, {@code false} otherwise.
     */
    private boolean isPassThroughQuery() {

        // This is evaluated on every call and needs both the connection option and the
        // "QueryPassthrough" property to be set.
        return (this.connection.getBooleanOption(DbOptions.AllowQueryPassThroughForSP, false)
                && this.connection.getBooleanSetting("QueryPassthrough", false));
    }

    /**
     * If there are multiple versions of a single procedure,
     * find the procedure signature from all the parameters
     */
    private ProcedureParameterList filterOverloads(ProcedureParameterList parms)
            throws Exception {
        List plist = parms.getItems();

        //Only continue if there is more than one overloaded procedure
        List allOverloads = new ArrayList();

        String previousSpecificName = null;
        List overLoads = null;
        boolean arg;
        // Consecutive metadata rows with an equal specific name form one signature, so a name that
        // reappears after a different one starts a new group. Return, result and unknown rows
        // still open a group but are never counted in it. The i > 0 test makes the first row
        // always open a group.
        for (int i = 0; i < plist.size(); i++) {
            SpParameterInfo param = (SpParameterInfo) plist.get(i);

            int type = param.getParamType();
            arg = type == DatabaseMetaData.procedureColumnUnknown ||
                    type == DatabaseMetaData.procedureColumnReturn ||
                    type == DatabaseMetaData.procedureColumnResult;

            //Get the first specific name
            if (i > 0 && StringUtils.equalsName(previousSpecificName, param.getSpecificName())) {
                //If this is a part of the same signature just add to the current list
                if (arg) {
                    continue;
                }
                overLoads.add(param);
                continue;
            }

            previousSpecificName = param.getSpecificName();

            overLoads = new ArrayList(plist.size());
            if (!arg) {
                overLoads.add(param);
            }

            allOverloads.add(overLoads);
        }

        //There is only one possible signature, there is no more
        //processing to be done.
        if (allOverloads.size() <= 1) {
            return parms;
        }

        SqlCollection parameters = this.parser.getStatement().getParameterList();
        // The first signature whose argument count equals the call's argument count wins. With
        // groups f1(a) and f2(a, b) and a two-argument call, f2 is chosen. If none match, the call
        // fails.
        for (int i = 0; i < allOverloads.size(); i++) {
            overLoads = (List) allOverloads.get(i);
            if(parameters.size() == overLoads.size()) {
                return new ProcedureParameterList((SpParameterInfo[]) overLoads.toArray(new SpParameterInfo[overLoads.size()]));
            }
        }

        throw ErrorFactory.create(ErrorSource.STMT,
                             "The number of parameters specified does not match" +
                             " the number of required parameters to execute" +
                             " this procedure.");
    }

    private static String stripRsbSuffix(final String name) {
        // For example, "create_schema.rsb" becomes "create_schema".
        if (StringUtils.endsWith(name, ".rsb", true)) {
            return name.substring(0, name.length() - 4);
        } else {
            return name;
        }
    }

    public static SqlCallSPStatement buildCallStatement(Dialect dialect,
            SqlTable sp, ProcedureParameterList params,
            QueryParameterCollection parameters)
            throws Exception {
        HashMap<String, SqlValueExpression> paramMap = new HashMap<String, SqlValueExpression>();
        // Null entries are skipped. Keys are lowercased, so names that differ only in case
        // collapse into one entry and the later one wins.
        for (QueryParameter param : parameters) {
            if (param == null) {
                continue;
            }

            String name = param.getName();
            paramMap.put(name.toLowerCase(), new SqlValueExpression(name));
        }

        return buildCallFromMap(dialect, sp, params, paramMap);
    }

    public static SqlCallSPStatement buildCallFromExec(Dialect dialect,
            SqlTable sp, ProcedureParameterList params,
            SqlExecStatement exec) throws Exception {
        SqlCollection<SqlColumn> cols = exec.getColumns();

        // if the first parameter is named, use the map based method
        // this means we're dealing with a
        // EXEC PROCName Parm1 = @P1, Parm2 = @P2 style call
        boolean useMapMethod
                = cols.size() != 0
                && !StringUtils.isNullOrEmpty(((SqlGeneralColumn) cols.get(0)).getColumnName());

        if (useMapMethod) {
            HashMap<String, SqlValueExpression> paramMap
                    = new HashMap<String, SqlValueExpression>();
            for (SqlColumn param : cols) {
                // ensure that no unnamed parameters
                // are mixed in
                if (StringUtils.isNullOrEmpty(param.getColumnName())) {
                    throw ErrorFactory.create(ErrorSource.STMT,
                            "Error converting EXEC query to CALL syntax: {0}",
                            new Object[] {
                                "Cannot mix named and positional EXEC parameters"
                            });
                }

                // A leading "@" is stripped and the name is lowercased, so "@P1" becomes key "p1"
                // to match the procedure parameter name.
                String name = param.getColumnName().toLowerCase();
                if (name.startsWith("@")) {
                    name = name.substring(1);
                }
                paramMap.put(name, (SqlValueExpression) param.getValueExpr());
            }

            return buildCallFromMap(dialect, sp, params, paramMap);
        } else {
            return buildCallFromColumns(dialect, sp, params, cols);
        }
    }

    private static SqlCallSPStatement buildCallFromMap(
            Dialect dialect,
            SqlTable table,
            ProcedureParameterList params,
            HashMap<String, SqlValueExpression> paramMap)
            throws Exception {
        SqlCallSPStatement stmt = new SqlCallSPStatement(dialect);
        stmt.setTable(table);
        stmt.setTableName(table.getName());

        SqlCollection queryParams = new SqlCollection();

        // Arguments follow the procedure's declared order of IN, OUT and INOUT parameters.
        // Parameters missing from the map get SQL NULL, and map entries matching no parameter are
        // dropped.
        for (int i = 0; i < params.getCount(); ++i) {
            if (!(isInputParameter(params.getParameter(i)))) {
                continue;
            }

            String name = params.getParameterName(i).toLowerCase();
            if (paramMap.containsKey(name)) {
                queryParams.add(paramMap.get(name));
            } else {
                queryParams.add(
                        new SqlValueExpression(SqlValue.getNullValueInstance()));
            }
        }

        stmt.setParameterList(queryParams);

        return stmt;
    }

    private static SqlCallSPStatement buildCallFromColumns(
            Dialect dialect, SqlTable table,
            ProcedureParameterList params,
            SqlCollection<SqlColumn> columns)
            throws Exception {
        SqlCallSPStatement stmt = new SqlCallSPStatement(dialect);
        stmt.setTable(table);
        stmt.setTableName(table.getName());
        int remaining = 0;

        // figure out how many parameters we have to deal with
        for (int i = 0; i < params.getCount(); ++i) {
            if (isInputParameter(params.getParameter(i))) {
                ++remaining;
            }
        }

        SqlCollection queryParams = new SqlCollection();

        for (SqlColumn param : columns) {
            // positional parameters beyond the procedure's
            // input parameters are ignored
            if (remaining == 0) {
                continue;
            }

            --remaining;

            if (!StringUtils.isNullOrEmpty(param.getColumnName())) {
                throw ErrorFactory.create(ErrorSource.STMT,
                        "Error converting EXEC query to CALL syntax: {0}",
                        new Object[] {
                            "Cannot mix named and positional EXEC parameters"
                        });
            }
            queryParams.add((SqlValueExpression) param.getValueExpr());
        }

        // if user has left out parameters, then make them null
        while (remaining > 0) {
            queryParams.add(
                new SqlValueExpression(SqlValue.getNullValueInstance()));
            --remaining;
        }

        stmt.setParameterList(queryParams);
        return stmt;
    }

    /**
     * OUT and INOUT count as input here because each occupies an argument position in the CALL.
     */
    private static boolean isInputParameter(SpParameterInfo param) {
        return param.getParamType() == DatabaseMetaData.procedureColumnIn
                || param.getParamType() == DatabaseMetaData.procedureColumnOut
                || param.getParamType() == DatabaseMetaData.procedureColumnInOut;
    }

    }
