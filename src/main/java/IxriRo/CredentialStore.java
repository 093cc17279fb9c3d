package IxriRo;

/**
 * Where a connection keeps credentials (OAuth tokens) between runs, one value per key. putNumber
 * takes the store's lock on key for a lease of the given milliseconds, remove releases it.
 */
public interface CredentialStore
{
  boolean hasKey(String key) throws Exception;

  String getValue(String key) throws Exception;

  void putValue(String key, String value) throws Exception;

  void putNumber(String key, int leaseMs) throws Exception;

  void remove(String key) throws Exception;
}
