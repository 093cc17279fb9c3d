/*
 * Implements ConnectionBase by forwarding each shown method to a wrapped connection, passing
 * arguments and results through unchanged. The wrapper holds no state besides that delegate.
 * Metadata lookups, option and setting reads, converters, logging, connecting and request sending
 * therefore all take effect on the wrapped connection, and any exception it throws propagates as
 * is. The delegate field is protected and the class is not final, so a subclass can override
 * single calls and keep the forwarding for the rest. logMessage(String, int) writes through the
 * delegate's logger under the core category.
 */
package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataAccess;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.ILogModule;
import cdata.sql.ILogger;
import cdata.sql.IQueryEvaluation;
import cdata.sql.IRealDbDataAccess;
import cdata.sql.NormalizationOption;
import cdata.sql.SchemaInfo;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlStatement;
import cdata.sql.TableInfo;

import java.util.Hashtable;
import java.util.List;

public class ForwardingConnection implements ConnectionBase {

    /**
     * This is the only state, and every method reads it at call time, so a subclass that replaces
     * it redirects all later calls.
     */
    protected ConnectionBase delegate;

    public ForwardingConnection(ConnectionBase delegate) {
        // The delegate is stored without a null check, so with a null delegate each forwarding
        // call fails with NullPointerException when first used.
        this.delegate = delegate;
    }

    public void logMessage(String message, int level) {
        // The logger is fetched from the delegate on every call rather than held here, and the
        // level is passed through unchanged.
        delegate.getLogger().log(level, LogCategory.core, message);
    }

    @Override
    public IDataAccess getPrimaryDataAccess() {
        // The primary and secondary data access objects both come straight from the delegate; this
        // wrapper does not choose between them.
        return this.delegate.getPrimaryDataAccess();
    }

    @Override
    public IDataAccess getSecondaryDataAccess() {
        return this.delegate.getSecondaryDataAccess();
    }

    @Override
    public QueryCacheConfig getQueryCacheConfig() {
        return this.delegate.getQueryCacheConfig();
    }

    @Override
    public IRealDbDataAccess getRealDataAccess(boolean isPrimary) throws Exception {
        // The isPrimary flag and any exception from the delegate pass through untouched.
        return this.delegate.getRealDataAccess(isPrimary);
    }

    @Override
    public StatementFactory getStatementFactory() {
        return this.delegate.getStatementFactory();
    }

    @Override
    public String getCatalogName() {
        return this.delegate.getCatalogName();
    }

    @Override
    public String getSchemaName() {
        return this.delegate.getSchemaName();
    }

    @Override
    public List<String> listConnectionPropertyNames() {
        return this.delegate.listConnectionPropertyNames();
    }

    @Override
    public String getConnectionProperty(String name) {
        return this.delegate.getConnectionProperty(name);
    }

    @Override
    public void setConnectionProperty(String name, String value) throws Exception {
        // Writes go to the delegate; this class keeps no copy of the properties.
        this.delegate.setConnectionProperty(name, value);
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        // Catalog, schema, table, view, column and procedure lookups below all forward their
        // filter arguments as given, so the delegate handles the patterns.
        return this.delegate.getCatalogs();
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        return this.delegate.getSchemas(catalog);
    }

    @Override
    public TableInfo[] getTables(String catalog, String schema, String tableNamePattern) throws Exception {
        return this.delegate.getTables(catalog, schema, tableNamePattern);
    }

    @Override
    public TableInfo[] getViews(String catalog, String schema, String viewNamePattern) throws Exception {
        return this.delegate.getViews(catalog, schema, viewNamePattern);
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception {
        return this.delegate.getColumns(catalog, schema, table);
    }

    @Override
    public SpInfo[] getProcedures(String catalogName, String schemaPattern, String procedureNamePattern) throws Exception {
        return this.delegate.getProcedures(catalogName, schemaPattern, procedureNamePattern);
    }

    @Override
    public SpParameterInfo[] getProcedureParameters(String catalogName, String schemaPattern, String procedureName) throws Exception {
        return this.delegate.getProcedureParameters(catalogName, schemaPattern, procedureName);
    }

    @Override
    public Object getDbOption(DbOptions option) {
        // getDbOption and getOptionValue are separate delegate calls even though both take a
        // DbOptions key; neither is routed through the other here.
        return this.delegate.getDbOption(option);
    }

    @Override
    public String getName() {
        return this.delegate.getName();
    }

    @Override
    public void setName(String value) {
        this.delegate.setName(value);
    }

    @Override
    public void registerFunction(IFunction function) {
        this.delegate.registerFunction(function);
    }

    @Override
    public boolean getBooleanSetting(String name, boolean defaultValue) {
        // Default values are handed to the delegate, which decides when to fall back on them.
        return this.delegate.getBooleanSetting(name, defaultValue);
    }

    @Override
    public int getIntSetting(String name, int defaultValue) {
        return this.delegate.getIntSetting(name, defaultValue);
    }

    @Override
    public Object getOptionValue(DbOptions option) {
        return this.delegate.getOptionValue(option);
    }

    @Override
    public String getStringOption(DbOptions option, String defaultValue) {
        return this.delegate.getStringOption(option, defaultValue);
    }

    @Override
    public String[] getStringArrayOption(DbOptions option, String[] defaultValue) {
        return this.delegate.getStringArrayOption(option, defaultValue);
    }

    @Override
    public boolean getBooleanOption(DbOptions option, boolean defaultValue) {
        return this.delegate.getBooleanOption(option, defaultValue);
    }

    @Override
    public int getIntOption(DbOptions option, int defaultValue) {
        return this.delegate.getIntOption(option, defaultValue);
    }

    @Override
    public boolean isSupported(String name) {
        return this.delegate.isSupported(name);
    }

    @Override
    public String getVersionString() {
        return this.delegate.getVersionString();
    }

    @Override
    public SourceDataTimeFormats getTimeFormats() {
        return this.delegate.getTimeFormats();
    }

    @Override
    public LocaleTypeConverter getTypeMapper() {
        // The three converter getters each forward to their own delegate method.
        return this.delegate.getTypeMapper();
    }

    @Override
    public LocaleTypeConverter getTypeConverter() {
        return this.delegate.getTypeConverter();
    }

    @Override
    public LocaleTypeConverter getValueConverter() {
        return this.delegate.getValueConverter();
    }

    @Override
    public IFunctionResolver getFunctionResolver(SqlStatement stmt) {
        // Choosing the resolver, including any use of the statement, is left to the delegate.
        return this.delegate.getFunctionResolver(stmt);
    }

    @Override
    public ILogger getLogger() {
        return this.delegate.getLogger();
    }

    @Override
    public IQueryEvaluation getQueryEvaluation() throws Exception {
        // Declares Exception to match the delegate call it wraps, and failures propagate
        // unchanged.
        return this.delegate.getQueryEvaluation();
    }

    @Override
    public QueryContext getQueryContext() {
        return this.delegate.getQueryContext();
    }

    @Override
    public FormulaEvaluationContext getEvaluationContext() {
        return this.delegate.getEvaluationContext();
    }

    @Override
    public NormalizationOption getNormalizationOption() {
        return this.delegate.getNormalizationOption();
    }

    @Override
    public FormulaConverter getFormulaConverter() {
        return this.delegate.getFormulaConverter();
    }

    @Override
    public Object getService(Class serviceClass) {
        // The lookup class goes to the delegate, and a null result is returned as is.
        return this.delegate.getService(serviceClass);
    }

    @Override
    public void logMessage(int messageLevel, ILogModule module, String message, Object... args) {
        // The varargs array is passed on as one array, so the delegate sees the same arguments the
        // caller supplied.
        this.delegate.logMessage(messageLevel, module, message, args);
    }

    @Override
    public void connect() throws Exception {
        // Connecting and request sending happen entirely on the delegate; this wrapper keeps no
        // connected flag.
        this.delegate.connect();
    }

    @Override
    public void sendRequest(String schemaName, String request, String options) throws Exception {
        this.delegate.sendRequest(schemaName, request, options);
    }

    @Override
    public Hashtable<String, ColumnInfoList> getTableMap(SqlStatement stmt) throws Exception {
        // The returned table map is the delegate's own object; no copy is made here.
        return this.delegate.getTableMap(stmt);
    }

    @Override
    public ConnectionCapabilities getCapabilities() {
        return this.delegate.getCapabilities();
    }

    @Override
    public int getTimeout() {
        return this.delegate.getTimeout();
    }

    @Override
    public JdbcConnection getSession() {
        return this.delegate.getSession();
    }

    @Override
    public void validate() throws CodedException {
        // Validation failures surface as the delegate's CodedException, with no wrapping.
        this.delegate.validate();
    }

    @Override
    public BatchContext getBatchContext() {
        // This forwards the same way as above, written without the this qualifier; the behaviour
        // is identical.
        return delegate.getBatchContext();
    }

    @Override
    public List<String> getColumnNames(String alias) {
        // Column names for the alias come from the delegate, which also handles an unknown alias.
        return delegate.getColumnNames(alias);
    }
}
