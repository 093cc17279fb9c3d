package IxriRo;

/**
 * The token stores a host shares between its connections (JdbcConnection.setDefaultSettings):
 * the store of a TokenStoreContext.
 */
public interface TokenStoreProvider
{
  CredentialStore getStore(String context) throws Exception;
}
