/*
 * Connection-level contract, extending IDataConnection, through which the engine reaches a
 * connection's data access objects, settings and converters. It exposes primary, secondary and
 * real data access, typed lookups of connection settings and DbOptions values, and type, value and
 * formula converters. It also provides query and evaluation contexts, batch and capability
 * information, and calls to connect, send requests, validate and log.
 */
package IxriRo;

import cdata.sql.DbOptions;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IFunctionResolver;
import cdata.sql.ILogModule;
import cdata.sql.IRealDbDataAccess;
import cdata.sql.NormalizationOption;
import cdata.sql.SourceDataTimeFormats;
import cdata.sql.SqlStatement;

import java.util.Hashtable;
import java.util.List;

public interface EngineConnectionContext extends IDataConnection {
  public IDataAccess getPrimaryDataAccess();

  public IDataAccess getSecondaryDataAccess();

  public QueryCacheConfig getQueryCacheConfig();

  /**
   * The caller chooses read-only or not; obtaining the accessor may throw.
   */
  public IRealDbDataAccess getRealDataAccess(boolean isReadOnly) throws Exception;

  public StatementFactory getStatementFactory();

  @Override
  public String getConnectionProperty(String aParamName);

  /**
   * Each typed getter takes the default its caller falls back on, keyed by name for settings and
   * by DbOptions for options.
   */
  public boolean getBooleanSetting(String aName, boolean aDefault);

  public int getIntSetting(String aName, int aDefault);

  public Object getOptionValue(DbOptions aOption);

  public String getStringOption(DbOptions aOption, String aDefault);

  public String[] getStringArrayOption(DbOptions aOption, String[] aDefault);

  public boolean getBooleanOption(DbOptions aOption, boolean aDefault);

  public int getIntOption(DbOptions aOption, int aDefault);

  public boolean isSupported(String aSupportString);

  public String getVersionString();

  public SourceDataTimeFormats getTimeFormats();

  public LocaleTypeConverter getTypeMapper();

  public LocaleTypeConverter getTypeConverter();

  public LocaleTypeConverter getValueConverter();

  @Override
  public IFunctionResolver getFunctionResolver(SqlStatement aQuery);

  public QueryContext getQueryContext();

  public FormulaEvaluationContext getEvaluationContext();
  
  public NormalizationOption getNormalizationOption();

  public FormulaConverter getFormulaConverter();

  public Object getService(Class aServiceType);

  public String getName();

  public void setName(String aValue);
  
  public void logMessage(int severity, ILogModule aLogModule, String aMessage, Object... aParams);
  
  public void connect() throws Exception;
  
  public void sendRequest(String verb, String url, String bodyString) throws Exception;
  
  /**
   * Maps string keys to column lists for the given statement; it may throw.
   */
  public Hashtable<String, ColumnInfoList> getTableMap(SqlStatement aQuery) throws Exception;

  public ConnectionCapabilities getCapabilities();
  
  public int getTimeout();

  public JdbcConnection getSession();
  
  /**
   * Reports a failed check as a CodedException.
   */
  public void validate() throws CodedException;

  public BatchContext getBatchContext();
  
  public List<String> getColumnNames(String tableName);
}
