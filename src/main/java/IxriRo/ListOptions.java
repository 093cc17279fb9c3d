package IxriRo;

/**
 * What a metadata listing (procedures, parameters, functions, indexes, primary keys) does beyond
 * its name filters: expand the query per catalog and schema, compare names with case
 * (exactMatch), and rethrow metadata errors instead of skipping the failing catalog or table. The
 * subclasses add the switches of their listing; the remaining fields are what callers pass along.
 */
public class ListOptions
{
  public boolean expandCatalogSchemas;
  public boolean exactMatch;
  public boolean throwOnError;
  public boolean forceRefresh;
  public boolean useCache;
  public boolean includeMetadata;
  public boolean includeSystem;
}
