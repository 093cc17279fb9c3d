package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SqlAlterViewStatement;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCreateViewStatement;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The outermost layer of the access stack when user defined views are configured: it lists the
 * views (type VIEW, in the user views catalog and schema) beside the source's tables, describes
 * their columns by asking the next layer for the columns of the view's query, and runs a query
 * that names a view by putting the view's SELECT in its place as a derived table.
 */
public class ViewsDataAccess extends ProxyIDataAccess {
  private final JdbcConnection connection;
  private final List<ViewStoreSource> sources = new ArrayList<>();

  public ViewsDataAccess(JdbcConnection connection, IDataAccess next) {
    super(connection, next);
    this.connection = connection;
  }

  public void addViewSource(ViewStoreSource source) {
    sources.add(source);
  }

  /** The SELECT of the named view, or null when the name is no view of this schema. */
  String findView(String catalog, String schema, String name) {
    if (schema != null && !connection.isUserViewsSchema(catalog, schema)) return null;
    for (ViewStoreSource s : sources) {
      String query = s.getQuery(name);
      if (query != null) return query;
    }
    return null;
  }

  @Override
  public CatalogInfo[] getCatalogs() throws Exception {
    CatalogInfo[] catalogs = dataAccess.getCatalogs();
    String name = UserViewCatalog.getCatalogName(connection);
    for (CatalogInfo c : catalogs)
      if (name.equalsIgnoreCase(c.getCatalogName())) return catalogs;
    List<CatalogInfo> all = new ArrayList<>(Arrays.asList(catalogs));
    all.add(new CatalogInfo(name, null));
    return all.toArray(new CatalogInfo[0]);
  }

  @Override
  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    List<SchemaInfo> all = new ArrayList<>(Arrays.asList(dataAccess.getSchemas(catalog)));
    if (catalog == null || connection.isUserViewsSchema(catalog, UserViewCatalog.getSchemaName(connection)))
      all.add(new SchemaInfo(UserViewCatalog.getCatalogName(connection), UserViewCatalog.getSchemaName(connection), null));
    return all.toArray(new SchemaInfo[0]);
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
    TableInfo[] tables = dataAccess.getTables(catalog, schema, table, types);
    boolean wantsViews = types == null || StringUtils.indexOf(types, "VIEW") > -1;
    if (!wantsViews || (schema != null && !connection.isUserViewsSchema(catalog, schema))) return tables;
    List<TableInfo> all = new ArrayList<>(tables == null ? List.of() : Arrays.asList(tables));
    for (ViewStoreSource s : sources)
      for (String name : s.getViewNames())
        if (table == null || StringUtils.matchesLike(table, name))
          all.add(new TableInfo(UserViewCatalog.getCatalogName(connection), UserViewCatalog.getSchemaName(connection), name, "VIEW", null, null, false, null));
    return all.toArray(new TableInfo[0]);
  }

  @Override
  public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
    String query = table == null ? null : findView(catalog, schema, table);
    if (query == null) return dataAccess.getColumns(catalog, schema, table, column);
    IDataStatement statement = createStatement(new SQLQuery(SqlParser.Parse(query), 1));
    IResultSet rs = executeQuery(statement, null, FetchPolicy.SCHEMA_ONLY);
    List<ColumnInfo> columns = new ArrayList<>();
    try {
      for (ColumnInfo c : rs.getMetadata()) {
        String name = StringUtils.isNullOrEmpty(c.getColumnAlias()) ? c.getColumnName() : c.getColumnAlias();
        if (column == null || StringUtils.matchesLike(column, name))
          columns.add(ColumnInfo.createFrom(c, columns.size(), UserViewCatalog.getCatalogName(connection), UserViewCatalog.getSchemaName(connection),
              table, null, name, name, c.getDataType(), c.getBinaryDataType(), c.getColumnSize(), c.getPrecision(), c.getScale(),
              c.getIsDbGenerated(), c.getIsOwnedByDB(), c.getIsHidden(), c.getIsNullable(), true, false, false, c.getDescription(), null));
      }
    } finally {
      rs.close();
    }
    return columns.toArray(new ColumnInfo[0]);
  }

  @Override
  public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int fetchPolicy) throws Exception {
    SQLQuery query = statement.getQuery();
    SqlParser parser = query.getQuery();
    if (parser != null && saveLocalView(parser)) return new RowsAffectedResult(0);
    if (parser != null && parser.getStatement() != null) {
      SqlParser copy = (SqlParser) parser.clone();
      if (new ViewExpander().modify(copy)) query.setQuery(copy);
    }
    return dataAccess.executeQuery(statement, parameters, fetchPolicy);
  }

  /**
   * CREATE, ALTER or DROP LOCAL VIEW: adds, replaces or removes the view in the UserDefinedViews
   * file. False for any other statement, which goes on to the next layer.
   */
  private boolean saveLocalView(SqlParser parser) throws Exception {
    SqlStatement target = parser.getCreateView() != null && parser.getCreateView().isLocalView() ? parser.getCreateView()
        : parser.getAlterView() != null && parser.getAlterView().isLocalView() ? parser.getAlterView()
        : parser.getDrop() != null && "LOCAL VIEW".equalsIgnoreCase(parser.getDrop().dropTargetType()) ? parser.getDrop() : null;
    if (target == null) return false;
    SqlQueryStatement select = target instanceof SqlCreateViewStatement ? ((SqlCreateViewStatement) target).getViewQuery()
        : target instanceof SqlAlterViewStatement ? ((SqlAlterViewStatement) target).getViewQuery() : null;
    String query = select == null ? null : SqlBuilder.createBuilder().build(select);
    for (ViewStoreSource s : sources)
      if (s instanceof ViewFileSource) ((ViewFileSource) s).saveView(target.getTable().getName(), query);
    return true;
  }

  /** Puts each named view's SELECT in the place of the view, keeping its name as the alias. */
  private class ViewExpander extends SqlModifier {
    @Override
    protected SqlTable modifyTable(SqlTable table) throws Exception {
      if (table != null && table.getQuery() == null && !table.isNestedJoinTable()) {
        String view = findView(table.getCatalog(), table.getSchema(), table.getName());
        if (view != null) {
          SqlQueryStatement select = (SqlQueryStatement) SqlParser.Parse(view).getStatement();
          String alias = StringUtils.isNullOrEmpty(table.getAlias()) ? table.getName() : table.getAlias();
          return SqlTable.createNestedQueryBuilder(select).setAlias(alias).build();
        }
      }
      return super.modifyTable(table);
    }
  }
}
