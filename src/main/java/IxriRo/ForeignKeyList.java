package IxriRo;

import cdata.sql.ForeignKeyInfo;

/** Foreign key columns; sorted by referenced table, key name and sequence. */
public class ForeignKeyList extends MetadataList<ForeignKeyInfo> {
  public ForeignKeyList() {
    super("foreign key", null);
  }

  @Override
  protected String[] sortParts() {
    return new String[] {"PkCatalogName", "PkSchemaName", "PkTableName", "ForeignKeyName"};
  }

  @Override
  public int compare(Object a, Object b) {
    int diff = super.compare(a, b);
    return diff != 0 ? diff : Integer.compare(((ForeignKeyInfo) a).getKeySequence(), ((ForeignKeyInfo) b).getKeySequence());
  }

  @Override
  protected String getItemName(Object item) {
    return ((ForeignKeyInfo) item).getForeignKeyName();
  }

  @Override
  protected String getPart(Object item, String part) {
    ForeignKeyInfo k = (ForeignKeyInfo) item;
    if (StringUtils.equalsIgnoreCase("PkCatalogName", part)) return k.getPkCatalogName();
    if (StringUtils.equalsIgnoreCase("PkSchemaName", part)) return k.getPkSchemaName();
    if (StringUtils.equalsIgnoreCase("PkTableName", part)) return k.getPkTableName();
    if (StringUtils.equalsIgnoreCase("ForeignKeyName", part)) return k.getForeignKeyName();
    if (StringUtils.equalsIgnoreCase("CatalogName", part)) return k.getFkCatalogName();
    if (StringUtils.equalsIgnoreCase("SchemaName", part)) return k.getFkSchemaName();
    return k.getFkTableName();
  }
}
