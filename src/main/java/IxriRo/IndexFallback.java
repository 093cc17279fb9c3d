package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IndexInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * The indexes of a table whose data access reports none: its key columns as one unique primary
 * index, named after the key (the PrimaryKeyName extra info, else catalog_schema_table_PRIMARYKEY
 * from the parts that are set), one entry per column in column order.
 */
public final class IndexFallback
{
  private IndexFallback()
  {
  }

  public static IndexInfo[] getIndexes(JdbcConnection connection, String catalog, String schema, String table) throws Exception
  {
    List<IndexInfo> indexes = new ArrayList<IndexInfo>();
    ColumnInfo[] columns = connection.getColumns(catalog, schema, table);
    int ordinal = 0;
    for (int i = 0; columns != null && i < columns.length; i++)
    {
      ColumnInfo c = columns[i];
      if (!c.getIsKey()) continue;
      String name = c.getExtraInfo("PrimaryKeyName");
      if (StringUtils.isNullOrEmpty(name))
      {
        name = (c.getCatalogName() == null ? "" : c.getCatalogName() + "_") + (c.getSchemaName() == null ? "" : c.getSchemaName() + "_")
            + c.getTableName() + "_PRIMARYKEY";
      }
      indexes.add(new IndexInfo(c.getCatalogName(), c.getSchemaName(), c.getTableName(), name, c.getColumnName(), true, true,
          java.sql.DatabaseMetaData.tableIndexOther, "A", ++ordinal, null));
    }
    return indexes.toArray(new IndexInfo[indexes.size()]);
  }
}
