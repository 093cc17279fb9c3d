/*
 * Exposes the driver's table list as the sys_tables metadata table: nine fixed columns (catalog,
 * schema, name, type, description and four boolean flags), plus any custom or extra-info columns.
 * fetchRows reads catalog, schema, table and type filters from the query and asks the connection
 * for the tables of every catalog-schema-table combination. It then turns each TableInfo into one
 * row laid out like the merged column list that getColumns reports.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysTablesTable extends AbstractTableInfo {
  /**
   * Positions of the fixed columns; they match the order built in initialize and the literal
   * indices that fetchRows writes.
   */
  public static final int catalogColumn = 0;

  public static final int schemaColumn = 1;

  public static final int tableNameColumn = 2;

  public static final int tableTypeColumn = 3;

  public static final int descriptionColumn = 4;

  public static final int insertableColumn = 5;

  public static final int updateableColumn = 6;

  public static final int deletableColumn = 7;

  public static final int standardTableColumn = 8;

  public SysTablesTable() throws Exception {
    super("sys_tables");
  }

  @Override
  public void initialize() throws Exception {
    // The column array is filled before the base initializer runs. Positions 0 to 8 must agree
    // with the constants above and with fetchRows.
    this.columns = new ColumnInfo[9];
    this.columns[0] = metaColumnWithLength(0, "CatalogName", 255);
    this.columns[1] = metaColumnWithLength(1, "SchemaName", 255);
    this.columns[2] = metaColumnWithLength(2, "TableName", 512);
    this.columns[3] = metaColumnWithLength(3, "TableType", 512);
    this.columns[4] = metaColumnWithLength(4, "Description", 512);
    this.columns[5] = plainBooleanColumn(5, "IsInsertable");
    this.columns[6] = plainBooleanColumn(6, "IsUpdateable");
    this.columns[7] = plainBooleanColumn(7, "IsDeletable");
    this.columns[8] = plainBooleanColumn(8, "IsStandardTable");
    super.initialize();
  }

  @Override
  protected DbOptions getDbOptions() {
    return DbOptions.CustomizedSysTables;
  }

  @Override
  public ColumnInfo[] getColumns(IDataAccess ida) throws Exception {
    // Both casts throw ClassCastException for any other access or connection type. Extra-info
    // columns are appended only when IncludeExtraInfo is set, and that setting defaults to false.
    PassiveAccess ca = (PassiveAccess)ida;
    JdbcConnection connection = (JdbcConnection)ca.getConnection();
    ExtraInfoSpec[] ccds = withExtraInfoColumn(getCustomColumns(ida), connection.getBooleanSetting("IncludeExtraInfo", false));
    return appendCustomColumns(this.columns, ccds);
  }

  @Override
  public List<Row> fetchRows(IDataAccess ida, SqlQueryStatement stmt, QueryParameterCollection params) throws Exception {
    PassiveAccess ca = (PassiveAccess)ida;
    JdbcConnection connection = (JdbcConnection)ca.getConnection();
    // When set, only a single equality value per filter column is used.
    boolean canFetchTable = TableSupport.isSingleValueLookup((ConnectionBase)connection, "Tables");
    // In single-value mode each name array holds exactly one element from an equality filter;
    // otherwise IN-list values are used. The TableType filter always goes through findValues.
    String[] catalogNames = canFetchTable ? new String[] { findEqualValue(stmt, "CatalogName", params) } : findInValues(stmt, "CatalogName", params);
    String[] schemaNames = canFetchTable ? new String[] { findEqualValue(stmt, "SchemaName", params) } : findInValues(stmt, "SchemaName", params);
    String[] tableNames = canFetchTable ? new String[] { findEqualValue(stmt, "TableName", params) } : findInValues(stmt, "TableName", params);
    String[] typeNames = findValues(stmt, "TableType", params);
    TableListOptions tlo = new TableListOptions();
    tlo.allSchemas = connection.getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
    tlo.includeHiddenTables = false;
    tlo.forceRefresh = false;
    tlo.includeTables = true;
    tlo.includeViews = true;
    tlo.sort = connection.getBooleanOption(DbOptions.SortTables, true);
    tlo.loadExtraInfo = true;
    TableInfoList tables = new TableInfoList();
    // Each combination is queried separately: 2 catalogs, 1 schema and 3 table names give 2*1*3 =
    // 6 calls to queryTables.
    List<String[]> combos = crossProduct(catalogNames, schemaNames, tableNames);
    int i;
    for (i = 0; i < combos.size(); i++) {
      String[] nms = combos.get(i);
      try {
        tables.add(connection.queryTables(nms[0], nms[1], nms[2], typeNames, tlo));
      } catch (Exception e) {
        // A retryable error propagates. A fatal metadata error abandons the whole result,
        // including tables already gathered. Any other error skips only this combination.
        if (isRetryable(ida, e))
          throw e;
        if (DriverErrors.isFatalForMetadata(e))
          return new ArrayList<>();
      }
    }
    if (tables.size() == 0)
      return new ArrayList<>();
    List<Row> rows = new ArrayList<>();
    // Computed from the same inputs as getColumns, so each row has as many values as the reported
    // column list.
    ExtraInfoSpec[] ccds = withExtraInfoColumn(getCustomColumns(ida), connection.getBooleanSetting("IncludeExtraInfo", false));
    ColumnInfo[] colInfo = appendCustomColumns(this.columns, ccds);
    HashMap<String, Integer> colIndex = buildColumnIndex(colInfo);
    for (i = 0; i < tables.size(); i++) {
      TableInfo ti = tables.get(i);
      Vector v = new Vector(colInfo.length);
      // setSize pads the vector with nulls; without it Vector.set would throw, because the vector
      // starts empty.
      v.setSize(colInfo.length);
      boolean isView = StringUtils.equalsIgnoreCase("VIEW", ti.getTableType());
      v.set(0, ti.getCatalogName());
      v.set(1, ti.getSchemaName());
      v.set(2, ti.getTableName());
      v.set(3, ti.getTableType());
      v.set(4, ti.getRemark());
      // The second argument is the fallback given to resolveFlag: "false" for every flag of a
      // view; for other tables, null for insert and delete and "true" for update.
      v.set(5, resolveFlag(ti.getExtraInfo("IsInsertable"), isView ? "false" : null));
      v.set(6, resolveFlag(ti.getExtraInfo("IsUpdateable"), isView ? "false" : "true"));
      v.set(7, resolveFlag(ti.getExtraInfo("IsDeletable"), isView ? "false" : null));
      // Falls back to false when toBoolean cannot read a value, and the column always receives the
      // text "true" or "false".
      v.set(8, StringUtils.toBoolean(ti.getExtraInfo("IsStandardTable"), false) ? "true" : "false");
      fillExtraInfoValues(ccds, v, ti);
      RowValues rv = new RowValues(false, colIndex, v, null);
      RowEntry re = new RowEntry("", rv);
      RowWrapper rw = new RowWrapper(re, true);
      rows.add(rw);
    }
    return rows;
  }
}
