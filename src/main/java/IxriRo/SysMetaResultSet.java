/*
 * Answers meta queries by translating them and running the result either in memory or against
 * seven asys_* tables kept through the cache provider's real-database accessor. prepare() must run
 * before executeQuery(). It rejects anything that is not a SELECT, picks a translator from the
 * in-memory setting and stores the translated text. On the cache path, populateMetadata fills the
 * tables only when the tables or table-columns table is missing. It recreates all seven and
 * inserts rows for every table, view, procedure and imported foreign key the connection reports.
 * Rows are linked by bracket-joined names. If any of this fails, every meta table is dropped and
 * the accessor is disconnected before the error is rethrown.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.IDataStatement;
import cdata.sql.IRealDbDataAccess;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.StatementType;
import cdata.sql.TableInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SysMetaResultSet extends MetaResultSetBase
{
  /**
   * Created once in the first prepare() and reused by later calls, so its kind follows the
   * in-memory setting at that first call.
   */
  private QueryTranslator translator;
  /**
   * Set by prepare() and read by both execution paths, so executeQuery() depends on prepare()
   * having run.
   */
  private String translatedQuery;
  /**
   * Shared across instances and used only by buildTableName; created lazily on first use.
   */
  private static SqlBuilder sqlBuilder;
  /**
   * The cache table names are used to build CREATE, INSERT and DROP statements alike.
   */
  private static String tablesTableName = "asys_tables";
  private static String tableColumnsTableName = "asys_tablecolumns";
  private static String constraintsTableName = "asys_constraints";
  private static String constraintColumnsTableName = "asys_constraintcolumns";
  private static String proceduresTableName = "asys_procedures";
  private static String procedureParamsTableName = "asys_procedureparameters";
  private static String foreignKeysTableName = "asys_foreignkeys";
  /**
   * All seven meta tables. The failure path in initSensitive drops them in this order, and
   * createSysTables creates the same seven.
   */
  protected static String[] sysTableNames = { tablesTableName, tableColumnsTableName, proceduresTableName, procedureParamsTableName, constraintsTableName, constraintColumnsTableName, foreignKeysTableName };
  private static SqlColumnDefinition[] constraintColumnsDefs = { columnDefinition("Id", "VARCHAR", false, 200), columnDefinition("ConstraintId", "VARCHAR", false, 200), columnDefinition("ColumnId", "VARCHAR", false, 200) };
  private static SqlColumnDefinition[] constraintsDefs = { columnDefinition("Id", "VARCHAR", false, 200), columnDefinition("TableName", "VARCHAR", false, 200), columnDefinition("ConstraintName", "VARCHAR", false, 200), columnDefinition("ConstraintType", "VARCHAR", false, 40) };
  private static SqlColumnDefinition[] procedureParamsDefs = { columnDefinition("Id", "VARCHAR", false, 200), columnDefinition("ParentId", "VARCHAR", false, 200), columnDefinition("CatalogName", "VARCHAR", false, 200), columnDefinition("SchemaName", "VARCHAR", false, 200), columnDefinition("ProcedureName", "VARCHAR", false, 200), columnDefinition("ParameterName", "VARCHAR", false, 200), columnDefinition("Ordinal", "INTEGER", false, 200), columnDefinition("Direction", "VARCHAR", false, 10), columnDefinition("DataType", "VARCHAR", false, 200), columnDefinition("Scale", "INTEGER", false, 200) };

  private static SqlColumnDefinition[] proceduresDefs = { columnDefinition("Id", "VARCHAR", false, 200), columnDefinition("CatalogName", "VARCHAR", false, 200), columnDefinition("SchemaName", "VARCHAR", false, 200), columnDefinition("ProcedureName", "VARCHAR", false, 200), columnDefinition("ProcedureType", "VARCHAR", false, 200) };
  /**
   * IsNullable, IsDbGenerated and IsOwnedByDB are declared INTEGER; insertTableColumn feeds them
   * Boolean values.
   */
  private static SqlColumnDefinition[] tableColumnsDefs = { columnDefinition("Id", "VARCHAR", false, 200), columnDefinition("ParentId", "VARCHAR", false, 200), columnDefinition("CatalogName", "VARCHAR", false, 200), columnDefinition("SchemaName", "VARCHAR", false, 200), columnDefinition("ColumnName", "VARCHAR", false, 200), columnDefinition("Ordinal", "INTEGER", false, 0), columnDefinition("IsNullable", "INTEGER", false, 0), columnDefinition("DataType", "VARCHAR", false, 200), columnDefinition("IsDbGenerated", "INTEGER", false, 0), columnDefinition("IsOwnedByDB", "INTEGER", false, 0), columnDefinition("Scale", "INTEGER", false, 0) };
  /**
   * These two arrays are filled in the static block at the end of the class. Static initializers
   * run in text order, so that happens during class initialization, before any instance uses them.
   */
  private static SqlColumnDefinition[] tablesDefs;
  private static SqlColumnDefinition[] foreignKeysDefs;

  
  /**
   * Starts with no translator or translated text; prepare() sets both.
   */
  public SysMetaResultSet() {
    this.translator = null; this.translatedQuery = null;
  }
  
  /**
   * Validates and translates the meta query held by the parser. The translator object survives
   * repeated prepare calls; only the translated text is recomputed each time.
   */
  @Override
  public void prepare() throws Exception {
    super.prepare();
    
    String query = this.parser.getMetaQuery().getQuery();
    // Only SELECT meta queries pass. For example, an UPDATE parses with a null select and raises a
    // statement-sourced error that quotes the raw query.
    if (SqlParser.Parse(query).getSelect() == null) {
      throw DriverExceptionFactory.createErrorWithSource(ErrorSource.STMT, "The '{0}' is invalid meta query.", new Object[] { this.parser.getMetaQuery().getQuery() });
    }

    if (this.translator == null) {
      // The translator choice keys off the same setting that executeQuery later uses to choose its
      // branch, so the translated text suits the path that runs it.
      if (this.connection.getSettings().isInMemory()) {
        this.translator = new ServerQueryTranslator(this.connection);
      } else {
        this.translator = new LocalQueryTranslator(this.connection);
      } 
    }
    this.translatedQuery = this.translator.translate(query);
  }
  
  /**
   * Routes on the in-memory setting: the in-memory result set, or the real-database cache path.
   */
  @Override
  public IResultSet executeQuery() throws Exception {
    if (this.connection.getSettings().isInMemory()) {
      return executeInMemory();
    } else {
      return initSensitive();
    } 
  }
  
  /**
   * Cache path: ensures the meta tables are populated, then runs the translated query on the
   * accessor with this instance's parameters. When the accessor is null, nothing is executed and
   * the method falls through to an empty result set with no columns.
   */
  private IResultSet initSensitive() throws Exception {
    IRealDbDataAccess accessor = this.connection.getCacheProvider().getDataAccess().getRealDbDataAccess();
    try {
      populateMetadata(accessor);
      if (accessor != null) {
        // The translated text is parsed as a SELECT. The statement goes into the inherited
        // statement field and is not closed here.
        this.statement = accessor.createStatement(new SQLQuery(new SqlParser(this.translatedQuery, null, StatementType.SELECT), 1, null));
        this.statement.setQueryPassThrough(true);
        return accessor.executeQuery(this.statement, this.parameters, 0);
      } 
    }
    catch (Exception dex) {
      // drop every meta table so that a broken cache is rebuilt on the next query
      byte idx = 0; while (true) { if (idx < sysTableNames.length) { IDataStatement stmt = null;
          IResultSet rs = null;
          
          // Each drop is attempted on its own and its failure is swallowed. The remaining tables
          // are still dropped, and the exception rethrown afterwards is the original one.
          try { stmt = accessor.createStatement(new SQLQuery(new SqlParser("DROP TABLE " + buildTableName(SqlTable.createBuilder(sysTableNames[idx]).build()), null, StatementType.DROP), 1)); rs = accessor.executeQuery(stmt, null, 0); }
          catch (Exception exception) {}
          finally { if (rs != null) rs.close();  if (stmt != null) stmt.close();  }
           idx++;
          continue; }
         break; }
      // Disconnects before rethrowing, so the caller sees the populate or query error, never a
      // cleanup error.
      accessor.disconnect();
      throw dex;
    } 
    return new EmptyResultSetBuilder(this.connection, null).setColumns(new ColumnInfo[0], new Vector<Vector>()).build();
  }
  
  /**
   * In-memory path: re-parses the translated text and hands it to a fresh InMemoryResultSet bound
   * to this connection with mode 1. It then executes with this instance's parameters and never
   * touches the meta tables.
   */
  private IResultSet executeInMemory() throws Exception {
    SqlParser sqlParser = SqlParser.Parse(this.translatedQuery);
    InMemoryResultSet resultSet = new InMemoryResultSet();
    resultSet.setConnection(this.connection);
    resultSet.parser = sqlParser;
    resultSet.mode = 1;
    return resultSet.executeQuery(this.parameters);
  }
  
  /**
   * Rebuilds only when metaTablesExist is false; otherwise existing rows are reused untouched. For
   * example, if asys_tables exists but asys_tablecolumns does not, all seven tables are dropped,
   * recreated and refilled. Tables come first, then views, then procedures, then foreign keys.
   */
  private void populateMetadata(IRealDbDataAccess accessor) throws Exception {
    if (!metaTablesExist(accessor)) {
      createSysTables(accessor);
      PseudoColumnList pseudoColumns = this.connection.getPseudoColumns();
      // System tables are excluded. Catalog-schema expansion and sorting follow the connection
      // options, defaulting to true.
      TableListOptions tlo = new TableListOptions(); tlo.includeSystemTables = false;
      tlo.expandCatalogSchemas = this.connection.getOption(DbOptions.ExpandCatalogSchemas, true);
      tlo.sortTables = this.connection.getOption(DbOptions.SortTables, true);
      TableInfo[] tables = this.connection.getTables(null, null, null, tlo);
      for (int i = 0; i < tables.length; i++) {
        String tname = tables[i].getTableName();
        String tcata = tables[i].getCatalogName();
        String tschem = tables[i].getSchemaName();
        String ttype = tables[i].getTableType();
        ColumnListOptions clo = new ColumnListOptions();
        // Key info is needed because insertConstraints writes a row per key column. Read-only
        // columns are included so that isGeneratedColumn can flag them.
        clo.includeKeyInfo = true; clo.forceRefresh = false; clo.includeReadOnly = true;
        clo.showApiCallColumn = this.connection.getProperty("ShowAPICallColumn", false);
        ColumnList columnList = new ColumnList(this.connection.getColumns(tcata, tschem, tname, clo));
        // The column list is passed through filterColumns with the connection's pseudo columns
        // before any row is written.
        columnList = columnList.filterColumns(tname, false, pseudoColumns);
        insertTableMetadata(accessor, tcata, tschem, tname, ttype, columnList);
      } 
      tlo = new TableListOptions(); tlo.includeSystemTables = false;
      tlo.expandCatalogSchemas = this.connection.getOption(DbOptions.ExpandCatalogSchemas, true);
      tlo.sortTables = this.connection.getOption(DbOptions.SortTables, true);
      // Views go through the same steps with fresh options and land in the same asys_tables rows.
      // They differ only in the TableType each TableInfo reports.
      tables = this.connection.getViews(null, null, null, tlo);
      for (int j = 0; j < tables.length; j++) {
        String tname = tables[j].getTableName();
        String tcata = tables[j].getCatalogName();
        String tschem = tables[j].getSchemaName();
        String ttype = tables[j].getTableType();
        ColumnListOptions clo = new ColumnListOptions();
        clo.includeKeyInfo = true; clo.forceRefresh = false; clo.includeReadOnly = true;
        clo.showApiCallColumn = this.connection.getProperty("ShowAPICallColumn", false);
        ColumnList columnList = new ColumnList(this.connection.getColumns(tcata, tschem, tname, clo));
        columnList = columnList.filterColumns(tname, false, pseudoColumns);
        insertTableMetadata(accessor, tcata, tschem, tname, ttype, columnList);
      } 
      
      // Every procedure is requested, with no catalog, schema or name filter, and each is followed
      // by its own parameter rows.
      ProcedureList procList = this.connection.getProcedures(null, null, null);
      for (int k = 0; k < procList.getCount(); k++) {
        String procname = procList.getProcedureName(k);
        String proccata = procList.getCatalogName(k);
        String procschem = procList.getSchemaName(k);
        
        ParameterList params = this.connection.getProcedureParameters(proccata, procschem, procname);
        insertProcedureMetadata(accessor, proccata, procschem, procname, params);
      } 
      // Foreign keys are loaded once for the whole connection through a sys_foreignkeys query, not
      // table by table.
      insertForeignKeys(accessor);
    } 
  }

  
  /**
   * Only asys_tables and asys_tablecolumns are checked; the other five tables play no part in
   * deciding whether to rebuild.
   */
  private boolean metaTablesExist(IRealDbDataAccess accessor) throws Exception {
    SqlTable sqlTables = SqlTable.createBuilder(tablesTableName).build();
    SqlTable sqlTableColumns = SqlTable.createBuilder(tableColumnsTableName).build();
    return (RealDbTables.exists(accessor, sqlTables) && RealDbTables.exists(accessor, sqlTableColumns));
  }
  
  /**
   * Each createTable drops an existing copy first, so after this call all seven tables exist and
   * are empty.
   */
  private void createSysTables(IRealDbDataAccess accessor) throws Exception {
    createTable(accessor, toSqlTable(tablesTableName), tablesDefs);
    createTable(accessor, toSqlTable(tableColumnsTableName), tableColumnsDefs);
    createTable(accessor, toSqlTable(proceduresTableName), proceduresDefs);
    createTable(accessor, toSqlTable(procedureParamsTableName), procedureParamsDefs);
    createTable(accessor, toSqlTable(constraintsTableName), constraintsDefs);
    createTable(accessor, toSqlTable(constraintColumnsTableName), constraintColumnsDefs);
    createTable(accessor, toSqlTable(foreignKeysTableName), foreignKeysDefs);
  }

  
  /**
   * Drop-then-create: an existing table of that name is removed along with its rows. A CREATE
   * TABLE is then built from the definitions in array order and run without parameters.
   */
  private void createTable(IRealDbDataAccess accessor, SqlTable tableName, SqlColumnDefinition[] columnDefs) throws Exception {
    if (RealDbTables.exists(accessor, tableName))
    {
      executeUpdate(accessor, "DROP TABLE " + buildTableName(tableName), null);
    }
    SqlCreateTableStatement createTableStmt = new SqlCreateTableStatement(null);
    createTableStmt.setTable(tableName);
    
    SqlCollection columns = new SqlCollection();
    for (int i = 0; i < columnDefs.length; i++)
      columns.add(columnDefs[i]); 
    createTableStmt.setColumnDefinition(columns);
    
    SqlBuilder builder = SqlBuilder.createBuilder();
    builder.setStatement(createTableStmt);
    executeUpdate(accessor, builder.build(), null);
  }
  
  /**
   * Writes one asys_tables row, then one asys_tablecolumns row for each column index from 0 to
   * count-1, then key constraints from the same column list. Column rows take their names from the
   * list, not from tname.
   */
  private void insertTableMetadata(IRealDbDataAccess accessor, String tcatalog, String tschema, String tname, String ttype, ColumnList columnList) throws Exception {
    insertTable(accessor, tcatalog, tschema, tname, ttype);
    for (int i = 0; i < columnList.getColumnCount(); i++) {
      insertTableColumn(accessor, tname, columnList, i);
    }
    insertConstraints(accessor, tname, columnList);
  }

  
  /**
   * For every key column, writes a PRIMARY KEY row to asys_constraints and a matching
   * asys_constraintcolumns row. Each key column gets its own constraint, so a two-column key
   * yields two. For example, catalog C, schema S, table T and column Id give the name pk_C_S_T_Id
   * and TableName [C][S][T]. A null part is appended as the text null.
   */
  private void insertConstraints(IRealDbDataAccess accessor, String tname, ColumnList columnList) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < columnList.getColumnCount(); i++) {
      if (columnList.isKey(i))
      {
        // The builder is shared across the loop, so it is cleared before each name is built.
        sb.setLength(0);
        String insertSql = buildInsert(toSqlTable(constraintsTableName), buildInsertColumns(constraintsDefs));
        QueryParameterCollection parms = new QueryParameterCollection();
        sb.append("pk_").append(columnList.getCatalogName2(i)).append("_").append(columnList.getSchemaName2(i)).append("_").append(columnList.getTableName2(i)).append("_").append(columnList.getColumnName2(i));
        String lname = sb.toString();
        parms.add(new QueryParameter("p0", 12, lname));
        parms.add(new QueryParameter("p1", 12, bracketJoin(new String[] { columnList.getCatalogName2(i), columnList.getSchemaName2(i), columnList.getTableName2(i) })));
        parms.add(new QueryParameter("p2", 12, lname));
        parms.add(new QueryParameter("p3", 12, "PRIMARY KEY"));
        executeUpdate(accessor, insertSql, parms);
        
        parms.clear();
        insertSql = buildInsert(toSqlTable(constraintColumnsTableName), buildInsertColumns(constraintColumnsDefs));
        
        parms.add(new QueryParameter("p0", 12, lname));
        // Id and ConstraintId both repeat the constraint name. ColumnId is the four-part bracketed
        // id that matches asys_tablecolumns.Id.
        parms.add(new QueryParameter("p1", 12, lname));
        parms.add(new QueryParameter("p2", 12, bracketJoin(new String[] { columnList.getCatalogName2(i), columnList.getSchemaName2(i), columnList
                    .getTableName2(i), columnList.getColumnName2(i) })));
        
        executeUpdate(accessor, insertSql, parms);
      } 
    } 
  }
  
  /**
   * Parameters p0..p10 follow tableColumnsDefs order. Id is the four-part bracket name and
   * ParentId the three-part one, e.g. [C][S][T][Id] under [C][S][T]. ParentId equals the owning
   * asys_tables.Id.
   */
  private void insertTableColumn(IRealDbDataAccess accessor, String tname, ColumnList columnList, int i) throws Exception {
    String insertSql = buildInsert(toSqlTable(tableColumnsTableName), buildInsertColumns(tableColumnsDefs));
    int typeVal = columnList.getDataType4(i);
    QueryParameterCollection parms = new QueryParameterCollection();
    
    parms.add(new QueryParameter("p0", 12, bracketJoin(new String[] { columnList.getCatalogName2(i), columnList.getSchemaName2(i), columnList
                .getTableName2(i), columnList.getColumnName2(i) })));
    
    parms.add(new QueryParameter("p1", 12, bracketJoin(new String[] { columnList.getCatalogName2(i), columnList.getSchemaName2(i), columnList
                .getTableName2(i) })));
    
    parms.add(new QueryParameter("p2", 12, columnList.getCatalogName2(i)));
    parms.add(new QueryParameter("p3", 12, columnList.getSchemaName2(i)));
    parms.add(new QueryParameter("p4", 12, columnList.getColumnName2(i)));
    
    parms.add(new QueryParameter("p5", 4, Integer.valueOf(columnList.getOrdinal4(i))));
    
    parms.add(new QueryParameter("p6", 4, Boolean.valueOf(columnList.isNullable(i))));
    
    // Type codes that toSqlTypeName does not list fall back to varchar.
    parms.add(new QueryParameter("p7", 12, toSqlTypeName(columnList.getDataType4(i), "varchar")));
    
    // True for database-generated columns and also for read-only ones.
    parms.add(new QueryParameter("p8", 4, Boolean.valueOf(isGeneratedColumn(i, columnList))));
    
    parms.add(new QueryParameter("p9", 4, Boolean.valueOf(columnList.isOwnedByDB(i))));
    
    // Scale is derived from the same type code through JdbcTypes.getScale.
    parms.add(new QueryParameter("p10", 4, Integer.valueOf(JdbcTypes.getScale(typeVal))));
    executeUpdate(accessor, insertSql, parms);
  }


  
  /**
   * Id is the bracket-joined catalog, schema and name with null or empty parts dropped. For
   * example, table Orders with only schema dbo gets Id [dbo][Orders].
   */
  private void insertTable(IRealDbDataAccess accessor, String tcatalog, String tschema, String tname, String ttype) throws Exception {
    String insertSql = buildInsert(toSqlTable(tablesTableName), buildInsertColumns(tablesDefs));
    QueryParameterCollection parms = new QueryParameterCollection();
    String fname = bracketJoin(new String[] { tcatalog, tschema, tname });
    parms.add(new QueryParameter("p0", 12, fname));
    parms.add(new QueryParameter("p1", 12, tname));
    parms.add(new QueryParameter("p2", 12, ttype));
    parms.add(new QueryParameter("p3", 12, tcatalog));
    parms.add(new QueryParameter("p4", 12, tschema));
    executeUpdate(accessor, insertSql, parms);
  }

  
  /**
   * Every procedure row gets type PROCEDURE. Only the stored first index is ever compared against
   * later ones. For example, ids a (direction 2) then A (direction 1) keep index 0. Ids a
   * (direction 1) then A (direction 2) keep index 1. Ids a and A, both direction 1, keep index 0.
   */
  public void insertProcedureMetadata(IRealDbDataAccess accessor, String pcatalog, String pschema, String pname, ParameterList params) throws Exception {
    insertProcedure(accessor, pcatalog, pschema, pname, "PROCEDURE");
    // one entry per upper-cased name; a non-IN parameter replaces an IN one of the same name
    Hashtable pHash = new Hashtable();
    for (int i = 0; i < params.getCount(); i++) {
      String paramName = params.getId(i).toUpperCase();
      if (pHash.containsKey(paramName)) {
        int prevNdx = ((Integer)pHash.get(paramName)).intValue();
        int prevType = params.getDirection(prevNdx);
        int newType = params.getDirection(i);
        if (prevType == 1 && newType != 1) {
          pHash.put(paramName, Integer.valueOf(i));
        }
      } else {
        pHash.put(paramName, Integer.valueOf(i));
      } 
    } 
    // Rows are inserted in Hashtable key order, which need not match parameter order; the Ordinal
    // column carries the original position.
    for (Enumeration en = pHash.keys(); en.hasMoreElements(); ) {
      int idx = ((Integer)pHash.get(en.nextElement())).intValue();
      insertProcedureParameter(accessor, pname, params, idx);
    } 
  }
  
  /**
   * Id keeps the parameter id as given, not upper-cased. ParentId is the bracketed catalog, schema
   * and procedure name matching asys_procedures.Id. Direction 1 is written as IN and every other
   * value as INOUT.
   */
  private void insertProcedureParameter(IRealDbDataAccess accessor, String pname, ParameterList params, int i) throws Exception {
    String insertSql = buildInsert(toSqlTable(procedureParamsTableName), buildInsertColumns(procedureParamsDefs));
    QueryParameterCollection parms = new QueryParameterCollection();

    
    parms.add(new QueryParameter("p0", 12, params.getId(i)));
    parms.add(new QueryParameter("p1", 12, bracketJoin(new String[] { params.getCatalogName(i), params.getSchemaName(i), params.getProcedureName(i) })));
    
    parms.add(new QueryParameter("p2", 12, params.getCatalogName(i)));
    parms.add(new QueryParameter("p3", 12, params.getSchemaName(i)));
    
    parms.add(new QueryParameter("p4", 12, params.getProcedureName(i)));
    parms.add(new QueryParameter("p5", 12, params.getParameterName(i)));
    
    parms.add(new QueryParameter("p6", 4, params.getOrdinal(i) + ""));
    
    parms.add(new QueryParameter("p7", 12, ((params.getDirection(i) == 1) ? "IN" : "INOUT")));
    
    int typeVal = params.getDataType(i);
    
    parms.add(new QueryParameter("p8", 12, toSqlTypeName(params.getDataType(i), "varchar")));
    
    parms.add(new QueryParameter("p9", 4, Integer.valueOf(JdbcTypes.getScale(typeVal))));
    executeUpdate(accessor, insertSql, parms);
  }

  
  /**
   * Id follows the same bracket-join rule as tables, so it is what parameter rows use as their
   * ParentId.
   */
  private void insertProcedure(IRealDbDataAccess accessor, String pcatalog, String pschema, String pname, String ptype) throws Exception {
    String insertSql = buildInsert(toSqlTable(proceduresTableName), buildInsertColumns(proceduresDefs));
    QueryParameterCollection parms = new QueryParameterCollection();
    String fname = bracketJoin(new String[] { pcatalog, pschema, pname });
    parms.add(new QueryParameter("p0", 12, fname));
    parms.add(new QueryParameter("p1", 12, pcatalog));
    parms.add(new QueryParameter("p2", 12, pschema));
    parms.add(new QueryParameter("p3", 12, pname));
    parms.add(new QueryParameter("p4", 12, ptype));
    executeUpdate(accessor, insertSql, parms);
  }


  
  /**
   * Writes three rows for one foreign-key column. The asys_foreignkeys row links FromColumnId, the
   * referencing column, to ToColumnId, the referenced one. The asys_constraints FOREIGN KEY row
   * sits on the referencing table, and the asys_constraintcolumns row names the referencing
   * column. All three use the key name as Id, so a two-column key fk1 yields two constraint rows
   * with Id fk1.
   */
  private void insertForeignKey(IRealDbDataAccess accessor, String fkeyName, String fcatalog, String fschema, String ftable, String fcolumn, String pcatalog, String pschema, String ptable, String pcolumn, int fseq) throws Exception {
    String insertSql = buildInsert(toSqlTable(foreignKeysTableName), buildInsertColumns(foreignKeysDefs));
    QueryParameterCollection parms = new QueryParameterCollection();
    
    parms.add(new QueryParameter("p0", 12, fkeyName));
    parms.add(new QueryParameter("p1", 12, bracketJoin(new String[] { pcatalog, pschema, ptable, pcolumn })));
    
    parms.add(new QueryParameter("p2", 12, bracketJoin(new String[] { fcatalog, fschema, ftable, fcolumn })));
    
    parms.add(new QueryParameter("p3", 12, fkeyName));
    parms.add(new QueryParameter("p4", 4, Integer.valueOf(fseq)));
    executeUpdate(accessor, insertSql, parms);

    
    insertSql = buildInsert(toSqlTable(constraintsTableName), buildInsertColumns(constraintsDefs));
    
    parms = new QueryParameterCollection();
    parms.add(new QueryParameter("p0", 12, fkeyName));
    parms.add(new QueryParameter("p1", 12, bracketJoin(new String[] { fcatalog, fschema, ftable })));
    parms.add(new QueryParameter("p2", 12, fkeyName));
    parms.add(new QueryParameter("p3", 12, "FOREIGN KEY"));
    executeUpdate(accessor, insertSql, parms);
    
    parms.clear();
    insertSql = buildInsert(toSqlTable(constraintColumnsTableName), buildInsertColumns(constraintColumnsDefs));
    parms.add(new QueryParameter("p0", 12, fkeyName));
    parms.add(new QueryParameter("p1", 12, fkeyName));
    parms.add(new QueryParameter("p2", 12, bracketJoin(new String[] { fcatalog, fschema, ftable, fcolumn })));
    
    executeUpdate(accessor, insertSql, parms);
  }

  
  /**
   * Finds each needed column once by case-insensitive name in the result metadata. Any column not
   * present keeps index -1, and its value stays null for every row. The result set is closed even
   * when an insert throws.
   */
  private void insertForeignKeys(IRealDbDataAccess accessor) throws Exception {
    IResultSet ars = null;
    
    int fkeyNameNdx = -1;
     int fcatalogNdx = -1, fschemaNdx = -1, ftableNdx = -1, fcolumnNdx = -1;

     int pcatalogNdx = -1, pschemaNdx = -1, ptableNdx = -1, pcolumnNdx = -1;
    
    try {
      // Only rows whose ForeignKeyType is the import type are copied.
      String query = "SELECT * FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'";
      
      ars = queryMetadata(query, new QueryParameterCollection());
      ColumnInfo[] metaCols = ars.getMetadata();
      // Null metadata leaves every index at -1. Rows are still read, and each is inserted with all
      // names null.
      if (metaCols != null) {
        
        for (int ai = 0; ai < metaCols.length; ai++) {
          ColumnInfo ci = metaCols[ai];
          if (StringTools.equalsIgnoreCase("CatalogName", ci.getColumnName())) {
            fcatalogNdx = ai;
          } else if (StringTools.equalsIgnoreCase("SchemaName", ci.getColumnName())) {
            fschemaNdx = ai;
          } else if (StringTools.equalsIgnoreCase("TableName", ci.getColumnName())) {
            ftableNdx = ai;
          } else if (StringTools.equalsIgnoreCase("ColumnName", ci.getColumnName())) {
            fcolumnNdx = ai;
          }
          else if (StringTools.equalsIgnoreCase("ReferencedCatalogName", ci.getColumnName())) {
            pcatalogNdx = ai;
          } else if (StringTools.equalsIgnoreCase("ReferencedSchemaName", ci.getColumnName())) {
            pschemaNdx = ai;
          } else if (StringTools.equalsIgnoreCase("ReferencedTableName", ci.getColumnName())) {
            ptableNdx = ai;
          } else if (StringTools.equalsIgnoreCase("ReferencedColumnName", ci.getColumnName())) {
            pcolumnNdx = ai;
          } else if (StringTools.equalsIgnoreCase("ForeignKeyName", ci.getColumnName())) {
            fkeyNameNdx = ai;
          } 
        } 
      }
      // The sequence counts across all result rows starting at 0, so Ordinal is a global running
      // number, not a position within one key.
      int fkseq = 0;
      while (ars.next()) {
        String fkeyName = null, fcatalog = null, fschema = null, ftable = null, fcolumn = null;
        String pcatalog = null, pschema = null, ptable = null, pcolumn = null;
        if (fkeyNameNdx != -1) {
          fkeyName = (String)ars.getValue(fkeyNameNdx);
        }
        if (fcatalogNdx != -1) {
          fcatalog = (String)ars.getValue(fcatalogNdx);
        }
        if (fschemaNdx != -1) {
          fschema = (String)ars.getValue(fschemaNdx);
        }
        if (ftableNdx != -1) {
          ftable = (String)ars.getValue(ftableNdx);
        }
        if (fcolumnNdx != -1) {
          fcolumn = (String)ars.getValue(fcolumnNdx);
        }

        
        if (pcatalogNdx != -1) {
          pcatalog = (String)ars.getValue(pcatalogNdx);
        }
        if (pschemaNdx != -1) {
          pschema = (String)ars.getValue(pschemaNdx);
        }
        if (ptableNdx != -1) {
          ptable = (String)ars.getValue(ptableNdx);
        }
        if (pcolumnNdx != -1) {
          pcolumn = (String)ars.getValue(pcolumnNdx);
        }

        
        insertForeignKey(accessor, fkeyName, fcatalog, fschema, ftable, fcolumn, pcatalog, pschema, ptable, pcolumn, fkseq++);
      } 
    } finally {
      if (ars != null) ars.close();
    
    }
  }
  
  /**
   * Runs DDL and DML alike through executeQuery. The result is closed before the statement in
   * finally, even on failure. parms is null for statements without parameters.
   */
  private void executeUpdate(IRealDbDataAccess accessor, String query, QueryParameterCollection parms) throws Exception {
    IResultSet ars = null;
    IDataStatement stmt = null;
    
    try {
      stmt = accessor.createStatement(new SQLQuery(SqlParser.Parse(query), 1, null, null));
      ars = accessor.executeQuery(stmt, parms, 0);
    } finally {
      
      if (ars != null) ars.close(); 
      if (stmt != null) stmt.close();
    
    } 
  } 
  /**
   * Runs through the connection's QueryExecutor, not the cache accessor.
   */
  private IResultSet queryMetadata(String query, QueryParameterCollection parms) throws Exception {
    return new QueryExecutor().prepare(this.connection, 1, query).executeQuery(parms);
  }


  
  private SqlTable toSqlTable(String tname) {
    return SqlTable.createBuilder(tname).build();
  }

  
  /**
   * Wraps each non-empty part in brackets and concatenates them with no separator. For example,
   * {null, "dbo", "Orders"} gives [dbo][Orders].
   */
  private static String bracketJoin(String[] args) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < args.length; i++) {
      if (!StringTools.isNullOrEmpty(args[i])) {
        sb.append("[").append(args[i]).append("]");
      }
    } 
    return sb.toString();
  }

  
  /**
   * True when the column is database-generated, or when it is read-only even if not
   * database-generated.
   */
  private static boolean isGeneratedColumn(int ordinal, ColumnList pCols) throws CodedException {
    boolean isGenerated = false;
    boolean isReadOnly = pCols.isReadonly(ordinal);
    if (pCols.isDbGenerated(ordinal)) {
      isGenerated = true;
    }
    else if (isReadOnly) {
      isGenerated = true;
    } 
    return isGenerated;
  }
  /**
   * Renders a table reference with the shared builder, creating it on first use.
   */
  private static String buildTableName(SqlTable table) throws Exception {
    if (sqlBuilder == null) {
      sqlBuilder = SqlBuilder.createBuilder();
    }
    return sqlBuilder.buildTable(table);
  }
  
  /**
   * Every call in this class passes false for isPk, so no meta table declares a key. A size of 0
   * leaves ColumnSize unset; otherwise the size becomes its decimal string, e.g. 200 becomes
   * "200".
   */
  private static SqlColumnDefinition columnDefinition(String name, String typeName, boolean isPk, int size) {
    SqlColumnDefinition cd = new SqlColumnDefinition();
    cd.ColumnName = name;
    cd.DataType = typeName;
    cd.IsKey = isPk;
    if (size != 0)
      cd.ColumnSize = size + ""; 
    return cd;
  }

  
  private static SqlCollection<SqlColumn> buildInsertColumns(SqlColumnDefinition[] columns) {
    SqlCollection<SqlColumn> coll = new SqlCollection();
    for (int i = 0; i < columns.length; i++) {
      String parmName = "@p" + i;
      String columnName = (columns[i]).ColumnName;
      coll.add(new SqlGeneralColumn(columnName, new SqlValueExpression(parmName)));
    } 
    return coll;
  }
  
  /**
   * Builds the INSERT text with a new SqlBuilder on every call; only buildTableName reuses the
   * shared one.
   */
  private static String buildInsert(SqlTable table, SqlCollection<SqlColumn> columns) throws Exception {
    SqlInsertStatement insert = new SqlInsertStatement(null);
    insert.setTable(table);
    insert.setColumns(columns);
    SqlBuilder builder = SqlBuilder.createBuilder();
    builder.setStatement(insert);
    return builder.build();
  }

  
  /**
   * Maps a type code to the lower-case name stored in a DataType column. Any code not listed
   * returns defName, and both callers pass varchar.
   */
  private static String toSqlTypeName(int cdacType, String defName) throws CodedException {
    switch (cdacType) {
      case -6:
        return "tinyint";
      case 5:
        return "smallint";
      case 4:
        return "int";
      case -5:
        return "bigint";
      case 6:
        return "float";
      case 8:
        return "real";
      case 3:
        return "decimal";
      case 16:
        return "bool";
      case 12:
        return "varchar";
      case -2:
        return "binary";
      case 92:
        return "time";
      case 91:
        return "date";
      case 93:
        return "datetime";
      case 66647:
        return "uuid";
    } 
    return defName;
  }




  
  static {
    // Assigned here rather than at declaration. The order matches insertTable: Id, TableName,
    // TableType, CatalogName, SchemaName.
    tablesDefs = new SqlColumnDefinition[] { columnDefinition("Id", "VARCHAR", false, 200), columnDefinition("TableName", "VARCHAR", false, 200), columnDefinition("TableType", "VARCHAR", false, 200), columnDefinition("CatalogName", "VARCHAR", false, 200), columnDefinition("SchemaName", "VARCHAR", false, 200) };

    
    // The order matches insertForeignKey: Id, ToColumnId (referenced column), FromColumnId
    // (referencing column), ConstraintId, Ordinal.
    foreignKeysDefs = new SqlColumnDefinition[] { columnDefinition("Id", "VARCHAR", false, 200), columnDefinition("ToColumnId", "VARCHAR", false, 200), columnDefinition("FromColumnId", "VARCHAR", false, 200), columnDefinition("ConstraintId", "VARCHAR", false, 200), columnDefinition("Ordinal", "INTEGER", false, 200) };
  }
}
