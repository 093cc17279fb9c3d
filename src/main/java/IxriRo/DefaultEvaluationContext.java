package IxriRo;

import cdata.sql.FunctionEvaluationContext;
import cdata.sql.ICoreTypeConverter;
import cdata.sql.IDataConnection;
import cdata.sql.IValueComparer;
import cdata.sql.IValueConverter;

/**
 * The context the engine's SQL functions run in: the connection, its properties, the invariant
 * converters, and a comparer that is case-sensitive when the connection's QueryEngineMode is
 * CaseSensitive.
 */
public class DefaultEvaluationContext extends FunctionEvaluationContext {
  private final IDataConnection connection;
  private final IValueConverter converter = new NumberValueConverter();
  private IValueComparer comparer;

  public DefaultEvaluationContext(IDataConnection connection) {
    this.connection = connection;
  }

  @Override
  public IDataConnection getConnection() {
    return connection;
  }

  @Override
  public IValueComparer getComparer() {
    if (comparer == null) comparer = new ValueComparer(isCaseSensitive());
    return comparer;
  }

  @Override
  public IValueConverter getConverter() {
    return converter;
  }

  @Override
  public IValueConverter getClientConverter() {
    return converter;
  }

  @Override
  public ICoreTypeConverter getInvariantTypeConverter() {
    return LocaleTypeConverter.DEFAULT;
  }

  /** A setting of the connection; defaultcolumnsize as an Integer, the engine's VARCHAR size 2000 when unset. */
  @Override
  public Object getProperty(String name) {
    if ("defaultcolumnsize".equalsIgnoreCase(name) && connection instanceof EngineConnectionContext) {
      return ((EngineConnectionContext) connection).getIntSetting(name, 2000);
    }
    return connection == null ? null : connection.getConnectionProperty(name);
  }

  @Override
  public boolean isCaseSensitive() {
    return "CaseSensitive".equalsIgnoreCase((String) getProperty("QueryEngineMode"));
  }
}
