package IxriRo;

import cdata.sql.TableInfo;

/** Tables and views; sorted by type, catalog, schema and name. */
public class TableInfoList extends MetadataList<TableInfo> {
  public TableInfoList() {
    this(null);
  }

  public TableInfoList(TableInfo[] tables) {
    super("table", tables);
  }

  /** The position of the table with these names (compared without case), or -1. */
  public int indexOf(String catalog, String schema, String table) {
    for (int i = 0; i < items.size(); i++) {
      TableInfo t = items.get(i);
      if (compareNames(t.getCatalogName(), catalog) == 0 && compareNames(t.getSchemaName(), schema) == 0
          && compareNames(t.getTableName(), table) == 0) return i;
    }
    return -1;
  }

  @Override
  protected String[] sortParts() {
    return new String[] {"TableType", "CatalogName", "SchemaName", "TableName"};
  }

  @Override
  protected boolean isHidden(TableInfo t) {
    return t.getIsHidden();
  }

  @Override
  protected String getItemName(Object item) {
    return ((TableInfo) item).getTableName();
  }

  @Override
  protected String getPart(Object item, String part) {
    TableInfo t = (TableInfo) item;
    if (StringUtils.equalsIgnoreCase("CatalogName", part)) return t.getCatalogName();
    if (StringUtils.equalsIgnoreCase("SchemaName", part)) return t.getSchemaName();
    if (StringUtils.equalsIgnoreCase("TableType", part)) return t.getTableType();
    return t.getTableName();
  }
}
