/*
 * Wraps an IDataStatement as a DataStore for a nested query. Connection, timeout, pass-through,
 * context variables and user id go to the wrapped statement, while query, table, variables,
 * filters and merge-join state live here. Parameters come from the caller or are merged from the
 * outermost DataStore in the source chain, and per-table tips are shared with the nearest ancestor
 * that has them. prepareMergeJoin must run before getTables, getColumns and loadResults return
 * anything. It registers master tables that appear more than once, and loadResults later swaps
 * each pending entry for one filled from a result set.
 */
package IxriRo;

import cdata.sql.DataStatementStateStore;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.ISubStatementSupport;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

class SubStatementWrapper implements DataStore, ISubStatementSupport {
   /**
    * The wrapped statement is returned as both the source and the original statement, so the chain
    * walks in findExecutionTips and mergeParameters pass through it.
    */
   private IDataStatement statement;
   private SQLQuery query;
   private SqlTable table;
   private SubQueryBinding context = null;
   private Hashtable<String, ParameterValue> variables;
   private QueryParameterCollection queryParameters;
   /**
    * Keyed by table or condition objects, each mapping tip names such as LIMIT to values. This may
    * be the same map instance an ancestor owns, so writes made here are seen there.
    */
   private Hashtable<Object, Hashtable<String, Object>> executionTips;
   private DataStatementStateStore stateStore = null;
   /**
    * prepareMergeJoin does nothing when this context variable's value is yes, in any case.
    */
   public static final String DISABLE_MERGE_JOIN = "disable_merge_join";
   private ExecOptions settings;
   private List<SqlTable> tables;
   private Hashtable<String, List<SqlColumn>> columnsByTable;
   /**
    * Keys are lower-cased master table names. Values start as pending entries and become loaded
    * ones in loadResults.
    */
   private Hashtable<String, MergeJoinTable> mergedTables;

   public SubStatementWrapper(IDataStatement statement, SQLQuery query, QueryParameterCollection parameters, SubQueryBinding transaction, ExecOptions settings) {
      this.statement = statement;
      this.query = query;
      this.context = transaction;
      // An explicit collection wins; null means the parameters are rebuilt from the statement
      // chain.
      this.queryParameters = parameters == null ? mergeParameters(statement, query) : parameters;
      this.executionTips = findExecutionTips(statement);
      this.settings = settings;
   }

   /**
    * Walks the getSourceStatement chain and returns the first non-null cache; null when no DataStore in
    * the chain has one.
    */
   private static Hashtable<Object, Hashtable<String, Object>> findExecutionTips(IDataStatement statement) {
      while(statement instanceof DataStore) {
         Hashtable<Object, Hashtable<String, Object>> tips = ((DataStore)statement).getCache();
         if (tips != null) {
            return tips;
         }

         statement = ((DataStore)statement).getSourceStatement();
      }

      return null;
   }

   private static void collectMasterColumns(DataStore dataStore, SqlQueryStatement leftQuery, SqlQueryStatement rightQuery, Hashtable<String, List<SqlColumn>> columnsByTable, ExtendedDataAccess converter) {
      // Only a right-hand query over a master table can contribute columns.
      if (rightQuery.getTable() != null && rightQuery.getTable().getMetadata() != null && rightQuery.getTable().getMetadata().isMaster) {
         SqlConditionNode subQueryCondition = leftQuery.getCriteria();

         Hashtable tips;
         try {
            // Runs the left query only to read its execution tips. Any failure leaves
            // columnsByTable untouched.
            tips = converter.executeStatement(converter.prepareStatement(dataStore, new SqlParser(leftQuery), null, null)).getExecutionTips();
         } catch (Exception e) {
            return;
         }

         // The tips are keyed by the criteria object itself. Only a LookupResult tip appends every
         // right-hand column under the lower-cased master name, and repeated calls append
         // duplicates.
         if (tips != null && tips.containsKey(subQueryCondition)) {
            Object tip = tips.get(subQueryCondition);
            if (tip instanceof LookupResult) {
               SqlCollection masterColumns = rightQuery.getColumns();
               if (masterColumns.size() > 0) {
                  String masterTableName = rightQuery.getTable().getName().toLowerCase();
                  Object columns;
                  if (columnsByTable.containsKey(masterTableName)) {
                     columns = (List)columnsByTable.get(masterTableName);
                  } else {
                     columns = new ArrayList();
                     columnsByTable.put(masterTableName, (List<SqlColumn>) columns);
                  }

                  Iterator columnIterator = masterColumns.iterator();

                  while(columnIterator.hasNext()) {
                     SqlColumn column = (SqlColumn)columnIterator.next();
                     ((List)columns).add(column);
                  }
               }
            }
         }

      }
   }

   private static void collectTables(DataStore dataStore, List<SqlTable> tables, SqlTable table, Hashtable<String, String> tablesWithFilter, Hashtable<String, List<SqlColumn>> columnsByTable, ExtendedDataAccess converter) {
      // Pre-order: each table goes in before anything it contains, so index 0 is always the
      // outermost table, which prepareMergeJoin relies on.
      tables.add(table);
      if (table.isNestedQueryTable()) {
         collectTables(dataStore, tables, table.getQuery().getTable(), tablesWithFilter, columnsByTable, converter);
         SqlQueryStatement nestedQuery = table.getQuery();
         SqlConditionNode where = nestedQuery.getCriteria();
         // A WHERE that is itself an IN-select adds the subquery table and may record master
         // columns. Any other criteria are only scanned for nested IN-selects.
         if (where instanceof SqlConditionInSelect) {
            SqlQueryStatement subquery = ((SqlConditionInSelect)where).getRightQuery();
            collectTables(dataStore, tables, subquery.getTable(), tablesWithFilter, columnsByTable, converter);
            collectMasterColumns(dataStore, nestedQuery, subquery, columnsByTable, converter);
         } else {
            collectTablesFromExpression(dataStore, tables, table.getQuery().getCriteria(), tablesWithFilter, columnsByTable, converter);
         }
      }

      // Nested joins come next and then the join chain, so tables are listed left to right.
      if (table.isNestedJoinTable()) {
         collectTables(dataStore, tables, table.getNestedJoin(), tablesWithFilter, columnsByTable, converter);
      }

      if (table.hasJoin()) {
         collectTables(dataStore, tables, table.getJoin().getTable(), tablesWithFilter, columnsByTable, converter);
      }

   }

   private static void collectTablesFromExpression(DataStore dataStore, List<SqlTable> tables, SqlExpression expression, Hashtable<String, String> tablesWithFilter, Hashtable<String, List<SqlColumn>> columnsByTable, ExtendedDataAccess converter) {
      // Non-condition operands such as columns and values end the walk. Only IN-select nodes add
      // tables here, and unlike collectTables this path never records master columns.
      if (!(expression instanceof SqlConditionNode)) {
      } else if (expression instanceof SqlConditionInSelect) {
         collectTables(dataStore, tables, ((SqlConditionInSelect)expression).getRightQuery().getTable(), tablesWithFilter, columnsByTable, converter);
      } else if (expression instanceof SqlCriteria) {
         collectTablesFromExpression(dataStore, tables, ((SqlCriteria)expression).getLeft(), tablesWithFilter, columnsByTable, converter);
         collectTablesFromExpression(dataStore, tables, ((SqlCriteria)expression).getRight(), tablesWithFilter, columnsByTable, converter);
      } else if (expression instanceof SqlConditionNot) {
         collectTablesFromExpression(dataStore, tables, ((SqlConditionNot)expression).getCondition(), tablesWithFilter, columnsByTable, converter);
      } else if (expression instanceof SqlCondition) {
         collectTablesFromExpression(dataStore, tables, ((SqlCondition)expression).getLeft(), tablesWithFilter, columnsByTable, converter);
         collectTablesFromExpression(dataStore, tables, ((SqlCondition)expression).getRight(), tablesWithFilter, columnsByTable, converter);
      }

   }

   private static QueryParameterCollection mergeParameters(IDataStatement statement, SQLQuery query) {
      // Stops at the last DataStore whose source is not a DataStore. A statement that is not a
      // DataStore is used as it is.
      while(statement instanceof DataStore) {
         IDataStatement parentStatement = ((DataStore)statement).getSourceStatement();
         if (!(parentStatement instanceof DataStore)) {
            break;
         }

         statement = parentStatement;
      }

      QueryParameterCollection parentParameters = statement.getQueryParameters();
      SqlStatement stmt = query.getQuery().getStatement();
      // With no nested parameters, the parent's collection itself is returned rather than a new
      // one.
      if (stmt.getParameterList() != null && stmt.getParameterList().size() != 0) {
         QueryParameterCollection parameters = new QueryParameterCollection();

         for(Iterator parameterIterator = stmt.getParameterList().iterator(); parameterIterator.hasNext(); ) {
            SqlValueExpression nestedParameter = (SqlValueExpression)parameterIterator.next();
            Object value = nestedParameter.getParameterValue();
            int dataType = nestedParameter.getParameterDataType();
            // Unbound parameters take their value from the outermost statement
            if (value == null) {
               Iterator parentIterator = parentParameters.iterator();

               while(parentIterator.hasNext()) {
                  QueryParameter param = (QueryParameter)parentIterator.next();
                  String paramName = param.getName();
                  // Names match ignoring a leading @ and case, so @Id binds to id. With no match,
                  // the value stays null and the nested data type is kept.
                  if (paramName.startsWith("@")) {
                     paramName = paramName.substring(1);
                  }

                  String nestedParamName = nestedParameter.getParameterName();
                  if (nestedParamName.startsWith("@")) {
                     nestedParamName = nestedParamName.substring(1);
                  }

                  if (StringUtil.equalsIgnoreCase(paramName, nestedParamName)) {
                     value = param.getOriginalValue();
                     dataType = param.getDataType();
                     break;
                  }
               }
            }

            parameters.add(new QueryParameter(nestedParameter.getParameterName(), dataType, value));
         }

         return parameters;
      } else {
         return parentParameters;
      }
   }

   public void prepareMergeJoin(SqlStatement statement, ExtendedDataAccess converter) {
      // Returns without changes for a non-select, a select without a join, more than one join, or
      // when disable_merge_join is yes.
      if (!(statement instanceof SqlSelectStatement)) {
      } else {
         SqlSelectStatement select = (SqlSelectStatement)statement;
         if (!select.isJoinQuery()) {
         } else if (select.getJoins().size() > 1) {
         } else if (StringUtil.equalsIgnoreCase(this.getContextVariableValue("disable_merge_join"), "yes")) {
         } else {
            List<SqlTable> tables = new ArrayList();
            Hashtable<String, List<SqlColumn>> columnsByTable = new Hashtable();
            // collectTables fills the list in pre-order and records master-table columns from
            // IN-select lookups.
            collectTables(this, tables, select.getTable(), null, columnsByTable, converter);
            HashSet<String> masterTables = new HashSet();
            Iterator tableIterator = tables.iterator();

            while(true) {
               SqlTable table;
               String tableName;
               // The loop skips tables without metadata or not marked master. A master with a null
               // or empty name aborts preparation without saving anything.
               do {
                  do {
                     if (!tableIterator.hasNext()) {
                        Hashtable<String, Integer> tableCount = new Hashtable();
                        Iterator masterIterator = masterTables.iterator();

                        while(masterIterator.hasNext()) {
                           String masterTableName = (String)masterIterator.next();

                           // Counts plain tables (not a nested query or join) whose name matches,
                           // ignoring case. If the root at index 0 is nested or differs from a
                           // master name, preparation stops, so it proceeds only when every master
                           // name is the root's. Example: Orders, Customers, Orders with Orders as
                           // master gives orders = 2.
                           for(int i = 0; i < tables.size(); ++i) {
                              table = tables.get(i);
                              if (!table.isNestedQueryTable() && !table.isNestedJoinTable() && StringUtil.equalsIgnoreCase(masterTableName, table.getName())) {
                                 tableCount.put(masterTableName, tableCount.containsKey(masterTableName) ? tableCount.get(masterTableName) + 1 : 1);
                              } else if (i == 0) {
                                 return;
                              }
                           }
                        }

                        Iterator countIterator = tableCount.keySet().iterator();

                        while(countIterator.hasNext()) {
                           String matchedTableName = (String)countIterator.next();
                           // Only masters seen more than once get a pending entry, created with
                           // that count.
                           if (tableCount.get(matchedTableName) > 1) {
                              if (this.mergedTables == null) {
                                 this.mergedTables = new Hashtable();
                              }

                              this.mergedTables.put(matchedTableName, PendingMergeJoinTable.create(tableCount.get(matchedTableName), this.settings));
                           }
                        }

                        // These are saved only on this full path; early returns leave earlier
                        // values in place.
                        this.tables = tables;
                        this.columnsByTable = columnsByTable;
                        return;
                     }

                     table = (SqlTable)tableIterator.next();
                  } while(table.getMetadata() == null);
               } while(!table.getMetadata().isMaster);

               tableName = table.getName();
               if (StringUtil.isNullOrEmpty(tableName)) {
                  return;
               }

               masterTables.add(tableName.toLowerCase());
            }
         }
      }
   }

   @Override
   public Hashtable<Object, Hashtable<String, Object>> getCache() {
      return this.executionTips;
   }

   @Override
   public void setFilter(SqlTable table, SqlExpression filter) {
      if (table != null && filter != null) {
         // Created here only when no ancestor supplied a map.
         if (this.executionTips == null) {
            this.executionTips = new Hashtable();
         }

         Hashtable tips;
         if (this.executionTips.containsKey(table)) {
            tips = (Hashtable)this.executionTips.get(table);
         } else {
            tips = new Hashtable();
            this.executionTips.put(table, tips);
         }

         // Each table keeps one filter under LIMIT, and a later call replaces it. A null table or
         // filter is ignored.
         tips.put("LIMIT", filter);
      }
   }

   @Override
   public SqlExpression getFilter(SqlTable table) {
      if (this.executionTips != null && this.executionTips.containsKey(table)) {
         Hashtable tips = (Hashtable)this.executionTips.get(table);
         // Null when no tips map exists, the table has no tips, or no LIMIT is stored.
         return tips.containsKey("LIMIT") ? (SqlExpression)tips.get("LIMIT") : null;
      } else {
         return null;
      }
   }

   @Override
   public IDataStatement getSourceStatement() {
      return this.statement;
   }

   @Override
   public IDataConnection getConnection() {
      return this.statement.getConnection();
   }

   @Override
   public String getUserStatementId() {
      return this.statement.getUserStatementId();
   }

   @Override
   public SQLQuery getQuery() {
      return this.query;
   }

   @Override
   public void setQuery(SQLQuery query) {
      this.query = query;
   }

   @Override
   public QueryParameterCollection getQueryParameters() {
      return this.queryParameters;
   }

   /**
    * The collection is ignored; the one fixed at construction stays in use.
    */
   @Override
   public void setQueryParameters(QueryParameterCollection collection) {
   }

   /**
    * Does not close the wrapped statement.
    */
   @Override
   public void close() throws Exception {
   }

   @Override
   public int getTimeout() {
      return this.statement.getTimeout();
   }

   @Override
   public void setTimeout(int value) {
      this.statement.setTimeout(value);
   }

   @Override
   public boolean getQueryPassThrough() {
      return this.statement.getQueryPassThrough();
   }

   @Override
   public void setQueryPassThrough(boolean value) {
      this.statement.setQueryPassThrough(value);
   }

   @Override
   public IDataStatement getOriginalStatement() {
      return this.statement;
   }

   @Override
   public void setTransaction(SubQueryBinding context) {
      this.context = context;
   }

   @Override
   public SubQueryBinding getTransaction() {
      return this.context;
   }

   /**
    * Open while a SubQueryBinding is attached, through the constructor or setTransaction.
    */
   @Override
   public boolean isOpen() {
      return this.context != null;
   }

   @Override
   public void setTable(SqlTable table) {
      this.table = table;
   }

   @Override
   public SqlTable getTable() {
      return this.table;
   }

   @Override
   public void setParameter(String name, ParameterValue value) {
      if (this.variables == null) {
         this.variables = new Hashtable();
      }

      // Names are stored lower-cased, so getParameter lookups ignore case.
      this.variables.put(name.toLowerCase(), value);
   }

   private ParameterValue findVariableInStatement(String name) {
      return this.statement instanceof DataStore ? ((DataStore)this.statement).getParameter(name) : null;
   }

   @Override
   public ParameterValue getParameter(String name) {
      // Local variables shadow those of the wrapped statement. A wrapped statement that is not a
      // DataStore yields null.
      if (this.variables == null) {
         return this.findVariableInStatement(name);
      } else {
         name = name.toLowerCase();
         return this.variables.containsKey(name) ? this.variables.get(name) : this.findVariableInStatement(name);
      }
   }

   @Override
   public String[] getContextVariableNames() {
      return this.statement.getContextVariableNames();
   }

   @Override
   public String getContextVariableValue(String name) {
      return this.statement.getContextVariableValue(name);
   }

   @Override
   public void setContextVariable(String name, String value) {
      this.statement.setContextVariable(name, value);
   }

   @Override
   public DataStatementStateStore getStateStore() {
      // Created once and reused, layered over the wrapped statement's state store.
      if (this.stateStore == null) {
         this.stateStore = new DataStatementStateStore(this.statement.getStateStore());
      }

      return this.stateStore;
   }

   /**
    * Null until prepareMergeJoin completes.
    */
   @Override
   public List<SqlTable> getTables() {
      return this.tables;
   }

   @Override
   public List<SqlColumn> getColumns(String tableName) {
      if (tableName == null) {
         return null;
      } else {
         // Lower-cased to match the keys written in collectMasterColumns; unknown tables give
         // null.
         tableName = tableName.toLowerCase();
         return this.columnsByTable.containsKey(tableName) ? (List)this.columnsByTable.get(tableName) : null;
      }
   }

   @Override
   public MergeJoinTable getResults(String tableName) {
      // Returns the entry whether it is still pending or already loaded.
      if (StringUtil.isNullOrEmpty(tableName)) {
         return null;
      } else {
         tableName = tableName.toLowerCase();
         return this.mergedTables != null && this.mergedTables.containsKey(tableName) ? this.mergedTables.get(tableName) : null;
      }
   }

   @Override
   public MergeJoinTable loadResults(String tableName, IResultSet results) throws Exception {
      tableName = tableName.toLowerCase();
      // Unregistered names give null.
      if (!this.mergedTables.containsKey(tableName)) {
         return null;
      } else {
         Object dataTable = this.mergedTables.get(tableName);
         // The first call turns a pending entry into a loaded table built from results, using the
         // connection's type mapper. Later calls return the stored table and ignore results.
         if (dataTable instanceof PendingMergeJoinTable) {
            dataTable = new LoadedMergeJoinTable(((PendingMergeJoinTable)dataTable).getCount(), results, new NumberValueConverter(((EngineConnectionContext)this.getConnection()).getTypeMapper()), this.settings);
            this.mergedTables.put(tableName, (MergeJoinTable)dataTable);
         }

         return (MergeJoinTable)dataTable;
      }
   }
}
