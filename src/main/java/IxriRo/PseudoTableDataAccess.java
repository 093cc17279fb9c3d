package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The layer of the access stack that adds a PseudoTableProvider's tables to the source's: table
 * listings get the pseudo tables that match the name pattern and types, and the columns of a
 * pseudo table come from the provider.
 */
public class PseudoTableDataAccess extends ProxyIDataAccess {
  private final PseudoTableProvider provider;

  public PseudoTableDataAccess(JdbcConnection connection, IDataAccess next, PseudoTableProvider provider) {
    super(connection, next);
    this.provider = provider;
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
    TableInfo[] tables = dataAccess.getTables(catalog, schema, table, types);
    TableInfo[] pseudo = provider == null ? null : provider.getTables(catalog, schema);
    if (pseudo == null || pseudo.length == 0) return tables;
    List<TableInfo> all = new ArrayList<>(tables == null ? List.of() : Arrays.asList(tables));
    for (TableInfo info : pseudo) {
      boolean typeMatches = types == null || StringUtils.indexOf(types, info.getTableType()) > -1;
      if (typeMatches && (table == null || StringUtils.matchesLike(table, info.getTableName()))) all.add(info);
    }
    return all.toArray(new TableInfo[0]);
  }

  @Override
  public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
    ColumnInfo[] pseudo = provider == null || table == null ? null : provider.getColumns(catalog, schema, table);
    if (pseudo == null) return dataAccess.getColumns(catalog, schema, table, column);
    List<ColumnInfo> matching = new ArrayList<>();
    for (ColumnInfo info : pseudo)
      if (column == null || StringUtils.matchesLike(column, info.getColumnName())) matching.add(info);
    return matching.toArray(new ColumnInfo[0]);
  }
}
