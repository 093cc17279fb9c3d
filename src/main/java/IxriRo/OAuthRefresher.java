package IxriRo;

/**
 * An OAuth refresher that a host binds for all connections (JdbcConnection.setGlobalFactory); a
 * connection hands it out (getFactoryIfActive) while its OAuthRefreshContext is set.
 */
public interface OAuthRefresher
{
}
