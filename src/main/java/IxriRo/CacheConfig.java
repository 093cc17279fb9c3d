package IxriRo;

import java.util.Hashtable;

/**
 * The cache settings of a connection and of one CACHE/REPLICATE statement. parse reads them from
 * the connection string (key = the field name, case ignored) and lets the statement's options
 * (lower-cased names) override it. The provider and connection string that a statement names are
 * providerName/connectionString; the connection's own cache database (CacheDriver/CacheProvider,
 * CacheConnection) is the fallback.
 */
public class CacheConfig {
  public String providerName;
  public String connectionString;
  public String fallbackProviderName;
  public String fallbackConnectionString;
  public String keyColumn;

  public boolean storeGmtDateTime;
  public int commandTimeout;
  public int tableNameMaxSize;
  public boolean replaceInvalidDatesWithNull;
  public int bytesPerCharacter = 1;
  public boolean storesLowerCaseIdentifiers;
  public boolean storesLowerCaseIdentifiersSet;
  public boolean storesUpperCaseIdentifiers;
  public boolean storesUpperCaseIdentifiersSet;

  public String tempTableName;
  public boolean recreateSchema;
  public boolean dropExisting;
  public boolean truncateOnSync;
  public boolean checkDeletes;
  public boolean checkUpdates;
  public boolean checkInserts;
  public boolean mergeByKey;
  public boolean mergeByRow;
  /** Rows a batch; CachedStatement requires at least 1. */
  public int batchSize = 1000;
  public int transactionSize;
  public int timeout;
  public boolean noCache;
  public int transformLimit;
  public boolean sortAscending = true;
  public boolean partitionByKey;
  public String tableTypeFilter;
  public boolean retainTables;
  public String cacheSchema;
  public String cacheCatalog;
  public String resultKey;
  public String keyFormat;
  public String cacheType;
  public String connectionName;
  public boolean columnAliasFlag;
  public String storageMode;
  public String cacheLocation;
  public String aliasOption;
  public String encryptOption;

  private Hashtable<String, String> connection;
  private Hashtable<String, String> options;
  private Hashtable<String, String> defaults;

  /**
   * Reads the settings. options and defaults may be null; a key is looked up in the options, then
   * in the connection string, then in the defaults. A number or boolean that does not parse
   * throws.
   */
  public static CacheConfig parse(String connectionString, Hashtable<String, String> options,
      Hashtable<String, String> defaults) throws Exception {
    CacheConfig c = new CacheConfig();
    c.connection = new Hashtable<String, String>();
    if (connectionString != null) {
      ConnectionStringParser parser = new ConnectionStringParser(connectionString);
      ConnectionStringEntry entry;
      while ((entry = parser.next()) != null) {
        if (entry.value != null) {
          c.connection.put(entry.key.toLowerCase(), entry.value);
        }
      }
    }
    c.options = options == null ? new Hashtable<String, String>() : options;
    c.defaults = defaults == null ? new Hashtable<String, String>() : defaults;

    c.providerName = c.option("cacheprovider", c.option("cachedriver", null));
    c.connectionString = c.option("cacheconnection", null);
    c.fallbackProviderName = c.property("cachedriver", c.property("cacheprovider", null));
    c.fallbackConnectionString = c.property("cacheconnection", null);
    c.keyColumn = c.get("keycolumn", null);

    c.storeGmtDateTime = c.getBoolean("storegmtdatetime", c.storeGmtDateTime);
    c.commandTimeout = c.getInt("commandtimeout", c.commandTimeout);
    c.tableNameMaxSize = c.getInt("tablenamemaxsize", c.tableNameMaxSize);
    c.replaceInvalidDatesWithNull = c.getBoolean("replaceinvaliddateswithnull", c.replaceInvalidDatesWithNull);
    c.bytesPerCharacter = c.getInt("bytespercharacter", c.bytesPerCharacter);
    c.storesLowerCaseIdentifiersSet = c.get("storeslowercaseidentifiers", null) != null;
    c.storesLowerCaseIdentifiers = c.getBoolean("storeslowercaseidentifiers", false);
    c.storesUpperCaseIdentifiersSet = c.get("storesuppercaseidentifiers", null) != null;
    c.storesUpperCaseIdentifiers = c.getBoolean("storesuppercaseidentifiers", false);

    c.tempTableName = c.get("temptablename", null);
    c.recreateSchema = c.getBoolean("recreateschema", c.recreateSchema);
    c.dropExisting = c.getBoolean("dropexisting", c.dropExisting);
    c.truncateOnSync = c.getBoolean("truncateonsync", c.truncateOnSync);
    c.checkDeletes = c.getBoolean("checkdeletes", c.checkDeletes);
    c.checkUpdates = c.getBoolean("checkupdates", c.checkUpdates);
    c.checkInserts = c.getBoolean("checkinserts", c.checkInserts);
    c.mergeByKey = c.getBoolean("mergebykey", c.mergeByKey);
    c.mergeByRow = c.getBoolean("mergebyrow", c.mergeByRow);
    c.batchSize = c.getInt("batchsize", c.batchSize);
    c.transactionSize = c.getInt("transactionsize", c.transactionSize);
    c.timeout = c.getInt("timeout", c.timeout);
    c.noCache = c.getBoolean("nocache", c.noCache);
    c.transformLimit = c.getInt("transformlimit", c.transformLimit);
    c.sortAscending = c.getBoolean("sortascending", c.sortAscending);
    c.partitionByKey = c.getBoolean("partitionbykey", c.partitionByKey);
    c.tableTypeFilter = c.get("tabletypefilter", null);
    c.retainTables = c.getBoolean("retaintables", c.retainTables);
    c.cacheSchema = c.get("cacheschema", null);
    c.cacheCatalog = c.get("cachecatalog", null);
    c.resultKey = c.get("resultkey", null);
    c.keyFormat = c.get("keyformat", null);
    c.cacheType = c.get("cachetype", null);
    c.connectionName = c.get("connectionname", null);
    c.columnAliasFlag = c.getBoolean("columnalias", c.columnAliasFlag);
    c.storageMode = c.get("storagemode", null);
    c.cacheLocation = c.get("cachelocation", null);
    c.aliasOption = c.get("alias", null);
    c.encryptOption = c.get("encrypt", null);
    return c;
  }

  private String option(String key, String otherwise) {
    String v = options.get(key);
    return StringUtils.isNullOrEmpty(v) ? otherwise : v;
  }

  private String property(String key, String otherwise) {
    String v = connection.get(key);
    return StringUtils.isNullOrEmpty(v) ? otherwise : v;
  }

  private String get(String key, String otherwise) {
    String v = option(key, property(key, defaults.get(key)));
    return StringUtils.isNullOrEmpty(v) ? otherwise : v;
  }

  private boolean getBoolean(String key, boolean otherwise) throws Exception {
    String v = get(key, null);
    return v == null ? otherwise : StringUtils.toBoolean(v, otherwise);
  }

  private int getInt(String key, int otherwise) throws Exception {
    String v = get(key, null);
    if (v == null) {
      return otherwise;
    }
    try {
      return Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      throw new Exception("The cache setting " + key + " requires a numeric value: " + v);
    }
  }
}
