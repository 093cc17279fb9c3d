package IxriRo;

/**
 * How a metadata table names its columns: with normalizeNames, catalog, schema, table and column
 * names are given in their normalized form.
 */
class MetadataNamingOptions {
  public boolean normalizeNames;
}
