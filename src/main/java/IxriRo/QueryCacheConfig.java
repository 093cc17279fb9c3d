/*
 * Resolves cache settings from a JdbcConnection's properties and lazily opens the cache stores
 * they describe. validate checks the driver and connection-string combination and parses the query
 * cache level. The driver and connection-string getters fall back to embedded Derby when nothing
 * is configured. The local and remote SQLite caches both get their data access from one
 * ConnectionPool, and each opened object is kept in a field and reused until close.
 */
package IxriRo;

import cdata.sql.ErrorSource;
import cdata.sql.IRealDbDataAccess;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

public class QueryCacheConfig {
    /**
     * Shared with JdbcConnection.LOCK, so the create-and-delete probe in getCacheFilePath is
     * serialized with other code that synchronizes on that object.
     */
    private static Object lock = JdbcConnection.LOCK;

    private static final String DEFAULT_CACHE_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    private static final String SQLITE_DRIVER = "cdata.android.sqlite";

    /**
     * Appended as the last path segment in getCacheFilePath and to the Derby location in
     * getCacheConnectionString.
     */
    public String cacheName = "cache";
    private JdbcConnection props;
    /**
     * Stays -1 when validate finds the querycache property null or empty.
     */
    private int queryCacheLevel = -1;
    private ConnectionPool pool;
    private TempTableStore tempTableStore;
    private LocalCache localCache;
    private PersistentQueryCache remoteCache;

    public QueryCacheConfig(JdbcConnection props) {
        this.props = props;
    }

    public void validate() throws Exception {
        String driver = getCacheDriver();
        String connStr = getCacheConnectionString();
        // A connection string is demanded only for a driver that is neither Derby nor the SQLite
        // constant, because getCacheConnectionString always yields a value for SQLite.
        if (!driver.equalsIgnoreCase(getDefaultDriver())) {
            if (StringUtils.isNullOrEmpty(connStr)) {            //The connection property is not specified.
                throw ErrorFactory.createErrorWithCode(ErrorSource.CORE, 327683, "The Cache Connection property was not set.", new Object[0]);
            }
        }
        String qc = this.props.getConnectionProperty("querycache");
        if (qc != null && qc.length() > 0) {
            // Set to 0 first, so a value such as "abc" leaves the level at 0 when the error is
            // thrown, while "5" sets it to 5.
            this.queryCacheLevel = 0;
            try {
                this.queryCacheLevel = Integer.parseInt(qc);
            } catch (Exception ex) {
                throw ErrorFactory.createErrorWithCode(ErrorSource.CORE, 327683, "The QueryCache property requires a numeric value.", new Object[0]);
            }
        }
    }

    /**
     * Each disconnect and the temp store close has its own try, so one failure does not stop the
     * rest. The pool that supplied the data accesses is closed last, and only its exception
     * reaches the caller. Fields are not cleared.
     */
    public void close() throws Exception {
        if (this.localCache != null) {
            try {
                this.localCache.getDataAccess().disconnect();
            } catch (Exception ignored) {}
        }
        if (this.remoteCache != null) {
            try {
                this.remoteCache.getDataAccess().disconnect();
            } catch (Exception ignored) {}
        }
        if (this.tempTableStore != null) {
            try {
                this.tempTableStore.close();
            } catch (Exception ignored) {}
        }
        if (this.pool != null) {
            this.pool.close();
        }
    }

    public int getQueryCacheLevel() {
        return this.queryCacheLevel;
    }

    public LocalCache getLocalCache(boolean open) throws Exception {
        if (this.localCache == null && open) {
            String cachePath = props.getConnectionProperty("QueryCacheLocation");
            String cs = "";
            if (StringUtils.isNullOrEmpty(cachePath)) {
                cs = ":memory:";
            } else {
                cs = "//" + cachePath;
            }
            IRealDbDataAccess rdd = this.openDataAccess("org.sqlite.JDBC", "jdbc:sqlite:" + cs);
            // The field is assigned only after connect succeeds, so a failed connect leaves it
            // null and the next call tries again.
            rdd.connect();
            LocalCache local = new LocalCache();
            local.setDataAccess(rdd);
            this.localCache = local;
        }
        return this.localCache;
    }

    /**
     * Unlike getLocalCache, this always opens on first call. configure runs before connect, and
     * the field is set only once connect has succeeded.
     */
    public PersistentQueryCache getRemoteCache() throws Exception {
        if (this.remoteCache == null) {
            String cachePath = this.getRemoteCachePath();
            IRealDbDataAccess rdd = this.openDataAccess("org.sqlite.JDBC", "jdbc:sqlite://" + cachePath);
            PersistentQueryCache remote = new PersistentQueryCache(cachePath);
            remote.configure(null, cachePath);
            rdd.connect();
            remote.setDataAccess(rdd);
            this.remoteCache = remote;
        }
        return this.remoteCache;
    }

    public TempTableStore getTempTableStore() {
        if (this.tempTableStore == null) {
            this.tempTableStore = new TempTableStore(this.props, null);
        }
        return this.tempTableStore;
    }

    public String getCacheFilePath() throws CodedException {
        String cache, crit, location = "";
        int i;
        File entry;
        boolean cacheOk = true,
                lockFailed = true;
        String configured = this.props.getLocation();
        cache = StringUtils.getParentPath(configured);
        crit = StringUtils.resolveAppPath(this.props.getLocation(), false);
        // A remote Location clears both candidates, so the path falls through to the code-source
        // choice.
        if (StringUtils.isRemoteLocation(configured)) {
            cache = "";
            crit = "";
        }
        if (!StringUtils.isNullOrEmpty(cache)) {        //1st choice - Location property
            return StringUtils.combinePath(cache, this.cacheName);
        } else if (!StringUtils.isNullOrEmpty(crit)) {  //2nd choice - resolved application path of the Location property
            return StringUtils.combinePath(crit, this.cacheName);
        }
        try {                                                        //3rd choice - derive from the jar file name
            // Strips a leading slash, keeps the file name and drops its extension:
            // "/opt/lib/driver.jar" becomes "driver". An exception leaves location at whatever it
            // held, initially empty.
            URL loc = this.getClass().getProtectionDomain().getCodeSource().getLocation();
            location = URLDecoder.decode(loc.getPath(), "UTF-8");
            if (location.startsWith("\\") || location.startsWith("/")) {
                location = location.substring(1);
            }
            location = new File(location).getName();
            i = location.lastIndexOf('.');
            if (i > -1) {
                location = location.substring(0, i);
            }
        } catch (Exception ignore) {}
        // The same name is resolved two ways: the false form is the fallback, and the true form is
        // the candidate that gets probed.
        cache = StringUtils.resolveAppPath(location, false);
        location = StringUtils.resolveAppPath(location, true);
        synchronized (lock) {
            entry = new File(location);
            // A missing file is created and then deleted to test the location; cacheOk holds if
            // creation reported success or the file existed afterwards. An existing file skips the
            // probe and keeps cacheOk true.
            if (!StringUtils.fileExists(entry)) {
                try {
                    cacheOk = entry.createNewFile();
                } catch (Exception ex) {} finally {
                    if (StringUtils.fileExists(entry)) {
                        try {
                            entry.delete();
                        } catch (Exception ignore) {}
                    }
                }
                cacheOk = cacheOk || StringUtils.fileExists(entry);
            }
            // Falls back only when the probe failed and the file is neither readable nor writable.
            lockFailed = (!cacheOk && !(entry.canRead() || entry.canWrite()));
        }
        if (lockFailed) {
            location = cache;
        }
        return location;
    }

    /**
     * cachedriver wins; otherwise cacheprovider is used, unless the product name "Android JDBC
     * Driver" replaces it with the SQLite constant. A null or empty result gives the Derby
     * default.
     */
    public String getCacheDriver() {
        String options = null,
                driver = this.props.getConnectionProperty("cachedriver");
        if (StringUtils.isNullOrEmpty(driver)) {
            driver = this.props.getConnectionProperty("cacheprovider");
            options = this.props.getOptions().getProductName();
            if (!StringUtils.isNullOrEmpty(options) && StringUtils.equalsIgnoreCase(options, "Android JDBC Driver")) {
                driver = SQLITE_DRIVER;
            }
        }
        if (driver != null && driver.length() > 0) {
            return driver;
        }
        return getDefaultDriver();
    }

    /**
     * An explicit cacheconnection is returned unchanged. For Derby with cachelocation "/data", the
     * result is "jdbc:derby:" plus that location with cacheName appended, followed by the create
     * and collation options; with no location, cs stays unset. For SQLite it is the location, or
     * "cache.db" when none is set.
     */
    public String getCacheConnectionString() throws CodedException {
        String drv = getCacheDriver();
        String loc, cs = this.props.getConnectionProperty("cacheconnection");
        if (StringUtils.isNullOrEmpty(cs)) {
            loc = this.getCacheLocation();
            if (drv.toLowerCase().equals(getDefaultDriver().toLowerCase())) {
                if (!StringUtils.isNullOrEmpty(loc)) {
                    try {
                        // If appending fails, the location is used without the cache name.
                        loc = StringUtils.appendPath(loc, this.cacheName);
                    } catch (Exception ignore) {}
                    cs = "jdbc:derby:" + loc + ";create=true;collation=TERRITORY_BASED:PRIMARY";
                }
            } else if (StringUtils.equalsIgnoreCase(drv, SQLITE_DRIVER)) {
                if (StringUtils.isNullOrEmpty(loc)) {
                    cs = "cache.db";
                } else {
                    cs = loc;
                }
            }
        }
        return cs;
    }

    public CacheConfig getCacheInfo() {
        CacheConfig info = null;
        try {
            // A failed parse of the version string gives a default CacheConfig instead of an
            // exception.
            info = CacheConfig.parse(this.props.getVersionString(), null, null);
        } catch (Exception ign) {
            info = new CacheConfig();
        }
        return info;
    }

    private static String getDefaultDriver() {
        return DEFAULT_CACHE_DRIVER;
    }

    private String getCacheLocation() {
        String value = this.props.getConnectionProperty("cachelocation");
        if (!StringUtils.isNullOrEmpty(value)) {
            value = StringUtils.expandPath(value);
        }
        return value;
    }

    private ConnectionPool getPool() {
        // One pool per config, created on first use and shared by the local and remote caches.
        if (this.pool == null) this.pool = new ConnectionPool(this.props);
        return this.pool;
    }

    private IRealDbDataAccess openDataAccess(String connProvider, String connStr) {
        // The table passes the provider, the connection string and this connection's user id to
        // the pool; callers call connect on the result themselves.
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        table.put("providername", connProvider);
        table.put("connectionstring", connStr);
        table.put("userconnectionid", this.props.getUserConnectionId());
        return getPool().getSharedAccess(connProvider, table);
    }

    private String getRemoteCachePath() {
        // A null or empty cachelocation is returned unchanged; otherwise it is expanded and
        // cache.db is joined onto it.
        String cloc = this.props.getConnectionProperty("cachelocation");
        if (!StringUtils.isNullOrEmpty(cloc)) {
            cloc = StringUtils.expandPath(cloc);
            cloc = PathUtil.combine(cloc, "cache.db");
        }
        return cloc;
    }
}
