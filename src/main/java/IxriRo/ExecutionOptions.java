package IxriRo;

/**
 * The options of one CACHE statement's transfer into the cache database, as CachedStatement
 * derives them from CacheConfig and the statement: what to cache (cacheMode: 0 nothing, 1 schema
 * only, 2 query, 3 query or pass-through, 4 deleted rows), how to treat the target table
 * (dropFlags, truncateFlags, mergeMode), batching and transactions, names and aliases.
 */
public class ExecutionOptions {
  public int cacheMode;
  /** 0x1 drop the existing table; 58 recreate the schema. */
  public int dropFlags;
  /** 0x1 truncate, 0x2 check deletes, 0x4 check updates, 0x8 check inserts. */
  public int truncateFlags;
  /** 0 none, 1 merge by key, 2 merge by row. */
  public int mergeMode;
  /** Flipped bits while a transfer runs (0x1 while deleted rows are transferred). */
  public int toggleFlags;
  public boolean useBatches;
  public int batchSize;
  public int transactionSize;
  public boolean inTransaction;
  public String transactionId;
  public int timeout;
  public boolean cacheEnabled = true;
  public int transformLimit;
  /** 0 ascending, 1 descending. */
  public int sortMode;
  public boolean partitionMode;
  public String tableTypeFilter;
  public boolean retainTables;
  public boolean autoClose;
  public String tempTableName;
  public String cacheSchema;
  public String cacheCatalog;
  public String resultKey;
  public String keyFormat;
  public String cacheType;
  public String connectionName;
  public boolean columnAliasFlag;
  public String[] columnAliases;
  public String storageMode;
  public String cacheLocation;
  /** 0 unset, 1 on, 2 off. */
  public int aliasMode;
  /** 0 unset, 1 on, 2 off. */
  public int encryptMode;
  public boolean preferLocal;
  public boolean localOnly;
  public boolean deletedRows;
  public String deleteColumn;
  public int deleteFlags;
  public int deleteStrategy;
  /** Longer text and binary values are cut (0: no limit). */
  public int maxTextLength;
  public int maxBinaryLength;

  /** Whether the load option (a dropFlags bit; 1: drop and create the table) is asked for. */
  public boolean hasLoadOption(int option) {
    return (dropFlags & option) != 0;
  }

  /** Whether the load option is on for this transfer: toggleFlags switches it off (deleted rows). */
  public boolean isLoadOptionEnabled(int option) {
    return (toggleFlags & option) == 0;
  }
}
