package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

/**
 * A statement's view of the source's metadata: each lookup goes down the connection's data access
 * chain.
 */
class DriverMetadata implements IDataMetadata {
  private final EngineConnectionContext connection;

  public DriverMetadata(EngineConnectionContext connection) {
    this.connection = connection;
  }

  @Override
  public ColumnInfo[] getColumnMetadata(String catalog, String schema, String table) throws Exception {
    return connection.getSecondaryDataAccess().getColumns(catalog, schema, table, null);
  }

  @Override
  public TableInfo[] getTableMetadata(String catalog, String schema, String table) throws Exception {
    return connection.getSecondaryDataAccess().getTables(catalog, schema, table, null);
  }

  @Override
  public TableInfo[] getViewMetadata(String catalog, String schema, String view) throws Exception {
    return connection.getSecondaryDataAccess().getTables(catalog, schema, view, new String[] { "VIEW" });
  }

  @Override
  public SpParameterInfo[] getProcedureParameterMetadata(String catalog, String schema, String procedure) throws Exception {
    return connection.getSecondaryDataAccess().getProcedureParameters(catalog, schema, procedure);
  }
}
