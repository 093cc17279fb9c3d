/*
 * Routes each credential key to its own delegate store, built lazily by CredentialStoreFactory
 * from the connection string mapped to that key. Delegates are cached and reused for later calls.
 * Reads of an unmapped key return null, and writes or removals of it do nothing.
 */
package IxriRo;

import cdata.sql.IDataConnection;

import java.util.HashMap;

public class RoutingCredentialStore implements CredentialStore {
    private static final Object lock = new Object();
    private IDataConnection connection;
    /**
     * Builds a delegate from the connection, the key and its connection string.
     */
    private CredentialStoreFactory delegateFactory = new CredentialStoreFactory();
    private HashMap<String, String> connectionStrings;
    /**
     * Each delegate is cached forever and never rebuilt, even if connectionStrings changes.
     */
    private HashMap<String, CredentialStore> delegates = new HashMap<String, CredentialStore>();

    public RoutingCredentialStore(IDataConnection connection, HashMap<String, String> connectionStrings) {
        super();
        this.connection = connection;
        this.connectionStrings = connectionStrings;
    }

    private CredentialStore getDelegate(String key) throws Exception {
            // The lock is static, so it is shared by all instances. The map is read only inside
            // the lock, so that two concurrent first calls create only one delegate per key.
            synchronized (lock) {
                if (delegates.containsKey(key))
                    return delegates.get(key);

                // Unmapped keys get no delegate, so the callers treat them as a no-op.
                if (!connectionStrings.containsKey(key))
                    return null;

                String connString = connectionStrings.get(key);
                CredentialStore del = delegateFactory.create(connection, key, connString);
                delegates.put(key, del);
                return del;
            }
    }

    @Override
    public boolean hasKey(String key) throws Exception {
        // Checks only the mapping, so it creates no delegate.
        return connectionStrings.containsKey(key);
    }

    @Override
    public String getValue(String key) throws Exception {
        // The first call for a mapped key builds and caches its delegate.
        CredentialStore del = getDelegate(key);
        if (del != null) {
            return del.getValue(key);
        }

        return null;
    }

    @Override
    public void putValue(String key, String authorization) throws Exception {
        CredentialStore del = getDelegate(key);
        if (del != null) {
            del.putValue(key, authorization);
        }
    }

    @Override
    public void putNumber(String key, int irrNo) throws Exception {
        CredentialStore del = getDelegate(key);
        if (del != null) {
            del.putNumber(key, irrNo);
        }
    }

    @Override
    public void remove(String key) throws Exception {
        CredentialStore del = getDelegate(key);
        if (del != null) {
            del.remove(key);
        }
    }
}
