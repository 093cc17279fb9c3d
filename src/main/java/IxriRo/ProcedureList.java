package IxriRo;

import cdata.sql.SpInfo;

/** Stored procedures or functions; sorted by catalog, schema and name. */
public class ProcedureList extends MetadataList<SpInfo> {
  public ProcedureList() {
    this(null);
  }

  public ProcedureList(SpInfo[] procedures) {
    super("procedure", procedures);
  }

  @Override
  protected String[] sortParts() {
    return new String[] {"CatalogName", "SchemaName", "ProcedureName"};
  }

  @Override
  protected boolean isHidden(SpInfo p) {
    return p.getIsHidden();
  }

  @Override
  protected String getItemName(Object item) {
    return ((SpInfo) item).getProcedureName();
  }

  /** "ProcedureName" and "FunctionName" are the name. */
  @Override
  protected String getPart(Object item, String part) {
    SpInfo p = (SpInfo) item;
    if (StringUtils.equalsIgnoreCase("CatalogName", part)) return p.getCatalogName();
    if (StringUtils.equalsIgnoreCase("SchemaName", part)) return p.getSchemaName();
    return p.getProcedureName();
  }
}
