package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.SchemaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalog and schema under which the user defined views are listed: CustomizedDefaultCatalogName
 * (default "Acme") and UserViewsSchemaName (default "UserViews"), once any source holds a view.
 */
public class UserViewCatalog {
  private final JdbcConnection connection;
  private final List<ViewStoreSource> sources = new ArrayList<>();

  public UserViewCatalog(JdbcConnection connection, Object owner) {
    this.connection = connection;
  }

  public void addSource(ViewStoreSource source) {
    sources.add(source);
  }

  public boolean hasEntries() {
    for (ViewStoreSource s : sources)
      if (!s.getViewNames().isEmpty()) return true;
    return false;
  }

  public CatalogInfo[] getCatalogs() {
    return new CatalogInfo[] {new CatalogInfo(getCatalogName(connection), null)};
  }

  public SchemaInfo[] getSchemas() {
    return new SchemaInfo[] {new SchemaInfo(getCatalogName(connection), getSchemaName(connection), null)};
  }

  static String getCatalogName(JdbcConnection connection) {
    String name = connection.getConnectionProperty("CustomizedDefaultCatalogName");
    return StringUtils.isNullOrEmpty(name) ? "Acme" : name;
  }

  static String getSchemaName(JdbcConnection connection) {
    String name = connection.getConnectionProperty("UserViewsSchemaName");
    return StringUtils.isNullOrEmpty(name) ? "UserViews" : name;
  }
}
