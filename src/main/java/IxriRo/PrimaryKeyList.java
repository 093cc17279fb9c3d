package IxriRo;

import cdata.sql.PrimaryKeyInfo;

/** Primary key columns; sorted by table and column name. */
public class PrimaryKeyList extends MetadataList<PrimaryKeyInfo> {
  public PrimaryKeyList() {
    super("primary key", null);
  }

  @Override
  protected String[] sortParts() {
    return new String[] {"CatalogName", "SchemaName", "TableName", "ColumnName"};
  }

  @Override
  protected String getItemName(Object item) {
    return ((PrimaryKeyInfo) item).getColumnName();
  }

  @Override
  protected String getPart(Object item, String part) {
    PrimaryKeyInfo k = (PrimaryKeyInfo) item;
    if (StringUtils.equalsIgnoreCase("CatalogName", part)) return k.getCatalogName();
    if (StringUtils.equalsIgnoreCase("SchemaName", part)) return k.getSchemaName();
    if (StringUtils.equalsIgnoreCase("ColumnName", part)) return k.getColumnName();
    return k.getTableName();
  }
}
