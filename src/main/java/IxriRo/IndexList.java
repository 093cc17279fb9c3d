package IxriRo;

import cdata.sql.IndexInfo;

/** Index columns; sorted by table, index name and position. */
public class IndexList extends MetadataList<IndexInfo> {
  public IndexList() {
    this(null);
  }

  public IndexList(IndexInfo[] indexes) {
    super("index", indexes);
  }

  @Override
  protected String[] sortParts() {
    return new String[] {"CatalogName", "SchemaName", "TableName", "IndexName"};
  }

  @Override
  public int compare(Object a, Object b) {
    int diff = super.compare(a, b);
    return diff != 0 ? diff : Integer.compare(((IndexInfo) a).getOrdinal(), ((IndexInfo) b).getOrdinal());
  }

  @Override
  protected String getItemName(Object item) {
    return ((IndexInfo) item).getIndexName();
  }

  @Override
  protected String getPart(Object item, String part) {
    IndexInfo x = (IndexInfo) item;
    if (StringUtils.equalsIgnoreCase("CatalogName", part)) return x.getCatalogName();
    if (StringUtils.equalsIgnoreCase("SchemaName", part)) return x.getSchemaName();
    if (StringUtils.equalsIgnoreCase("IndexName", part)) return x.getIndexName();
    if (StringUtils.equalsIgnoreCase("ColumnName", part)) return x.getColumnName();
    return x.getTableName();
  }
}
