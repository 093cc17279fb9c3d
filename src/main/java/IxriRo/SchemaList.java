package IxriRo;

import cdata.sql.SchemaInfo;

/** Schemas; sorted by catalog and name. */
public class SchemaList extends MetadataList<SchemaInfo> {
  public SchemaList() {
    this(null);
  }

  public SchemaList(SchemaInfo[] schemas) {
    super("schema", schemas);
  }

  /** The position of the schema with these names (compared without case), or -1. */
  public int indexOf(String catalog, String schema) {
    for (int i = 0; i < items.size(); i++) {
      SchemaInfo s = items.get(i);
      if (compareNames(s.getCatalogName(), catalog) == 0 && compareNames(s.getSchemaName(), schema) == 0) return i;
    }
    return -1;
  }

  @Override
  protected String[] sortParts() {
    return new String[] {"CatalogName", "SchemaName"};
  }

  @Override
  protected String getItemName(Object item) {
    return ((SchemaInfo) item).getSchemaName();
  }

  @Override
  protected String getPart(Object item, String part) {
    SchemaInfo s = (SchemaInfo) item;
    return StringUtils.equalsIgnoreCase("CatalogName", part) ? s.getCatalogName() : s.getSchemaName();
  }
}
