package IxriRo;

/**
 * Options of queryTables (getTableInfos, getViewInfos): how to enumerate (perCatalog, perSchema,
 * allSchemas), matchCatalog (temp tables only where the catalog and schema match the views'),
 * exactMatch (name filters compare with case), strict (rethrow metadata errors),
 * includeHiddenTables and sort. The remaining fields are what callers pass along.
 */
public class TableListOptions
{
  public boolean perCatalog;
  public boolean perSchema;
  public boolean allSchemas;
  public boolean matchCatalog;
  public boolean exactMatch;
  public boolean strict;
  public boolean includeHiddenTables;
  public boolean sort;
  public boolean forceRefresh;
  public boolean applyTypeFilter;
  public boolean includeVirtual;
  public boolean updatable;
  public boolean includeDescriptions;
  public boolean includeTables;
  public boolean includeViews;
  public boolean loadExtraInfo;
}
