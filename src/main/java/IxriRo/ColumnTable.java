package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache table of table columns (sys_metadata_columns), one row per column, read back in ordinal
 * order. The insert takes @p0 to @p20 in the order of DbMetadataCache.writeColumns.
 */
class ColumnTable extends CachedTable {
  private static final String[] COLUMNS = {"Ordinal", "CatalogName", "SchemaName", "TableName", "ColumnName", "ColumnSize",
      "Precision", "Scale", "DataType", "BinaryDataType", "IsDbGenerated", "IsOwnedByDB", "IsHidden", "IsNullable", "IsReadonly",
      "IsKey", "IsAutoIncrement", "Description", "Reference", "ExtraInfo", "CreateTime"};
  private static final String[] TYPES = {"INTEGER", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "INTEGER", "INTEGER", "INTEGER",
      "INTEGER", "INTEGER", "BIT", "BIT", "BIT", "BIT", "BIT", "BIT", "BIT", "TEXT", "VARCHAR", "TEXT", "TIMESTAMP"};
  private static final String[] SIZES = {null, "512", "512", "512", "512", null, null, null, null, null, null, null, null, null,
      null, null, null, "5000", "512", "10000", null};
  private static final String[] SCOPE = {"CatalogName", "SchemaName", "TableName"};

  public ColumnTable(SqlTable table) {
    initTable(table, COLUMNS.length + 2);
    Object[] values = new Object[COLUMNS.length + 2];
    String[] names = new String[COLUMNS.length + 2];
    for (int i = 0; i < COLUMNS.length; i++) {
      columnDefinitions.add(defineColumn(COLUMNS[i], TYPES[i], SIZES[i]));
      names[i] = COLUMNS[i];
      values[i] = new SqlValueExpression("@p" + i);
    }
    columnDefinitions.add(defineColumn("Version", "VARCHAR", "50"));
    columnDefinitions.add(defineColumn("Edition", "VARCHAR", "50"));
    names[COLUMNS.length] = "Version";
    names[COLUMNS.length + 1] = "Edition";
    values[COLUMNS.length] = versionValue;
    values[COLUMNS.length + 1] = editionValue;
    selectStatement = buildSelect(COLUMNS, null, null, new String[] {"CatalogName", "SchemaName", "TableName", "Ordinal"});
    insertStatement = buildInsert(names, values);
  }

  /** A null argument does not filter. */
  public StatementExecutor selectColumns(String catalog, String schema, String table) {
    return select(SCOPE, new Object[] {catalog, schema, table}, false);
  }

  public StatementExecutor deleteColumns(String catalog, String schema, String table) {
    return delete(SCOPE, new Object[] {catalog, schema, table}, false);
  }

  public SqlParser columnInsertParser() {
    return insertParser();
  }

  public ColumnInfo[] readColumns(IResultSet rs) throws Exception {
    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    InfoSerializer serializer = new InfoSerializer();
    while (rs.next()) {
      if (columns.isEmpty()) checkCreateTime(rs.getValue(20, java.sql.Types.TIMESTAMP));
      columns.add(new ColumnInfo(readInt(rs, 0, 0), readString(rs, 1, null), readString(rs, 2, null), readString(rs, 3, null),
          readString(rs, 4, null), readInt(rs, 8, java.sql.Types.VARCHAR), readInt(rs, 9, 0), readInt(rs, 5, 0), readInt(rs, 6, 0),
          readInt(rs, 7, 0), readBoolean(rs, 10, false), readBoolean(rs, 11, false), readBoolean(rs, 12, false),
          readBoolean(rs, 13, true), readBoolean(rs, 14, false), readBoolean(rs, 15, false), readBoolean(rs, 16, false),
          readString(rs, 17, null), readString(rs, 18, null), serializer.deserialize(readString(rs, 19, null))));
    }
    return columns.toArray(new ColumnInfo[columns.size()]);
  }
}
