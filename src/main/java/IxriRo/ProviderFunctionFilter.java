package IxriRo;

/**
 * The pass over a query's function calls before it runs. This base filter keeps every call as it
 * is; a provider hands in its own subclass through DbOptions.CustomizedProviderFunctionFilter,
 * and each statement works on a copy of it.
 */
public class ProviderFunctionFilter extends cdata.sql.SqlModifier {
  protected ConnectionBase connection;

  /** A new filter of the same class as the given one, or null when none is given. */
  public static ProviderFunctionFilter copyOf(ProviderFunctionFilter filter) throws Exception {
    return filter == null ? null : filter.getClass().getDeclaredConstructor().newInstance();
  }

  public void setConnection(ConnectionBase connection) {
    this.connection = connection;
  }
}
