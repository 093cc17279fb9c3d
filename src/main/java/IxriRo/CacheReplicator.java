/*
 * Replicates rows from a source result set into a cache table, first reconciling the table's
 * schema with the source columns and then handing rows to a transfer object chosen by an action
 * code. transfer drives each call: it lazily creates a TableState and prepares the target columns
 * once inside a schema-change transaction, through prepareTargetColumns, which may create, drop,
 * back up or alter the table with generated DDL. It then maps source columns onto the cached ones
 * and runs transferAndUpdateDuplicates. That method may truncate the table and choose an action,
 * runs the main transfer, then re-sends rows the transfer reported as duplicates through a merge
 * or insert pass. TableState carries the cached columns, column map, backup handler and
 * created/truncated flags between calls until keepState is false.
 */
package IxriRo;

import cdata.sql.AddColumnAction;
import cdata.sql.AlterColumnAction;
import cdata.sql.ColumnInfo;
import cdata.sql.DropColumnAction;
import cdata.sql.IDataStatement;
import cdata.sql.ILogModule;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ReNameColumnAction;
import cdata.sql.RealDbOption;
import cdata.sql.SQLQuery;
import cdata.sql.SqlAlterTableStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class CacheReplicator implements BulkTransfer
{
  /**
   * Action codes passed to createTransfer: 3 builds InsertTransfer, 1 TempTableWriter, 2
   * PatchTransfer, 5 MergeTransfer and 4 TempTableTransfer. ACTION_NONE has no case there, so it
   * makes createTransfer throw when action 2 is set.
   */
  public static final int ACTION_NONE = 0;
  public static final int ACTION_WRITE = 1;
  public static final int ACTION_PATCH = 2;
  public static final int ACTION_INSERT = 3;
  public static final int ACTION_TEMP_TABLE = 4;
  public static final int ACTION_MERGE = 5;
  
  public static final String TEMP_TABLE_NAME = "cdata_d_temp";
  
  /**
   * Source of metadata, DDL execution, operation permissions and transactions for every step
   * below.
   */
  protected TypeUtil connection;
  protected ILogger logger;
  /**
   * Passed unchanged to each transfer object's constructor; it is not the action code returned by
   * getMode.
   */
  protected int mode;
  /**
   * Per-table state shared by transfer and the helpers it calls. It is null until the first
   * transfer and reset to null when options.keepState is false, which forces the schema to be
   * prepared again on the next call.
   */
  protected TableState state;
  

  /**
   * Uses default mode 1 (ACTION_WRITE), so getMode returns the write action until an override is
   * set.
   */
  public CacheReplicator(TypeUtil connection, ILogger logger, int mode)
  {
    this(connection, logger, mode, 1);
  }
  
  public CacheReplicator(TypeUtil connection, ILogger logger, int mode, int defaultMode)
  {
    this.connection = connection;
    this.logger = logger;
    this.mode = mode;
    this.defaultMode = defaultMode;
    this.overrideMode = 0;
    this.state = null;
  }
  
  /**
   * An override of 0 means none, so ACTION_NONE can never be forced through setOverrideMode; any
   * other override wins over defaultMode.
   */
  public int getMode()
  {
    if (overrideMode == 0)
      return defaultMode;
    return overrideMode;
  }
  
  public void setOverrideMode(int value)
  {
    overrideMode = value;
  }
  
  private int defaultMode;
  private int overrideMode;
  
  public void onTableBegin(SqlTable table) {}
  
  public void onTableEnd(SqlTable table)
  {
  }
  
  @Override
  public RowStatusBuffer transfer(IResultSet source, SqlTable target, ExecutionOptions options)
    throws Exception
  {
    // The state is created on the first call and kept across calls for the same table while
    // keepState holds.
    if (state == null)
      state = new TableState();
    RowStatusBuffer status = new RowStatusBuffer();
    // The target schema is prepared once per table unless a rebuild is requested
    if ((state.cachedColumns == null) || (options.hasAction(1)))
    {
      ColumnInfo[] sourceColumns = source.getMetadata();
      // The auto-commit flag is captured before the schema change so the finally block can put it
      // back whether preparation succeeds or fails.
      boolean autoCommit = connection.getAutoCommit();
      try
      {
        TableSchemaHelper.beginSchemaChange(connection, true, options.useTransaction, logger);
        // Target columns are fetched or rebuilt first, then prepareColumns drops read-only non-key
        // columns and relaxes NOT NULL, and only that filtered list is cached in state.
        ColumnInfo[] cachedColumns = prepareTargetColumns(state, target, sourceColumns, options);
        state.cachedColumns = prepareColumns(cachedColumns, options.requiredColumns, logger);
        TableSchemaHelper.commitSchemaChange(connection, true, options.useTransaction, logger);
      }
      catch (Exception ex)
      {
        // Any failure rolls the schema change back and is rethrown before state.cachedColumns is
        // assigned, so with a null cache the next call repeats the preparation.
        TableSchemaHelper.rollbackSchemaChange(connection, true, options.useTransaction, logger, ex);
        throw ex;
      }
      finally
      {
        TableSchemaHelper.restoreAutoCommit(connection, autoCommit);
      }
    }
    // The column map is rebuilt on every call from this call's source metadata, even when the
    // cached columns are reused; transferAndUpdateDuplicates reads a -1 entry as a source column
    // with no cached column.
    state.columnMap = connection.mapColumns(source.getMetadata(), state.cachedColumns, options);
    // With stage 1 or lower only the schema and column map are prepared, and the empty buffer
    // created above is returned.
    if (options.stage > 1) {
      status = transferAndUpdateDuplicates(source, target, options);
    }
    // Without keepState the backup is discarded and the state dropped, so the next call starts
    // fresh.
    if (!options.keepState)
    {
      if (state.backup != null)
      {
        state.backup.discard(target);
        state.backup = null;
      }
      state = null;
    }
    return status;
  }
  
  protected RowStatusBuffer transferAndUpdateDuplicates(IResultSet source, SqlTable target, ExecutionOptions options)
    throws Exception
  {
    TableTransferBase xfer = null;
    int mode = getMode();
    // Truncation applies only when the cleanup option is set, the mode is not the temp-table
    // action, and the table existed before this run rather than being created by it. A failed
    // truncation is thrown from outside the try below, so it does not trigger the backup restore.
    if ((ACTION_TEMP_TABLE != mode) && (options.hasCleanupOption(1)) && ((state.tableExists) && (!state.tableCreated)))
      truncateTable(state, target, options);
    try
    {
      // Only action 2 with write mode 0 lets optimizeAction change the action, for example turning
      // a write or patch into an insert.
      if ((options.hasAction(2)) && (options.writeMode == 0)) {
        mode = optimizeAction(logger, target, state, mode, options);
      }
      xfer = createTransfer(options, mode);
      xfer.setOwner(this);
      
      // Besides the status buffer, the transfer records duplicates, read back through
      // getDuplicates, which feed a second pass.
      RowStatusBuffer status = xfer.transfer(source, target, state.cachedColumns, state.columnMap, options);
      HashMap dups = xfer.getDuplicates();
      if ((dups != null) && (dups.size() > 0))
      {
        Long start = Long.valueOf(System.currentTimeMillis());
        boolean foundRowsToUpdate = false;
        // Builds the column list of the duplicate rows: for each source position with a mapped
        // target, the cached column at that target index, in source order. For example a map of
        // {2, -1, 0} yields cached columns 2 and 0.
        List validCacheColumns = new ArrayList();
        for (int i = 0; i < state.columnMap.length; i++) {
          if (state.columnMap[i] != -1) {
            validCacheColumns.add(state.cachedColumns[state.columnMap[i]]);
          }
        }
        ColumnInfo[] validCacheColumnsArray = new ColumnInfo[validCacheColumns.size()];
        for (int i = 0; i < validCacheColumns.size(); i++) {
          validCacheColumnsArray[i] = ((ColumnInfo)validCacheColumns.get(i));
        }
        InMemoryResultSet duplicates = new InMemoryResultSet(validCacheColumnsArray, ((ConnectionBase)connection.baseConnection).getValueConverter());
        // Only Object[] values become rows; null or other values are skipped, and if none qualify
        // no second transfer runs.
        for (Object value : dups.values()) {
          if ((value != null) && ((value instanceof Object[]))) {
            duplicates.addRow((Object[])value);
            foundRowsToUpdate = true;
          }
        }
        if (foundRowsToUpdate)
        {
          if (logger != null) {
            logger.log(2, LogCategory.sqlBulk.withConnId(connection.getUserConnectionId()), "Begin updating duplicate rows.");
          }
          // Write mode 3 forces the insert pass even when the SqlCap option lists UPDATE.
          RealDbOption realDbOptions = connection.getRealDbOptions();
          // Duplicates are updated in place when the target supports UPDATE, otherwise inserted
          if ((options.writeMode != 3) && (StringUtils.contains(realDbOptions.SqlCap, "UPDATE"))) {
            xfer = createTransfer(options, 5);
          } else {
            xfer = createTransfer(options, 3);
          }
          xfer.setOwner(this);
          
          // The status returned by this second transfer is not merged into the status this method
          // returns.
          xfer.transfer(duplicates, target, state.cachedColumns, state.columnMap, options);
        }
        // The elapsed time covers building the duplicate set and the second pass; it is logged
        // even when no rows qualified.
        Long stop = Long.valueOf(System.currentTimeMillis());
        if (logger != null) {
          logger.log(2, LogCategory.sqlBulk
            .withConnId(connection.getUserConnectionId()), "Completed updating Duplicate Rows. Elapsed time: {0}ms", new Object[] {Long.valueOf(stop.longValue() - start
            .longValue()) });
        }
      }
      // A failed commit is only logged, and the status is still returned.
      if (options.useTransaction) {
        try
        {
          connection.commitTransaction();
        }
        catch (Exception ex)
        {
          if (logger != null) {
            logger.log(2, LogCategory.sqlBulk
              .withConnId(connection.getUserConnectionId()), "Commit the cleanup actions is failed. Error:" + StringUtils.getErrorMessage(ex));
          }
        }
      }
      return status;
    }
    catch (Exception ex)
    {
      // Failures inside the try restore the backup taken before a truncate or drop, then propagate
      // unchanged.
      if (state.backup != null) {
        state.backup.restore(target);
      }
      throw ex;
    }
  }
  
  /**
   * Returns the target table's columns after bringing the table in line with the source as the
   * options allow, creating, dropping, backing up or altering the real table as needed, and
   * records in state whether the table exists and was created in this run.
   */
  protected ColumnInfo[] prepareTargetColumns(TableState state, SqlTable target, ColumnInfo[] columns, ExecutionOptions options)
    throws Exception
  {
    ColumnInfo[] cachedColumns = null;
    try
    {
      // Any lookup error counts as a missing table.
      cachedColumns = connection.getColumns(target.getCatalog(), target.getSchema(), target.getName(), null);
    }
    catch (Exception ignore)
    {
      cachedColumns = null;
    }
    if ((cachedColumns != null) && (cachedColumns.length > 0))
    {
      // If the returned columns carry more than one schema name, the table name is ambiguous, so
      // the run stops with an error asking for a schema.
      String connSchema = cachedColumns[0].getSchemaName();
      for (ColumnInfo info : cachedColumns) {
        if (!StringUtils.equalsIgnoreCase(connSchema, info.getSchemaName())) {
          throw new RuntimeException("Multiple schemas '" + connSchema + "', '" + info.getSchemaName() + "' contain a table '" + target.getName() + "'. There is no schema specified, please write it in the replication SQL or set the connection property 'DestinationSchema'.");
        }
      }
    }
    boolean recreateHistoryTable = false;
    // History mode rebuilds the table unless appendOnly or the cleanup option is set; with either
    // one, an existing table holding the sync columns is reused as it is.
    recreateHistoryTable = (options.historyMode) && (!options.appendOnly) && (!options.hasCleanupOption(1));
    try
    {
      if (options.historyMode)
      {
        boolean tableFound = (cachedColumns != null) && (cachedColumns.length > 0);
        boolean containSyncColumns = (tableFound) && (hasSyncColumns(cachedColumns));
        // History mode outcomes: a missing table is created from the source columns; a table with
        // sync columns is reused unless rebuilding; one without them is refused unless rebuilding;
        // rebuilding drops and recreates it. Every path returns or throws, and new tables are read
        // back from the database.
        if (!tableFound)
        {
          SqlTable newTable = createTable(target, TableSchemaHelper.convertColumns(columns, connection), options);
          
          ColumnInfo[] newColumns = connection.getColumns(newTable.getCatalog(), newTable.getSchema(), newTable.getName(), null);
          
          return newColumns;
        }
        if ((containSyncColumns) && (!recreateHistoryTable)) {
          return cachedColumns;
        }
        if ((!containSyncColumns) && (!recreateHistoryTable)) {
          throw new Exception("This table has been previously replicated with History Mode off. Set DropExisting to true to start using history mode.");
        }
        if (recreateHistoryTable)
        {
          dropTable(target);
          SqlTable newTable = createTable(target, TableSchemaHelper.convertColumns(columns, connection), options);
          
          ColumnInfo[] newColumns = connection.getColumns(newTable.getCatalog(), newTable.getSchema(), newTable.getName(), null);
          
          return newColumns;
        }
      }
    }
    catch (Exception ex)
    {
      throw ex;
    }
    boolean tableFound = (cachedColumns != null) && (cachedColumns.length > 0);
    
    // Outside history mode, a table still holding sync columns is refused whenever appendOnly or
    // the cleanup option is set.
    boolean dropExisting = (!options.historyMode) && (!options.appendOnly) && (!options.hasCleanupOption(1));
    if ((tableFound) && (hasSyncColumns(cachedColumns)) && (!dropExisting)) {
      throw new Exception("This table has been previously replicated with History Mode on. Set DropExisting to true to use Incremental Replication.");
    }
    // The temp-table action works out the expected columns in memory instead of creating or
    // dropping here; resolveTargetColumns may still alter the real table.
    if (ACTION_TEMP_TABLE == getMode())
    {
      state.tableExists = tableFound;
      
      return resolveTargetColumns(target, columns, cachedColumns, options);
    }
    // Schema option 1 replaces an existing table. With backup mode 0 it is dropped if operation 4
    // is allowed, and otherwise left in place to be altered; with any other backup mode it is
    // backed up through CacheBackup. In both replacing cases tableFound becomes false, so the
    // table is created below.
    if ((tableFound) && (options.hasSchemaOption(1)))
    {
      if (options.backupMode == 0)
      {
        if (connection.isOperationAllowed(4))
        {
          dropTable(target);
          tableFound = false;
        }
        else
        {
          logMessage(2, LogCategory.sqlCache.withConnId(connection.getUserConnectionId()), "Skipped table dropping operation.", new Object[0]);
        }
      }
      else
      {
        // The backup handler is created once per state and reused, so the later restore or discard
        // acts on the same handler.
        if (this.state.backup == null) {
          state.backup = new CacheBackup(connection, options.useTransaction, logger);
        }
        logMessage(4, LogCategory.sqlCache.withConnId(connection.getUserConnectionId()), "Backup the table '{0}'", new Object[] {target.getFullName() });
        state.backup.backup(target, options);
        tableFound = false;
      }
    }
    boolean tableChanged = false;
    // An existing table is altered only when operation 2 is allowed, and a missing one is created
    // only when operation 1 is allowed. tableCreated marks a fresh table so truncation and the key
    // check in optimizeAction can be skipped later.
    if (tableFound)
    {
      if (connection.isOperationAllowed(2))
      {
        if (alterTableSchema(target, columns, cachedColumns, options)) {
          tableChanged = true;
        }
      }
      else {
        logMessage(2, LogCategory.sqlCache.withConnId(connection.getUserConnectionId()), "Skipped table schema alteration operation.", new Object[0]);
      }
    }
    else if (connection.isOperationAllowed(1))
    {
      target = createTable(target, TableSchemaHelper.convertColumns(columns, connection), options);
      
      tableFound = true;
      tableChanged = true;
      state.tableCreated = true;
    }
    else {
      logMessage(2, LogCategory.sqlCache.withConnId(connection.getUserConnectionId()), "Skipped table creation operation.", new Object[0]);
    }
    state.tableExists = tableFound;
    // After any change the columns are read back from the database rather than taken from the DDL
    // input.
    if (tableChanged) {
      cachedColumns = connection.getColumns(target.getCatalog(), target.getSchema(), target.getName(), null);
    }
    // When no columns can be read and creation is not allowed, the converted source columns are
    // used instead. When creation is allowed, or there are no source columns, an empty result is
    // an error.
    if ((cachedColumns == null) || (cachedColumns.length == 0))
    {
      if ((!connection.isOperationAllowed(1)) && (columns != null) && (columns.length > 0)) {
        cachedColumns = TableSchemaHelper.convertColumns(columns, connection);
      } else {
        throw new Exception(StringUtils.format("Unable to retrieve the column information of '{0}' table from '{1}' cache provider.", new String[] {target
          .getName(), connection.getProviderName() }));
      }
    }
    return cachedColumns;
  }
  
  /**
   * Backs up first when backupMode is nonzero, reusing any handler already in state, then
   * truncates. truncated is set only on success; a failure is logged and rethrown.
   */
  protected void truncateTable(TableState state, SqlTable table, ExecutionOptions options)
    throws Exception
  {
    if (options.backupMode != 0)
    {
      if (state.backup == null) {
        state.backup = new TableBackup(connection, options.useTransaction, logger);
      }
      logMessage(4, LogCategory.sqlCache.withConnId(connection.getUserConnectionId()), "Backup the table '{0}'", new Object[] {table.getFullName() });
      state.backup.backup(table, options);
      
      logMessage(4, LogCategory.sqlCache.withConnId(connection.getUserConnectionId()), "Truncate the table '{0}'.", new Object[] {table.getFullName() });
    }
    try
    {
      TableSchemaHelper.truncateTable(connection, table);
      state.truncated = true;
    }
    catch (Exception ex)
    {
      logMessage(4, LogCategory.sqlCache.withConnId(connection.getUserConnectionId()), "Unable to truncate the table '{0}'.", new Object[] {table.getFullName() });
      
      throw ex;
    }
  }
  
  /**
   * Builds CREATE TABLE from the columns, executes it through the connection and returns the same
   * SqlTable it was given; a null table or an empty column list is rejected.
   */
  protected SqlTable createTable(SqlTable table, ColumnInfo[] columns, ExecutionOptions options)
    throws Exception
  {
    if ((table == null) || (columns == null) || (columns.length < 1)) {
      throw new Exception("Lack of table name or the column information for creating table.");
    }
    SqlCollection<SqlColumnDefinition> columnDefinitions = new SqlCollection();
    for (int i = 0; i < columns.length; i++)
    {
      SqlColumnDefinition columnDef = TableChecker.toColumnDefinition(columns[i]);
      // Every column is created nullable. For codes 12 and 1 the size is scaled by sizeFactor, so
      // size 50 with factor 2 gives "100", while size -1 becomes Integer.MAX_VALUE.
      columnDef.IsNullable = true;
      if ((columns[i].getDataType() == 12) || (columns[i].getDataType() == 1)) {
        if (columns[i].getColumnSize() == -1) {
          columnDef.ColumnSize = String.valueOf(Integer.MAX_VALUE);
        } else {
          columnDef.ColumnSize = ("" + columns[i].getColumnSize() * options.sizeFactor);
        }
      }
      // Key mode 1 creates the table with no key columns.
      if (options.keyMode == 1) {
        columnDef.IsKey = false;
      }
      columnDefinitions.add(columnDef);
    }
    SqlCreateTableStatement create = new SqlCreateTableStatement(null);
    create.setTable(table);
    create.setColumnDefinition(columnDefinitions);
    
    // The statement is rendered by the builder named "Sqlite", parsed back into a query and run
    // through the connection; result set and statement are then closed, with close errors ignored.
    // dropTable and the column helpers follow the same build, parse, execute and close steps.
    SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
    String s = builder.build(create);
    SQLQuery query = new SQLQuery(SqlParser.Parse(s), 1);
    

    logQuery(logger, 4, query.getQuery(), null);
    

    IDataStatement stmt = null;
    IResultSet rset = null;
    try
    {
      stmt = connection.createStatement(query);
      rset = connection.executeQuery(stmt, new QueryParameterCollection(), 0);
    }
    finally
    {
      if (rset != null) {
        try
        {
          rset.close();
        }
        catch (Exception ignored) {}
      }
      if (stmt != null) {
        try
        {
          stmt.close();
        }
        catch (Exception ignored) {}
      }
    }
    return table;
  }
  
  /**
   * Drops the table using the default builder, executing and closing the same way as createTable.
   */
  protected void dropTable(SqlTable table) throws Exception
  {
    SqlDropStatement drop = new SqlDropStatement(null);
    drop.setTable(table);
    
    SqlBuilder builder = SqlBuilder.createBuilder();
    builder.setStatement(drop);
    String s = builder.build();
    SQLQuery query = new SQLQuery(SqlParser.Parse(s), 1);
    

    logQuery(logger, 4, query.getQuery(), null);
    

    IDataStatement stmt = null;
    IResultSet rset = null;
    try
    {
      stmt = connection.createStatement(query);
      rset = connection.executeQuery(stmt, new QueryParameterCollection(), 0);
    }
    finally
    {
      if (rset != null) {
        try
        {
          rset.close();
        }
        catch (Exception ignored) {}
      }
      if (stmt != null) {
        try
        {
          stmt.close();
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * Applies the column diff to the real table: additions first, then renames and type or size
   * changes, then drops, each gated by its schema option. Returns true when an add, rename or type
   * or size change ran; null column arrays return false, and any DDL failure is logged and
   * rethrown.
   */
  protected boolean alterTableSchema(SqlTable table, ColumnInfo[] sourceColumns, ColumnInfo[] cachedColumns, ExecutionOptions options)
    throws Exception
  {
    if ((sourceColumns == null) || (cachedColumns == null)) {
      return false;
    }
    boolean altered = false;
    
    ColumnDiff diff = diffColumns(sourceColumns, cachedColumns, options);
    // When the database accepts several columns in one ALTER, all additions go in a single
    // statement and only the first column's name is logged; otherwise each column is added
    // separately. Without schema option 2, any added column stops the run.
    if ((connection.getRealDbOptions().AlterMultiAddColumns) && (diff.addedColumns.length > 0))
    {
      if (logger != null) {
        logger.log(2, LogCategory.metaCache.withConnId(connection.getUserConnectionId()), "Column [{0}] can't be found in the cache.", new Object[] {diff.addedColumns[0]
          .getColumnAlias() == null ? (Object)diff.addedColumns[0].getColumnName() : diff.addedColumns[0].getColumnAlias() });
      }
      if (options.hasSchemaOption(2))
      {
        try
        {
          addColumns(table, diff.addedColumns, options.sizeFactor);
          if (logger != null) {
            logger.log(2, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "The column [{0}] has been added to the schema.", new Object[] {diff.addedColumns[0]
              .getColumnAlias() == null ? (Object)diff.addedColumns[0].getColumnName() : diff.addedColumns[0].getColumnAlias() });
          }
          altered = true;
        }
        catch (Exception ex)
        {
          if (logger != null) {
            logger.log(1, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "Unable to add the column [{0}] to the schema. {1}", new Object[] {diff.addedColumns[0]
            
              .getColumnAlias() == null ? (Object)diff.addedColumns[0].getColumnName() : diff.addedColumns[0].getColumnAlias(), StringUtils.getErrorMessage(ex) });
          }
          throw ex;
        }
      }
      else
      {
        throw ExceptionFactory.create("", "Unable to cache data. The table schema has been modified.", new Object[0]);
      }
    }
    else
    {
      for (ColumnInfo column : diff.addedColumns)
      {
        if (logger != null) {
          logger.log(2, LogCategory.metaCache.withConnId(connection.getUserConnectionId()), "Column [{0}] can't be found in the cache.", new Object[] {column.getColumnAlias() == null ? 
            (Object)column.getColumnName() : column.getColumnAlias() });
        }
        if (options.hasSchemaOption(2))
        {
          try
          {
            addColumns(table, new ColumnInfo[] { column }, options.sizeFactor);
            if (logger != null) {
              logger.log(2, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "The column [{0}] has been added to the schema.", new Object[] {
              
                column.getColumnAlias() == null ? (Object)column.getColumnName() : column.getColumnAlias() });
            }
            altered = true;
          }
          catch (Exception ex)
          {
            if (logger != null) {
              logger.log(1, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "Unable to add the column [{0}] to the schema. {1}", new Object[] {column
                
                .getColumnAlias() == null ? (Object)column.getColumnName() : column.getColumnAlias(), StringUtils.getErrorMessage(ex) });
            }
            throw ex;
          }
        }
        else
        {
          throw ExceptionFactory.create("", "Unable to cache data. The table schema has been modified.", new Object[0]);
        }
      }
    }
    // Flags from compareColumns: 4 is a rename (option 8), 2 a type change (option 32), 1 a size
    // change (option 16). A column flagged for both type and size only takes the type branch,
    // since alterColumnType rebuilds the whole definition from the source column.
    for (ColumnMismatch mismatch : diff.mismatches) {
      if (mismatch.hasFlag(4))
      {
        if (logger != null) {
          logger.log(2, LogCategory.metaCache.withConnId(connection.getUserConnectionId()), "Column name [{0}] does not match the name [{1}] found in the cache.", new Object[] {mismatch.sourceColumn
          
            .getColumnAlias() == null ? (Object)mismatch.sourceColumn.getColumnName() : mismatch.sourceColumn.getColumnAlias(), mismatch.cachedColumn
            .getColumnName() });
        }
        if (options.hasSchemaOption(8))
        {
          try
          {
            renameColumn(table, mismatch.cachedColumn, mismatch.sourceColumn);
            if (logger != null) {
              logger.log(2, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "The column [{0}] has been modify from the schema.", new Object[] {mismatch.sourceColumn
              
                .getColumnAlias() == null ? (Object)mismatch.sourceColumn.getColumnName() : mismatch.sourceColumn.getColumnAlias() });
            }
            altered = true;
          }
          catch (Exception ex)
          {
            if (logger != null) {
              logger.log(1, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "Unable to modify the column [{0}] from the schema. {1}", new Object[] {mismatch.sourceColumn
                
                .getColumnAlias() == null ? (Object)mismatch.sourceColumn.getColumnName() : mismatch.sourceColumn.getColumnAlias(), StringUtils.getErrorMessage(ex) });
            }
            throw ex;
          }
        }
        else
        {
          if (logger != null) {
            logger.log(2, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "Skip the rename operation for column [{0}].", new Object[] {mismatch.cachedColumn
            
              .getColumnName() });
          }
          // A skipped rename leaves the rest of this column unchanged
          continue;
        }
      }
      if (mismatch.hasFlag(2))
      {
        if (logger != null) {
          logger.log(2, LogCategory.metaCache.withConnId(connection.getUserConnectionId()), "Column [{0}] data type ({1}) mismatches to the data type found in the cache ({2}).", new Object[] {mismatch.sourceColumn
            
            .getColumnAlias() == null ? (Object)mismatch.sourceColumn.getColumnName() : mismatch.sourceColumn.getColumnAlias(), Integer.valueOf(mismatch.sourceColumn.getDataType()), Integer.valueOf(mismatch.cachedColumn.getDataType()) });
        }
        if (options.hasSchemaOption(32))
        {
          try
          {
            alterColumnType(table, mismatch.cachedColumn, mismatch.sourceColumn, options.sizeFactor);
            if (logger != null) {
              logger.log(2, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "The column [{0}] data type has been modified from the schema.", new Object[] {mismatch.sourceColumn
              
                .getColumnAlias() == null ? (Object)mismatch.sourceColumn.getColumnName() : mismatch.sourceColumn.getColumnAlias() });
            }
            altered = true;
          }
          catch (Exception ex)
          {
            if (logger != null) {
              logger.log(1, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "Unable to modify the column [{0}] data type from the schema. {1}", new Object[] {mismatch.sourceColumn
                
                .getColumnAlias() == null ? (Object)mismatch.sourceColumn.getColumnName() : mismatch.sourceColumn.getColumnAlias(), StringUtils.getErrorMessage(ex) });
            }
            throw ex;
          }
        }
        else if (logger != null) {
          logger.log(2, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "Skip the data type alteration for column [{0}].", new Object[] {mismatch.cachedColumn
          
            .getColumnName() });
        }
      }
      else if (mismatch.hasFlag(1))
      {
        if (logger != null) {
          logger.log(2, LogCategory.metaCache.withConnId(connection.getUserConnectionId()), "Column [{0}] size ({1}) mismatches the column size found in the cache ({2}).", new Object[] {mismatch.sourceColumn
            
            .getColumnAlias() == null ? (Object)mismatch.sourceColumn.getColumnName() : mismatch.sourceColumn.getColumnAlias(), Integer.valueOf(mismatch.sourceColumn.getColumnSize()), Integer.valueOf(mismatch.cachedColumn.getColumnSize()) });
        }
        if (options.hasSchemaOption(16))
        {
          try
          {
            alterColumnType(table, mismatch.cachedColumn, mismatch.sourceColumn, options.sizeFactor);
            if (logger != null) {
              logger.log(2, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "The column [{0}] size has been modify from the schema.", new Object[] {mismatch.sourceColumn
              
                .getColumnAlias() == null ? (Object)mismatch.sourceColumn.getColumnName() : mismatch.sourceColumn.getColumnAlias() });
            }
            altered = true;
          }
          catch (Exception ex)
          {
            if (logger != null) {
              logger.log(1, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "Unable to modify the column [{0}] size from the schema. {1}", new Object[] {mismatch.sourceColumn
                
                .getColumnAlias() == null ? (Object)mismatch.sourceColumn.getColumnName() : mismatch.sourceColumn.getColumnAlias(), StringUtils.getErrorMessage(ex) });
            }
            throw ex;
          }
        }
        else if (logger != null) {
          logger.log(2, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "Skip the column size alteration for column [{0}].", new Object[] {mismatch.cachedColumn
          
            .getColumnName() });
        }
      }
    }
    // Cached columns missing from the source are dropped only with schema option 4; otherwise they
    // stay and the skip is logged.
    for (ColumnInfo column : diff.obsoleteColumns)
    {
      if (logger != null) {
        logger.log(2, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "Column [{0}] in the cache can't be found from the schema.", new Object[] {column.getColumnName() });
      }
      if (options.hasSchemaOption(4))
      {
        try
        {
          dropColumn(table, column);
          if (logger != null) {
            logger.log(2, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "The column [{0}] has been drop from the schema.", new Object[] {column
            
              .getColumnAlias() == null ? (Object)column.getColumnName() : column.getColumnAlias() });
          }
        }
        catch (Exception ex)
        {
          if (logger != null) {
            logger.log(1, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "Unable to drop the column [{0}] from the schema. {1}", new Object[] {column
            
              .getColumnAlias() == null ? (Object)column.getColumnName() : column.getColumnAlias(), StringUtils.getErrorMessage(ex) });
          }
          throw ex;
        }
      }
      else if (logger != null) {
        logger.log(2, LogCategory.metaSchema.withConnId(connection.getUserConnectionId()), "Skip the drop column operation for column [{0}].", new Object[] {column
        
          .getColumnAlias() == null ? (Object)column.getColumnName() : column.getColumnAlias() });
      }
    }
    return altered;
  }
  
  /**
   * Builds one ALTER TABLE ADD with all the given columns, each nullable and sized as in
   * createTable, so size 20 with coefficient 3 gives "60" and -1 gives Integer.MAX_VALUE.
   */
  protected void addColumns(SqlTable table, ColumnInfo[] columns, int sizeCoefficient)
    throws Exception
  {
    if ((table == null) || (columns == null) || (columns.length == 0)) {
      throw new Exception("Lack of table name or the column information for adding column.");
    }
    SqlCollection<SqlColumnDefinition> columnDefinitions = new SqlCollection();
    for (ColumnInfo column : columns)
    {
      SqlColumnDefinition columnDef = TableChecker.toColumnDefinition(column);
      columnDef.IsNullable = true;
      if ((column.getDataType() == 12) || (column.getDataType() == 1)) {
        if (column.getColumnSize() == -1) {
          columnDef.ColumnSize = String.valueOf(Integer.MAX_VALUE);
        } else {
          columnDef.ColumnSize = ("" + column.getColumnSize() * sizeCoefficient);
        }
      }
      columnDefinitions.add(columnDef);
    }
    AddColumnAction add = new AddColumnAction(columnDefinitions, false, false);
    
    SqlAlterTableStatement alter = new SqlAlterTableStatement(false, add);
    alter.setTable(table);
    
    SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
    String s = builder.build(alter);
    SQLQuery query = new SQLQuery(SqlParser.Parse(s), 1);
    

    logQuery(logger, 2, query.getQuery(), null);
    

    IDataStatement stmt = null;
    IResultSet rset = null;
    try
    {
      stmt = connection.createStatement(query);
      rset = connection.executeQuery(stmt, new QueryParameterCollection(), 0);
    }
    finally
    {
      if (rset != null) {
        try
        {
          rset.close();
        }
        catch (Exception ignored) {}
      }
      if (stmt != null) {
        try
        {
          stmt.close();
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * Rewrites the column definition from the source column but keeps the cached column name. For
   * code 3, precision and scale never shrink: a cached precision of 18 against a source precision
   * of 10 keeps size "18", and scale is handled the same way.
   */
  protected void alterColumnType(SqlTable table, ColumnInfo oldColumn, ColumnInfo newColumn, int sizeCoefficient)
    throws Exception
  {
    if ((table == null) || (oldColumn == null) || (newColumn == null)) {
      throw new Exception("Lack of the table name or the column information for changing column data type or column size or scale.");
    }
    SqlCollection<SqlColumnDefinition> columnDefinitions = new SqlCollection();
    SqlColumnDefinition columnDef = TableChecker.toColumnDefinition(newColumn);
    columnDef.ColumnName = oldColumn.getColumnName();
    if ((newColumn.getDataType() == 12) || (newColumn.getDataType() == 1)) {
      columnDef.ColumnSize = ("" + newColumn.getColumnSize() * sizeCoefficient);
    } else if (newColumn.getDataType() == 3) {
      if (oldColumn.getPrecision() > newColumn.getPrecision()) {
        columnDef.ColumnSize = ("" + oldColumn.getPrecision());
      }
      if (oldColumn.getScale() > newColumn.getScale()) {
        columnDef.Scale = ("" + oldColumn.getScale());
      }
    }
    columnDefinitions.add(columnDef);
    AlterColumnAction modify = new AlterColumnAction(columnDefinitions);
    
    SqlAlterTableStatement alter = new SqlAlterTableStatement(null);
    alter.setTable(table);
    alter.setAlterTableAction(modify);
    
    SqlBuilder builder = SqlBuilder.createBuilder();
    builder.setStatement(alter);
    String s = builder.build();
    SQLQuery query = new SQLQuery(SqlParser.Parse(s), 1);
    

    logQuery(logger, 2, query.getQuery(), null);
    

    IDataStatement stmt = null;
    IResultSet rset = null;
    try
    {
      stmt = connection.createStatement(query);
      rset = connection.executeQuery(stmt, new QueryParameterCollection(), 0);
    }
    finally
    {
      if (rset != null) {
        try
        {
          rset.close();
        }
        catch (Exception ignored) {}
      }
      if (stmt != null) {
        try
        {
          stmt.close();
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * Renames the cached column to the source column's alias, not its name, which matches the rename
   * flag set when the alias differs from the cached name.
   */
  protected void renameColumn(SqlTable table, ColumnInfo oldColumn, ColumnInfo newColumn)
    throws Exception
  {
    if ((table == null) || (oldColumn == null) || (newColumn == null)) {
      throw new Exception("Lack of the table name or the column information for changing column name.");
    }
    SqlGeneralColumn sourceColumn = new SqlGeneralColumn(oldColumn.getColumnName());
    SqlGeneralColumn targetColumn = new SqlGeneralColumn(newColumn.getColumnAlias());
    ReNameColumnAction rename = new ReNameColumnAction(sourceColumn, targetColumn);
    
    SqlAlterTableStatement alter = new SqlAlterTableStatement(null);
    alter.setTable(table);
    alter.setAlterTableAction(rename);
    
    SqlBuilder builder = SqlBuilder.createBuilder();
    builder.setStatement(alter);
    String s = builder.build();
    SQLQuery query = new SQLQuery(SqlParser.Parse(s), 1);
    

    logQuery(logger, 2, query.getQuery(), null);
    


    IDataStatement stmt = null;
    IResultSet rset = null;
    try
    {
      stmt = connection.createStatement(query);
      rset = connection.executeQuery(stmt, new QueryParameterCollection(), 0);
    }
    finally
    {
      if (rset != null) {
        try
        {
          rset.close();
        }
        catch (Exception ignored) {}
      }
      if (stmt != null) {
        try
        {
          stmt.close();
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * Builds a definition that holds only the cached column's name for an ALTER TABLE DROP; a null
   * table or an empty name is rejected.
   */
  protected void dropColumn(SqlTable table, ColumnInfo column)
    throws Exception
  {
    String columnName = column.getColumnName();
    if ((table == null) || (StringUtils.isEmpty(columnName))) {
      throw new Exception("Lack of the table name or the column name for dropping column.");
    }
    SqlColumnDefinition columnDef = new SqlColumnDefinition();
    SqlCollection<SqlColumnDefinition> columnDfList = new SqlCollection();
    columnDfList.add(columnDef);
    columnDef.ColumnName = columnName;
    DropColumnAction drop = new DropColumnAction(columnDfList, false);
    

    SqlAlterTableStatement alter = new SqlAlterTableStatement(false, drop);
    alter.setTable(table);
    
    SqlBuilder builder = SqlBuilder.createBuilder("Sqlite");
    String s = builder.build(alter);
    SQLQuery query = new SQLQuery(SqlParser.Parse(s), 1);
    

    logQuery(logger, 4, query.getQuery(), null);
    


    IDataStatement stmt = null;
    IResultSet rset = null;
    try
    {
      stmt = connection.createStatement(query);
      rset = connection.executeQuery(stmt, new QueryParameterCollection(), 0);
    }
    finally
    {
      if (rset != null) {
        try
        {
          rset.close();
        }
        catch (Exception ignored) {}
      }
      if (stmt != null) {
        try
        {
          stmt.close();
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * Returns 2 only when the source type (sourceColumn) differs from the cached type in one of two cases.
   * Either both types are in the same ordered family and the source sits later in it, or the
   * source is one of codes 12, 1 or 2005. Every other difference, including a narrower source,
   * returns 0.
   */
  protected int checkDataTypeMismatch(ColumnInfo sourceColumn, ColumnInfo cachedColumn)
  {
    int sourceType = sourceColumn.getDataType();
    int cachedType = cachedColumn.getDataType();
    // The lists are built on first use and kept in fields, and their order ranks width for
    // isWiderType. For example source code 4 (index 2) against cached code 5 (index 1) counts as
    // wider and returns 2, while the reverse returns 0.
    if (integerTypes == null)
    {
      integerTypes = new ArrayList();
      integerTypes.add(Integer.valueOf(-6));
      integerTypes.add(Integer.valueOf(5));
      integerTypes.add(Integer.valueOf(4));
      integerTypes.add(Integer.valueOf(-5));
      integerTypes.add(Integer.valueOf(3));
    }
    if (floatTypes == null)
    {
      floatTypes = new ArrayList();
      floatTypes.add(Integer.valueOf(6));
      floatTypes.add(Integer.valueOf(8));
    }
    // Equal types never mismatch here; size differences are left to checkColumnSizeMismatch.
    if (sourceType != cachedType) {
      if ((integerTypes.contains(sourceType)) && (integerTypes.contains(cachedType)))
      {
        if (isWiderType(sourceType, cachedType, integerTypes)) {
          return 2;
        }
      }
      else if ((floatTypes.contains(sourceType)) && (floatTypes.contains(cachedType)))
      {
        if (isWiderType(sourceType, cachedType, floatTypes)) {
          return 2;
        }
      }
      else if ((sourceType == 12) || (sourceType == 1) || (sourceType == 2005)) {
        return 2;
      }
    }
    return 0;
  }
  
  /**
   * Returns 1 when the source needs more room than a cached column of the same type and the
   * resolved type is not marked unlimited; differing types return 0. For codes 1 and 12 the cached
   * size is divided back by sizeFactor: source 100 against cached 150 with factor 3 compares 100 >
   * 50 and returns 1, while a source size of -1 never mismatches.
   */
  protected int checkColumnSizeMismatch(ColumnInfo sourceColumn, ColumnInfo cachedColumn, int sizeFactor, DataTypeInfo dataTypeInfo)
  {
    int dataType = sourceColumn.getDataType();
    if (dataType == cachedColumn.getDataType())
    {
      switch (dataType)
      {
      case 1: 
      case 12: 
        if ((sourceColumn.getColumnSize() != -1) && (sourceColumn.getColumnSize() > cachedColumn.getColumnSize() / sizeFactor))
        {
          if ((dataTypeInfo != null) && (dataTypeInfo.unlimitedSize)) {
            return 0;
          }
          return 1;
        }
        break;
      // For code 3 a larger precision or a larger scale either triggers the mismatch; codes 6 and
      // 8 compare precision only, and codes 92 and 93 compare scale.
      case 3: 
        if ((sourceColumn.getPrecision() <= cachedColumn.getPrecision()) && (sourceColumn.getScale() <= cachedColumn.getScale())) {
          break;
        }
        if ((dataTypeInfo != null) && (dataTypeInfo.unlimitedPrecision)) {
          return 0;
        }
        return 1;
      case 6: 
      case 8: 
        if (sourceColumn.getPrecision() > cachedColumn.getPrecision())
        {
          if ((dataTypeInfo != null) && (dataTypeInfo.unlimitedPrecision)) {
            return 0;
          }
          return 1;
        }
        break;
      case 92: 
      case 93: 
        if (sourceColumn.getScale() > cachedColumn.getScale())
        {
          if ((dataTypeInfo != null) && (dataTypeInfo.unlimitedPrecision)) {
            return 0;
          }
          return 1;
        }
        break;
      default: 
        break;
      }
    }
    return 0;
  }
  
  /**
   * Combines flags into a ColumnMismatch: 4 when the column matched by name but its alias differs
   * from the cached name, plus the type and size flags unless the resolved type info has
   * typeCategory 2. The returned sourceColumn may be a rebuilt copy carrying a replacement type.
   */
  protected ColumnMismatch compareColumns(ColumnInfo sourceColumn, ColumnInfo cachedColumn, ExecutionOptions options)
  {
    int mismatch = 0;
    
    String sourceName = sourceColumn.getColumnName();
    String sourceAlias = sourceColumn.getColumnAlias();
    String cachedName = cachedColumn.getColumnName();
    if ((!TableSchemaHelper.namesEqual(sourceAlias, cachedName, options.nameComparison)) && (TableSchemaHelper.namesEqual(sourceName, cachedName, options.nameComparison))) {
      mismatch |= 0x4;
    }
    String typeName = null;
    

    DataTypeInfo dataTypeInfo = null;
    try
    {
      // The cached type name comes from RealDbExtendDataType when present, otherwise from the data
      // type code; code 93 becomes TIMESTAMP_TZ unless IsLocalDateTime is true. An EngineException
      // repeats the lookup without the code 93 case.
      if ((cachedColumn.getDataType() == 93) && (!StringUtils.toBoolean(cachedColumn.getExtraInfo("IsLocalDateTime"), false)))
      {
        typeName = "TIMESTAMP_TZ";
      }
      else
      {
        int realType = StringUtils.toInt(cachedColumn.getExtraInfo("RealDbExtendDataType"), -1);
        if (realType == -1) {
          typeName = TypeUtil.getTypeName(cachedColumn.getDataType());
        } else {
          typeName = TypeUtil.getTypeName(realType);
        }
      }
    }
    catch (EngineException ex)
    {
      int realType = -1;
      try
      {
        realType = StringUtils.toInt(cachedColumn.getExtraInfo("RealDbExtendDataType"), -1);
      }
      catch (Exception e) {}
      if (realType == -1) {
        typeName = TypeUtil.getTypeName(cachedColumn.getDataType());
      } else {
        typeName = TypeUtil.getTypeName(realType);
      }
    }
    try
    {
      boolean isUnsigned = StringUtils.toBoolean(cachedColumn.getExtraInfo("IsUnsigned"), false);
      dataTypeInfo = connection.resolveDataType(typeName, cachedColumn.getColumnSize(), cachedColumn
        .getPrecision(), cachedColumn.getScale(), isUnsigned);
      // A decimal source column that the target type cannot hold is compared as another type
      if ((sourceColumn.getDataType() == 3) && (dataTypeInfo.dataType != 3))
      {
        StringUtils.toInt(dataTypeInfo.maxScale, 38);
        

        int maxPrecision = StringUtils.toInt(dataTypeInfo.maxPrecision, 38);
        




        // Replacement type for a decimal source: precision 0 or less gives VARCHAR 129; a
        // precision above maxPrecision (default 38) with a scale no larger gives VARCHAR of
        // precision+2, so 40 gives 42. A scale above precision gives FLOAT below 7, DOUBLE below
        // 15, else VARCHAR of scale+2, so precision 20 with scale 25 gives 27. Otherwise the
        // source is compared as it is.
        String modifiableDataType = null;
        int modifiableColumnSize = -1;
        if (sourceColumn.getPrecision() <= 0)
        {
          modifiableDataType = "VARCHAR";
          modifiableColumnSize = 129;
        }
        else if (sourceColumn.getPrecision() >= sourceColumn.getScale())
        {
          if (sourceColumn.getPrecision() > maxPrecision)
          {
            modifiableDataType = "VARCHAR";
            modifiableColumnSize = Math.abs(sourceColumn.getPrecision()) + 2;
          }
        }
        else if (sourceColumn.getPrecision() < sourceColumn.getScale()) {
          if (sourceColumn.getPrecision() < 7) {
            modifiableDataType = "FLOAT";
          } else if (sourceColumn.getPrecision() < 15) {
            modifiableDataType = "DOUBLE";
          } else {
            modifiableDataType = "VARCHAR";
            modifiableColumnSize = Math.abs(sourceColumn.getScale()) + 2;
          }
        }
        if (modifiableDataType != null)
        {
          dataTypeInfo = connection.resolveDataType(modifiableDataType, modifiableColumnSize, sourceColumn
            .getPrecision(), sourceColumn.getScale(), isUnsigned);
          
          // The rebuilt column keeps the ordinal, table and names but takes the resolved type and
          // the new size, so the checks below compare the replacement.
          sourceColumn = new ColumnInfo(sourceColumn.getOrdinal(), sourceColumn.getTableName(), sourceColumn.getTableAlias(), sourceColumn
            .getColumnName(), sourceColumn.getColumnAlias(), 
            dataTypeInfo.dataType, modifiableColumnSize);
        }
      }
    }
    catch (Exception ignore) {}
    // Resolution errors are ignored. If the first resolve failed, dataTypeInfo stays null and both
    // checks run with no unlimited-size exemption.
    if ((dataTypeInfo == null) || (dataTypeInfo.typeCategory != 2)) {
      mismatch = mismatch | checkDataTypeMismatch(sourceColumn, cachedColumn) | checkColumnSizeMismatch(sourceColumn, cachedColumn, options.sizeFactor, dataTypeInfo);
    }
    return new ColumnMismatch(sourceColumn, cachedColumn, mismatch);
  }
  
  /**
   * Skips logging when no logger was given.
   */
  protected void logMessage(int severity, ILogModule module, String message, Object... args)
  {
    if (logger != null) {
      logger.log(severity, module, message, args);
    }
  }
  
  /**
   * Joins parameters as name='value' separated by commas, naming unnamed ones by position and
   * writing null values as NULL. For example an unnamed 7 followed by id set to null gives
   * p1='7',id='NULL'; a null collection gives an empty string.
   */
  protected static String formatParameters(QueryParameterCollection parameters)
  {
    StringBuffer sb = new StringBuffer();
    if (parameters != null)
    {
      int ordinal = 1;
      for (QueryParameter p : parameters)
      {
        if (sb.length() > 0) {
          sb.append(",");
        }
        String pName = p.getName() == null ? "p" + ordinal : p.getName();
        String pValue = p.getValueAsString();
        if (pValue == null)
          pValue = "NULL";
        sb.append(pName).append("=").append("'").append(pValue).append("'");
        ordinal++;
      }
    }
    return sb.toString();
  }
  
  /**
   * Logs the query's original text, plus its parameters when they format to a non-empty string,
   * always under the metaCache category; without a logger or a query nothing is logged.
   */
  protected void logQuery(ILogger logger, int severity, SqlParser query, QueryParameterCollection parameters)
  {
    if ((logger == null) || (query == null)) {
      return;
    }
    StringBuffer sb = new StringBuffer();
    sb.append(MessageFormatter.format("Executing cache query: [{0}]", new Object[] { query
      .getOriginal() }));
    String parms = formatParameters(parameters);
    if (!StringUtils.isEmpty(parms)) {
      sb.append(" ").append(MessageFormatter.format("Args: [{0}].", new Object[] { parms }));
    }
    logger.log(severity, LogCategory.metaCache
      .withConnId(connection.getUserConnectionId()), sb.toString());
  }
  
  /**
   * Chooses the action for a table. History mode maps to 3 or 1 by historyInsertOnly. Write or
   * patch becomes insert (3) when the table was just created or truncated, unless checkKeysAlways
   * is set, or when no cached column is a key and keyCheckMode is not 1. Other modes pass through
   * unchanged.
   */
  private int optimizeAction(ILogger logger, SqlTable targetTable, TableState state, int mode, ExecutionOptions options)
  {
    if (options.historyMode)
      return options.historyInsertOnly ? 3 : 1;
    if ((ACTION_WRITE == mode) || (ACTION_PATCH == mode)) {
      // A freshly created or truncated table only needs inserts
      if (((!state.tableCreated) && (!state.truncated)) || (options.checkKeysAlways))
      {
        // tableFound here means a key column was found among the cached columns.
        boolean tableFound = false;
        for (ColumnInfo column : state.cachedColumns)
        {
          if (column.getIsKey()) {
            tableFound = true;
            break;
          }
        }
        if ((tableFound) || (options.keyCheckMode == 1)) {
          return mode;
        }
        if (logger != null) {
          logger.log(5, LogCategory.sqlTransaction
            .withConnId(connection.getUserConnectionId()), "Optimize the action to Insert Only since there's no primary key found in the table '{0}'", new Object[] {targetTable
            .getFullName('[', ']') });
        }
        return 3;
      }
      return 3;
    }
    return mode;
  }
  
  /**
   * Pairs each source column with a cached column by alias, then by name, using
   * options.nameComparison. Unpaired source columns become added columns, paired ones with nonzero
   * flags become mismatches, and cached columns left after removing the paired ones become
   * obsolete.
   */
  private ColumnDiff diffColumns(ColumnInfo[] first, ColumnInfo[] second, ExecutionOptions options)
    throws Exception
  {
    List<ColumnInfo> addedColumns = new ArrayList();
    List<ColumnMismatch> mismatches = new ArrayList();
    ColumnList cachedColumnList = new ColumnList(second);
    for (ColumnInfo sourceColumn : first)
    {
      int found = TableSchemaHelper.indexOfColumn(second, sourceColumn.getColumnAlias(), options.nameComparison);
      if (found == -1) {
        found = TableSchemaHelper.indexOfColumn(second, sourceColumn.getColumnName(), options.nameComparison);
      }
      if (found > -1)
      {
        ColumnInfo cachedColumn = second[found];
        ColumnMismatch mismatch = compareColumns(sourceColumn, cachedColumn, options);
        
        cachedColumnList.remove(cachedColumn);
        if (mismatch.flags > 0) {
          mismatches.add(mismatch);
        }
      }
      else
      {
        addedColumns.add(sourceColumn);
      }
    }
    ColumnDiff diff = new ColumnDiff();
    diff.addedColumns = (ColumnInfo[])addedColumns.toArray(new ColumnInfo[addedColumns.size()]);
    
    diff.mismatches = (ColumnMismatch[])mismatches.toArray(new ColumnMismatch[mismatches.size()]);
    
    diff.obsoleteColumns = cachedColumnList.getColumnInfos();
    
    return diff;
  }
  
  private List<Integer> integerTypes;
  private List<Integer> floatTypes;
  
  /**
   * Result of diffColumns, read by alterTableSchema and resolveTargetColumns.
   */
  class ColumnDiff
  {
    public ColumnInfo[] addedColumns;
    public ColumnInfo[] obsoleteColumns;
    public ColumnMismatch[] mismatches;
    
    ColumnDiff() {}
  }
  
  /**
   * With action 2 the transfer is picked by the mode argument, and an unknown code throws;
   * otherwise action 4 picks TempTableWriter in history mode or BulkActionTransfer, and with
   * neither action it throws. Every transfer receives the field mode, not the argument.
   */
  private TableTransferBase createTransfer(ExecutionOptions options, int mode)
    throws Exception
  {
    TableTransferBase xfer = null;
    if (options.hasAction(2)) {
      switch (mode)
      {
      case 3: 
        xfer = new InsertTransfer(connection, logger, this.mode);
        return xfer;
      case 1: 
        xfer = new TempTableWriter(connection, logger, this.mode);
        return xfer;
      case 2: 
        xfer = new PatchTransfer(connection, logger, this.mode);
        return xfer;
      case 5: 
        xfer = new MergeTransfer(connection, logger, this.mode);
        return xfer;
      case 4: 
        xfer = new TempTableTransfer(connection, logger, this.mode);
        return xfer;
      }
      throw new Exception("Unable the transfer rows because the 'Bulk Write Mode' is not supported.");
    }
    if (options.hasAction(4))
    {
      if (options.historyMode == true) {
        xfer = new TempTableWriter(connection, logger, this.mode);
      } else {
        xfer = new BulkActionTransfer(connection, logger, this.mode);
      }
    }
    else {
      throw new Exception("Unable the transfer rows because the 'Bulk Transfer Action' is not supported.");
    }
    return xfer;
  }
  
  /**
   * Per-table values kept between transfer calls: the backup handler used for restore or discard,
   * the filtered cached columns, the source-to-cached column map, and the flags read by truncation
   * and optimizeAction.
   */
  class TableState
  {
    public BackupHandler backup = null;
    public ColumnInfo[] cachedColumns = null;
    public Integer[] columnMap = null;
    public boolean tableExists = false;
    public boolean tableCreated = false;
    public boolean truncated = false;
    
    public TableState() {}
  }
  
  /**
   * Works out the column list for the temp-table action without rebuilding the table. Converted
   * source columns are returned when there are no target columns or a rebuild with drop is
   * requested; otherwise the target columns are adjusted in memory under the same schema options
   * alterTableSchema uses.
   */
  private ColumnInfo[] resolveTargetColumns(SqlTable targetTable, ColumnInfo[] sourceColumns, ColumnInfo[] targetColumns, ExecutionOptions options)
    throws Exception
  {
    if ((targetColumns == null) || (targetColumns.length == 0)) {
      return TableSchemaHelper.convertColumns(sourceColumns, connection);
    }
    if ((options.hasAction(1)) && (options.hasSchemaOption(1))) {
      return TableSchemaHelper.convertColumns(sourceColumns, connection);
    }
    ColumnDiff diff = diffColumns(sourceColumns, targetColumns, options);
    ColumnList cachedColumnList = new ColumnList(targetColumns);
    for (ColumnInfo sourceColumn : diff.addedColumns)
    {
      // An added column is appended only with schema option 2; otherwise the run stops, as
      // alterTableSchema would.
      if (options.hasSchemaOption(2))
      {
        cachedColumnList.add(sourceColumn);
      }
      else
      {
        throw ExceptionFactory.create("", "Unable to cache data. The table schema has been modified.", new Object[0]);
      }
    }
    ColumnInfo cachedColumn; int precision; for (ColumnMismatch mismatch : diff.mismatches) {
      if (mismatch.hasFlag(4)) {
        // A rename takes the source alias as both name and alias. Without option 8 the whole
        // mismatch is skipped, including any type or size change.
        if (!options.hasSchemaOption(8)) {
          continue;
        }
        cachedColumn = mismatch.cachedColumn;
        int index = cachedColumnList.indexOf(cachedColumn);
        if (index > -1) {
          cachedColumnList.set(index, ColumnInfo.createFrom(cachedColumn, cachedColumn
            .getOrdinal(), cachedColumn.getCatalogName(), cachedColumn.getSchemaName(), cachedColumn.getTableName(), cachedColumn
            .getTableAlias(), mismatch.sourceColumn.getColumnAlias(), mismatch.sourceColumn.getColumnAlias(), cachedColumn
            .getDataType(), cachedColumn.getBinaryDataType(), cachedColumn.getColumnSize(), cachedColumn
            .getPrecision(), cachedColumn.getScale(), cachedColumn.getIsDbGenerated(), cachedColumn
            .getIsOwnedByDB(), cachedColumn.getIsHidden(), cachedColumn.getIsNullable(), cachedColumn
            .getIsReadonly(), cachedColumn.getIsKey(), cachedColumn.getIsAutoIncrement(), cachedColumn
            .getDescription(), cachedColumn.getReference()));
        }
      }
      // Size for replacements: codes 12 and 1 are scaled, so size 40 with sizeFactor 2 gives 80,
      // while other types keep the source size.
      precision = -1;
      if ((mismatch.sourceColumn.getDataType() == 12) || (mismatch.sourceColumn.getDataType() == 1)) {
        precision = mismatch.sourceColumn.getColumnSize() * options.sizeFactor;
      } else {
        precision = mismatch.sourceColumn.getColumnSize();
      }
      // Option 32 copies the source type, binary type, precision and scale along with the new
      // size; option 16, used only when there is no type flag, changes the size alone.
      if (mismatch.hasFlag(2))
      {
        if (options.hasSchemaOption(32))
        {
          cachedColumn = mismatch.cachedColumn;
          int index = cachedColumnList.indexOf(cachedColumn);
          if (index > -1) {
            cachedColumnList.set(index, ColumnInfo.createFrom(cachedColumn, cachedColumn
              .getOrdinal(), cachedColumn.getCatalogName(), cachedColumn.getSchemaName(), cachedColumn.getTableName(), cachedColumn
              .getTableAlias(), cachedColumn.getColumnName(), cachedColumn.getColumnAlias(), mismatch.sourceColumn
              .getDataType(), mismatch.sourceColumn.getBinaryDataType(), precision, mismatch.sourceColumn
              .getPrecision(), mismatch.sourceColumn.getScale(), cachedColumn.getIsDbGenerated(), cachedColumn
              .getIsOwnedByDB(), cachedColumn.getIsHidden(), cachedColumn.getIsNullable(), cachedColumn
              .getIsReadonly(), cachedColumn.getIsKey(), cachedColumn.getIsAutoIncrement(), cachedColumn
              .getDescription(), cachedColumn.getReference()));
          }
        }
      }
      else if ((mismatch.hasFlag(1)) && 
        (options.hasSchemaOption(16)))
      {
        cachedColumn = mismatch.cachedColumn;
        int index = cachedColumnList.indexOf(cachedColumn);
        if (index > -1) {
          cachedColumnList.set(index, ColumnInfo.createFrom(cachedColumn, cachedColumn
            .getOrdinal(), cachedColumn.getCatalogName(), cachedColumn.getSchemaName(), cachedColumn.getTableName(), cachedColumn
            .getTableAlias(), cachedColumn.getColumnName(), cachedColumn.getColumnAlias(), cachedColumn
            .getDataType(), cachedColumn.getBinaryDataType(), precision, cachedColumn
            .getPrecision(), cachedColumn.getScale(), cachedColumn.getIsDbGenerated(), cachedColumn
            .getIsOwnedByDB(), cachedColumn.getIsHidden(), cachedColumn.getIsNullable(), cachedColumn
            .getIsReadonly(), cachedColumn.getIsKey(), cachedColumn.getIsAutoIncrement(), cachedColumn
            .getDescription(), cachedColumn.getReference()));
        }
      }
    }
    // Obsolete columns are removed from the list only with option 4.
    for (ColumnInfo column : diff.obsoleteColumns) {
      if (options.hasSchemaOption(4)) {
        cachedColumnList.remove(column);
      }
    }
    // When operation 2 is allowed, the real table is then altered from the original column lists,
    // while the returned list reflects the in-memory edits; the boolean result of alterTableSchema
    // is not used.
    if (connection.isOperationAllowed(2)) {
      alterTableSchema(targetTable, sourceColumns, targetColumns, options);
    }
    return cachedColumnList.getColumnInfos();
  }
  
  /**
   * True when dataType1 sits later in types than dataType2; checkDataTypeMismatch only calls it
   * when the list holds both codes.
   */
  private boolean isWiderType(int dataType1, int dataType2, List<Integer> types)
  {
    if (types.indexOf(Integer.valueOf(dataType1)) > types.indexOf(Integer.valueOf(dataType2))) {
      return true;
    }
    return false;
  }
  
  /**
   * History-mode tables are recognized by any one of the three sync column names, compared without
   * case.
   */
  private boolean hasSyncColumns(ColumnInfo[] cachedColumns)
  {
    for (int i = 0; i < cachedColumns.length; i++)
    {
      String col = cachedColumns[i].getColumnName();
      if ((StringUtils.equalsIgnoreCase(col, "_cdatasync_start")) || (StringUtils.equalsIgnoreCase(col, "_cdatasync_end")) || (StringUtils.equalsIgnoreCase(col, "_cdatasync_active"))) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Filters columns before caching. Key columns and names that StringUtils.contains finds in
   * restrictedColumns are kept as they are; of the rest, read-only columns are dropped with a log
   * entry, non-nullable ones are copied with nullable set to true, and the others are kept. A null
   * input is returned as null.
   */
  private ColumnInfo[] prepareColumns(ColumnInfo[] originColumns, String[] restrictedColumns, ILogger logger)
  {
    if (originColumns == null) {
      return originColumns;
    }
    ArrayList<ColumnInfo> list = new ArrayList();
    for (int i = 0; i < originColumns.length; i++)
    {
      ColumnInfo col = originColumns[i];
      if ((!col.getIsKey()) && (!StringUtils.contains(restrictedColumns, col.getColumnName())))
      {
        if (col.getIsReadonly())
        {
          if (logger != null) {
            logger.log(5, LogCategory.sqlBulk, "Discard the readOnly column: " + col.getColumnName());
          }
        }
        else if (!col.getIsNullable())
        {
          col = ColumnInfo.createFrom(col, col.getOrdinal(), col.getCatalogName(), col
            .getSchemaName(), col.getTableName(), col.getTableAlias(), col.getColumnName(), col
            .getColumnAlias(), col.getDataType(), col.getBinaryDataType(), col
            .getColumnSize(), col.getPrecision(), col.getScale(), col.getIsDbGenerated(), col
            .getIsOwnedByDB(), col.getIsHidden(), true, col
            .getIsReadonly(), col.getIsKey(), col.getIsAutoIncrement(), col
            .getDescription(), col.getReference());
          
          list.add(col);
        }
        else
        {
          list.add(col);
        }
      }
      else {
        list.add(col);
      }
    }
    ColumnInfo[] result = new ColumnInfo[list.size()];
    
    return (ColumnInfo[])list.toArray(result);
  }
}
