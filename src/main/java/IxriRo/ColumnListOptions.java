package IxriRo;

/**
 * Options of getColumnInfos: expandTables (query table by table), matchCatalog, exactMatch,
 * strict, includeHiddenTables, includeHiddenColumns (pseudo columns) and showApiCallColumn. The
 * remaining fields are what callers pass along.
 */
public class ColumnListOptions
{
  public boolean expandTables;
  public boolean matchCatalog;
  public boolean exactMatch;
  public boolean strict;
  public boolean includeHiddenTables;
  public boolean includeHiddenColumns;
  public boolean showApiCallColumn;
  public boolean forceRefresh;
  public boolean useCache;
  public boolean includeMetadata;
  public boolean includeSystem;
  public boolean qualified;
  public boolean fromCache;
  public boolean reset;
  public boolean tableValuedOnly;
  public boolean includeReferences;
  public boolean resolveReferences;
}
