package IxriRo;

import cdata.sql.CatalogInfo;

/** Catalogs; sorted by name. */
public class CatalogList extends MetadataList<CatalogInfo> {
  public CatalogList() {
    this(null);
  }

  public CatalogList(CatalogInfo[] catalogs) {
    super("catalog", catalogs);
  }

  /** The position of the catalog of this name (compared without case), or -1. */
  public int indexOf(String catalog) {
    for (int i = 0; i < items.size(); i++) {
      if (compareNames(items.get(i).getCatalogName(), catalog) == 0) return i;
    }
    return -1;
  }

  @Override
  protected String[] sortParts() {
    return new String[] {"CatalogName"};
  }

  @Override
  protected String getItemName(Object item) {
    return ((CatalogInfo) item).getCatalogName();
  }

  @Override
  protected String getPart(Object item, String part) {
    return ((CatalogInfo) item).getCatalogName();
  }
}
