package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.IResultSet;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cache table of catalogs, schemas, tables, procedures and functions (sys_metadata_objects), one
 * row per object with its ObjectType. Each insert takes @p0 (the row sequence) and then the
 * parameters in the order DbMetadataCache binds them, CreateTime last. A null filter argument
 * does not filter.
 */
class ObjectTable extends CachedTable {
  private static final String[] SELECTED = {"CatalogName", "SchemaName", "ObjectName", "ObjectKind", "Properties", "Description",
      "IsHidden", "ExtraInfo", "CreateTime"};
  private static final String[] SCOPE = {"ObjectType", "CatalogName", "SchemaName", "ObjectName", "ObjectKind"};

  public ObjectTable(SqlTable table) {
    initTable(table, 13);
    columnDefinitions.add(defineColumn("Index", "INTEGER", null));
    columnDefinitions.add(defineColumn("ObjectType", "VARCHAR", "20"));
    columnDefinitions.add(defineColumn("CatalogName", "VARCHAR", "512"));
    columnDefinitions.add(defineColumn("SchemaName", "VARCHAR", "512"));
    columnDefinitions.add(defineColumn("ObjectName", "VARCHAR", "512"));
    columnDefinitions.add(defineColumn("ObjectKind", "VARCHAR", "512"));
    columnDefinitions.add(defineColumn("Properties", "TEXT", "5000"));
    columnDefinitions.add(defineColumn("Description", "TEXT", "5000"));
    columnDefinitions.add(defineColumn("IsHidden", "BIT", null));
    columnDefinitions.add(defineColumn("ExtraInfo", "TEXT", "10000"));
    columnDefinitions.add(defineColumn("CreateTime", "TIMESTAMP", null));
    columnDefinitions.add(defineColumn("Version", "VARCHAR", "50"));
    columnDefinitions.add(defineColumn("Edition", "VARCHAR", "50"));
    selectStatement = buildSelect(SELECTED, null, null, new String[] {"Index"});
  }

  /** The insert of one object type: its constant type, then the named columns from @p0 on. */
  private SqlParser insertParser(String objectType, String... columns) {
    List<String> names = new ArrayList<String>(Arrays.asList("ObjectType", "Index"));
    List<Object> values = new ArrayList<Object>(Arrays.asList(objectType, new SqlValueExpression("@p0")));
    for (int i = 0; i < columns.length; i++) {
      names.add(columns[i]);
      values.add(new SqlValueExpression("@p" + (i + 1)));
    }
    names.addAll(Arrays.asList("Version", "Edition"));
    values.addAll(Arrays.asList(versionValue, editionValue));
    insertStatement = buildInsert(names.toArray(new String[0]), values.toArray());
    return insertParser();
  }

  public SqlParser catalogInsertParser() {
    return insertParser("CATALOG", "CatalogName", "ExtraInfo", "CreateTime");
  }

  public SqlParser schemaInsertParser() {
    return insertParser("SCHEMA", "CatalogName", "SchemaName", "ExtraInfo", "CreateTime");
  }

  public SqlParser tableInsertParser() {
    return insertParser("TABLE", "CatalogName", "SchemaName", "ObjectName", "ObjectKind", "Properties", "Description", "IsHidden", "ExtraInfo", "CreateTime");
  }

  public SqlParser procedureInsertParser() {
    return insertParser("PROCEDURE", "CatalogName", "SchemaName", "ObjectName", "ObjectKind", "Description", "ExtraInfo", "CreateTime");
  }

  /** The insert of function rows. */
  public SqlParser procedureRowParser() {
    return insertParser("FUNCTION", "CatalogName", "SchemaName", "ObjectName", "ObjectKind", "Description", "ExtraInfo", "CreateTime");
  }

  private static List<String> typeList(String[] types) {
    return types == null ? null : Arrays.asList(types);
  }

  public StatementExecutor selectCatalogs() {
    return select(SCOPE, new Object[] {"CATALOG", null, null, null, null}, false);
  }

  public StatementExecutor selectSchemas(String catalog) {
    return select(SCOPE, new Object[] {"SCHEMA", catalog, null, null, null}, false);
  }

  public StatementExecutor selectTables(String catalog, String schema, String table, String[] types) {
    return select(SCOPE, new Object[] {"TABLE", catalog, schema, table, typeList(types)}, false);
  }

  public StatementExecutor selectProcedures(String catalog, String schema, String procedure) {
    return select(SCOPE, new Object[] {"PROCEDURE", catalog, schema, procedure, null}, false);
  }

  public StatementExecutor selectFunctions(String catalog, String schema, String function) {
    return select(SCOPE, new Object[] {"FUNCTION", catalog, schema, function, null}, false);
  }

  public StatementExecutor deleteCatalogs() {
    return delete(SCOPE, new Object[] {"CATALOG", null, null, null, null}, false);
  }

  public StatementExecutor deleteSchemas(String catalog) {
    return delete(SCOPE, new Object[] {"SCHEMA", catalog, null, null, null}, false);
  }

  public StatementExecutor deleteTables(String catalog, String schema, String table, String[] types) {
    return delete(SCOPE, new Object[] {"TABLE", catalog, schema, table, typeList(types)}, false);
  }

  public StatementExecutor deleteProcedures(String catalog, String schema, String procedure) {
    return delete(SCOPE, new Object[] {"PROCEDURE", catalog, schema, procedure, null}, false);
  }

  /** Deletes function rows. */
  public StatementExecutor deleteProcedureRows(String catalog, String schema, String function) {
    return delete(SCOPE, new Object[] {"FUNCTION", catalog, schema, function, null}, false);
  }

  public CatalogInfo[] readCatalogs(IResultSet rs) throws Exception {
    List<CatalogInfo> list = new ArrayList<CatalogInfo>();
    InfoSerializer serializer = new InfoSerializer();
    while (rs.next()) {
      list.add(new CatalogInfo(readString(rs, 0, null), serializer.deserialize(readString(rs, 7, null))));
    }
    return list.toArray(new CatalogInfo[list.size()]);
  }

  public SchemaInfo[] readSchemas(IResultSet rs) throws Exception {
    List<SchemaInfo> list = new ArrayList<SchemaInfo>();
    InfoSerializer serializer = new InfoSerializer();
    while (rs.next()) {
      list.add(new SchemaInfo(readString(rs, 0, null), readString(rs, 1, null), serializer.deserialize(readString(rs, 7, null))));
    }
    return list.toArray(new SchemaInfo[list.size()]);
  }

  public TableInfo[] readTables(IResultSet rs) throws Exception {
    List<TableInfo> list = new ArrayList<TableInfo>();
    InfoSerializer serializer = new InfoSerializer();
    while (rs.next()) {
      list.add(new TableInfo(readString(rs, 0, null), readString(rs, 1, null), readString(rs, 2, null), readString(rs, 3, null),
          readString(rs, 4, null), readString(rs, 5, null), readBoolean(rs, 6, false), serializer.deserialize(readString(rs, 7, null))));
    }
    return list.toArray(new TableInfo[list.size()]);
  }

  public SpInfo[] readProcedures(IResultSet rs) throws Exception {
    List<SpInfo> list = new ArrayList<SpInfo>();
    InfoSerializer serializer = new InfoSerializer();
    while (rs.next()) {
      list.add(new SpInfo(readString(rs, 0, null), readString(rs, 1, null), readString(rs, 2, null), readString(rs, 3, null),
          readString(rs, 5, null), serializer.deserialize(readString(rs, 7, null))));
    }
    return list.toArray(new SpInfo[list.size()]);
  }

  public SpInfo[] readFunctions(IResultSet rs) throws Exception {
    return readProcedures(rs);
  }
}
