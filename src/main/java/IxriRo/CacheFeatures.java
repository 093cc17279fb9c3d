package IxriRo;

/**
 * Which kinds of metadata the connection keeps in its metadata cache database.
 */
public class CacheFeatures {
  public boolean catalogs;
  public boolean schemas;
  public boolean tables;
  public boolean views;
  public boolean columns;
  public boolean procedures;
  public boolean procedureParameters;
  public boolean primaryKeys;
  public boolean foreignKeys;
  public boolean indexes;
}
